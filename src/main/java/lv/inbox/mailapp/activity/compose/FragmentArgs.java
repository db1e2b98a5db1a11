/*
 * Reads and writes the folder and account kept in a fragment's argument Bundle. ArgBuilder fills a
 * new Bundle for a fragment being created, while FragmentArgs wraps an existing fragment to read
 * or change its arguments. Both use the "FOLDER_KEY" key and MailSyncAdapter.SYNC_ACCOUNT, and an
 * unset folder reads as "INBOX".
 */
package lv.inbox.mailapp.activity.compose;

import android.accounts.Account;
import android.os.Bundle;

import androidx.fragment.app.Fragment;

import lv.inbox.mailapp.sync.MailSyncAdapter;

public class FragmentArgs {

    private final Fragment fragment;

    private FragmentArgs(final Fragment fragment) {
        this.fragment = fragment;
    }

    public static FragmentArgs newInstance(final Fragment fragment) {
        return new FragmentArgs(fragment);
    }

    public String getFolder() {
        // The fragment must have arguments; if getArguments returns null, this throws
        // NullPointerException.
        return this.fragment.getArguments()
                .getString("FOLDER_KEY", "INBOX");
    }

    public Account getAccount() {
        return this.fragment.getArguments().getParcelable(MailSyncAdapter.SYNC_ACCOUNT);
    }

    public String getAccountName() {
        final Account account = getAccount();
        // Null when no account was put into the arguments.
        if (account != null) {
            return account.name;
        }
        return null;
    }

    public void setFolder(final String folder) {
        // Changes the fragment's existing Bundle in place; setArguments then stores that same
        // Bundle back.
        final Bundle args = this.fragment.getArguments();
        args.putString("FOLDER_KEY", folder);
        this.fragment.setArguments(args);
    }

    public static String getFolder(final Bundle args) {
        return args.getString("FOLDER_KEY", "INBOX");
    }

    public static class ArgBuilder {

        private final Bundle bundle;

        private ArgBuilder() {
            this.bundle = new Bundle();
        }

        public static ArgBuilder newInstance() {
            return new ArgBuilder();
        }

        public ArgBuilder setFolder(final String folder) {
            this.bundle.putString("FOLDER_KEY", folder);
            return this;
        }

        public ArgBuilder setAccount(final Account account) {
            this.bundle.putParcelable(MailSyncAdapter.SYNC_ACCOUNT, account);
            return this;
        }

        public Bundle build() {
            return this.bundle;
        }
    }
}
