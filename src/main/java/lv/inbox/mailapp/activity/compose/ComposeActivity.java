/*
 * Hosts the message compose screen: onCreate injects dependencies, sets the layout and up
 * navigation, then resolves the current account asynchronously and places a ComposeFragment built
 * for it into the compose_fragment container. An account name passed in the intent under
 * Prefs.ACTIVE_USER is compared with the resolved account, and a mismatch or a lookup error leads
 * to reloadToMain. Back presses are forwarded to a listener registered through
 * setBackPressListener rather than closing the activity directly.
 */
package lv.inbox.mailapp.activity.compose;

import android.accounts.Account;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import lv.inbox.mailapp.MailAppApplication;
import lv.inbox.mailapp.R;
import lv.inbox.mailapp.activity.AppStateFragmentActivity;
import lv.inbox.mailapp.util.Prefs;

public class ComposeActivity extends AppStateFragmentActivity {

    private final static String TAG = "ComposeActivity";

    /**
     * Null until setBackPressListener is called; while it is null, back presses do nothing.
     */
    private BackPressListener backPressListener;

    public void setBackPressListener(final BackPressListener backPressListener) {
        this.backPressListener = backPressListener;
    }

    private void initFragment(final Account account) {
        final ComposeFragment composeFragment =
                this.createComposeFragment(account);

        final FragmentManager fragmentManager = getSupportFragmentManager();
        final FragmentTransaction fragmentTransaction =
                fragmentManager.beginTransaction();

        fragmentTransaction.replace(R.id.compose_fragment, composeFragment);
        // The commit runs from an asynchronous callback that may arrive after the activity saved
        // its state; commitAllowingStateLoss does not throw there as a plain commit would, but the
        // transaction can then be lost if the state is restored.
        fragmentTransaction.commitAllowingStateLoss();
    }

    private ComposeFragment createComposeFragment(final Account account) {
        final FragmentArgs.ArgBuilder args =
                FragmentArgs.ArgBuilder.newInstance()
                        .setAccount(account);
        return ComposeFragment.newInstance(args);
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Injection must run first, because the account lookup below uses the injected appConf and
        // authenticationHelper.
        MailAppApplication.getComponent(this).inject(this);
        super.setContentView(R.layout.compose_linear_fragment);

        final ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setDefaultDisplayHomeAsUpEnabled(true);
        final Intent intent = getIntent();
        final String accountName = intent.getStringExtra(Prefs.ACTIVE_USER);

        final Account intentAccount;
        // With no account name in the intent there is nothing to compare, so any resolved account
        // is accepted.
        if (accountName != null) {
            intentAccount = new Account(accountName, this.appConf.getAccountType());
        } else {
            intentAccount = null;
        }

        this.subscriptions.add(
                authenticationHelper.getAccount(this)
                        .subscribe(
                                account -> {
                                    if (intentAccount != null && !intentAccount.equals(account)) {
                                        reloadToMain();
                                    }
                                    this.initFragment(account);
                                },
                                e -> {
                                    Log.e(TAG, "Got error while fetching account", e);

                                    if (e.getMessage() != null) {
                                        Toast.makeText(getContext(),
                                                "EFrror: " + e.getMessage(),
                                                Toast.LENGTH_SHORT).show();
                                    }

                                    reloadToMain();
                                }));
    }

    @Override
    public void onBackPressed() {
        if (this.backPressListener != null) {
            this.backPressListener.onBackPressed();
        }
    }

    @Override
    public String gemiusId() {
        return "Compose";
    }

    public interface BackPressListener {
        void onBackPressed();
    }
}
