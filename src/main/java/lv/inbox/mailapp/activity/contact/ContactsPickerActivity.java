/*
 * Hosts a contact list for picking email recipients and returns the choice to its caller. On
 * create it fetches the signed-in account: a cancelled sign-in just closes the screen, and other
 * errors restart from the main activity. Once the account is known, it shows the list at once if
 * contact sync is on; otherwise it first asks whether to enable sync and shows the list after the
 * permission answer or a refusal. The OK menu action returns the selected name and address bundles
 * as the activity result, while Up and Cancel return a cancelled result.
 */
package lv.inbox.mailapp.activity.contact;

import android.accounts.Account;
import android.accounts.OperationCanceledException;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import java.util.ArrayList;

import lv.inbox.auth.SyncPermissions;
import lv.inbox.mailapp.R;
import lv.inbox.mailapp.activity.AppStateFragmentActivity;
import lv.inbox.mailapp.activity.main.MainActivity;
import lv.inbox.mailapp.activity.settings.SyncManagment;
import lv.inbox.mailapp.util.AppConf;
import lv.inbox.mailapp.util.Prefs;

public class ContactsPickerActivity extends AppStateFragmentActivity {
    private static final String TAG = ContactsPickerActivity.class.getName();

    /**
     * Extra key under which OK stores an ArrayList of bundles keyed by ContactListFragment's name
     * and address keys.
     */
    public static final String KEY_CONTACT_PICKER_RESULT = "key_result";

    private ContactListFragment contactListFragment;
    private boolean hasBeenAskedToEnableSync = false;
    private Account account;
    private Prefs prefs;
    private SyncPermissions perms;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_contacts);

        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setDefaultDisplayHomeAsUpEnabled(true);

        prefs = new Prefs(this, AppConf.get(this));
        perms = new SyncPermissions(prefs);

        // Nothing is shown until this emits; until then contactListFragment stays null and OK does
        // nothing.
        subscriptions.add(authenticationHelper.getAccount(this).subscribe(
            (account) -> {
                this.account = account;
                initFragment(account);

            },

            (e) -> {
                // a cancelled login closes the picker, other errors restart from the main screen
                if (e instanceof OperationCanceledException) {
                    finish();

                } else {

                    Log.e(TAG, "Got error while fetching account", e);
                    if (e.getMessage() != null) {
                        Toast.makeText(getContext(), "EFrror: " + e.getMessage(), Toast.LENGTH_SHORT).show();
                    }
                    reloadActivity(new Intent(this, MainActivity.class));
                }

            }
        ));

    }

    private void askEnableContactSync() {

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(R.string.ask_enable_sync_title);

        builder.setPositiveButton(R.string.enable, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

                hasBeenAskedToEnableSync = true;
                // Request code 1 goes to SyncPermissions, and the answer comes back through
                // onRequestPermissionsResult, which then shows the list.
                perms.ask(1, ContactsPickerActivity.this);

            }
        });

        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Declining still shows the list, which then covers all accounts because the
                // fragment filters by account only when sync is on.
                showFrag(account);
            }
        });

        builder.show();

    }





    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

        // The sync state is read again after resolve, so the title and the list's account filter
        // reflect whatever resolve changed.
        perms.resolve(requestCode, account, permissions, grantResults);

        setTitle(SyncManagment.isContactSyncEnabled(account));
        showFrag(account);
    }

    private void initFragment(Account account) {

        setTitle(SyncManagment.isContactSyncEnabled(account));

        if (!SyncManagment.isContactSyncEnabled(account)) {

            askEnableContactSync();

        } else {
            showFrag(account);
        }

    }

    /**
     * Each call builds a new fragment and replaces the container's content, so any earlier list
     * and its selection are dropped. commitAllowingStateLoss lets the commit proceed even after
     * the activity state has been saved, which can happen when this runs from a dialog or
     * permission callback.
     */
    private void showFrag(Account account) {
        try {

        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();

        // Create a new Fragment to be placed in the activity layout
        contactListFragment = ContactListFragment.newInstance(account);

        // Replace whatever is in 'fragment_container' with the new fragment
        ft.replace(R.id.fragment_container, contactListFragment);
        ft.commitAllowingStateLoss();
        } catch (Exception e) {}
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.contact_picker_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle presses on the action bar items
        switch (item.getItemId()) {
            // Up is handled exactly like Cancel, returning a cancelled result.
            case android.R.id.home: {
                setResult(RESULT_CANCELED);
                finish();
                return true;
            }

            case R.id.contact_picker_cancel: {
                setResult(RESULT_CANCELED);
                finish();
                return true;
            }

            case R.id.contact_picker_ok:
                // The fragment is null until showFrag runs, so OK pressed before then leaves the
                // picker open.
                if (contactListFragment == null) {
                    return true;
                }
                ArrayList<Bundle> result = contactListFragment.getSelectedItems();

                Intent intent = new Intent();
                intent.putExtra(KEY_CONTACT_PICKER_RESULT, result);
                setResult(RESULT_OK, intent);
                finish();
                return true;

            default:
                return super.onOptionsItemSelected(item);
        }
    }

    private void setTitle(boolean contactSyncEnabled) {
    }

    @Override
    public String gemiusId() {
        return "Contact picker";
    }
}
