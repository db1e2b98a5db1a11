/*
 * Shows the outbox for one account. onCreate inflates the layout and injects dependencies, then
 * builds an Account from the user name in the launching intent and the configured account type. It
 * then puts a MessageQueueFragment for that account into the R.id.fragment container.
 */
package lv.inbox.mailapp.activity.outbox;

import android.accounts.Account;
import android.os.Bundle;
import android.util.Log;

import androidx.appcompat.app.ActionBar;
import androidx.fragment.app.FragmentTransaction;

import lv.inbox.mailapp.MailAppApplication;
import lv.inbox.mailapp.R;
import lv.inbox.mailapp.activity.AppStateFragmentActivity;
import lv.inbox.mailapp.util.Prefs;

/**
 * Outbox folder activity.
 */
public class OutboxActivity extends AppStateFragmentActivity {

    private static final String TAG = OutboxActivity.class.getName();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.outbox_activity_layout);
        // Injection must happen before the account is built, because appConf is read below.
        MailAppApplication.getComponent(this).inject(this);

        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setDefaultDisplayHomeAsUpEnabled(true);

        // The account name comes only from the Prefs.ACTIVE_USER extra, so whoever starts this
        // activity has to supply it.
        final String accountName = this.getIntent().getStringExtra(Prefs.ACTIVE_USER);
        Account account = new Account(accountName, appConf.getAccountType());
        initListFragment(account);
    }

    private void initListFragment(Account account) {
        try {
            MessageQueueFragment folderFragment = MessageQueueFragment.newInstance(FragmentArgs.ArgBuilder.newInstance().setAccount(account));
            FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
            ft.replace(R.id.fragment, folderFragment);
            // commitAllowingStateLoss still commits after the activity state has been saved, at
            // the cost of the replacement possibly not surviving a restore.
            ft.commitAllowingStateLoss();
        } catch (IllegalStateException e) {
            Log.e(TAG, "FAILURE TO INIT FRAGMENT", e);
        }
    }

    @Override
    public String gemiusId() {
        // Overrides the base-class hook with the fixed string "Outbox".
        return "Outbox";
    }
}
