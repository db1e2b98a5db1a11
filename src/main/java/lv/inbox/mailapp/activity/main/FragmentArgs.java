/*
 * Reads and writes a fragment's argument Bundle through typed accessors for the folder, sync
 * account, ids delivered by push, and a filter flag and query, and supplies ArgBuilder to assemble
 * such a Bundle before it is attached to a fragment. Every accessor calls fragment.getArguments()
 * afresh, so the fragment must already have arguments. The literal keys used by the builder and by
 * the accessors must stay identical, or values written by one side will not be found by the other.
 */
package lv.inbox.mailapp.activity.main;

import android.accounts.Account;
import android.os.Bundle;

import androidx.fragment.app.Fragment;

import lv.inbox.mailapp.sync.MailSyncAdapter;

public class FragmentArgs {
    private final Fragment fragment;
    public static final String FILTER_FLAG_KEY = "FILTER_KEY";
    public static final String FILTER_QUERY = "FILTER_QUERY";

    public static FragmentArgs newInstance(Fragment fragment) {
        return new FragmentArgs(fragment);
    }

    private FragmentArgs(Fragment fragment) {
        this.fragment = fragment;
    }

    /**
     * Returns null when no ids were stored, including after unsetNewMsgUids has removed them.
     */
    public long[] getNewIdsFromPush() {
        return fragment.getArguments().getLongArray("NEW_ROW_IDS");
    }


    public String getFolder() {
        // Bundle.getString returns the "INBOX" default when the key is absent or mapped to null,
        // so this method always yields a non-null folder name.
        String folder = fragment.getArguments().getString("FOLDER_KEY", "INBOX");
        if (folder != null) {
            return folder;
        } else {
            return "INBOX";
        }
    }

    public Account getAccount() {
        Account account = fragment.getArguments().getParcelable(MailSyncAdapter.SYNC_ACCOUNT);
        return account;
    }

    public String getAccountName() {
        Account account = getAccount();
        if (account != null) {
            return account.name;
        }
        return null;
    }

    /**
     * Writes into the existing arguments Bundle and hands it back with setArguments; throws
     * NullPointerException if the fragment has no arguments.
     */
    public void setFolder(String folderName) {
        Bundle args = fragment.getArguments();
        args.putString("FOLDER_KEY", folderName);
        fragment.setArguments(args);
    }

    /**
     * Returns 0 when no flag is stored, which is also the state after unsetFilterFlag.
     */
    public int getFilterFlag() {
        return fragment.getArguments().getInt(FILTER_FLAG_KEY, 0);
    }

    /**
     * Unlike setFolder, this changes the Bundle in place and does not call setArguments.
     */
    public void setFilterFlag(int flag) {
        fragment.getArguments().putInt(FILTER_FLAG_KEY, flag);
    }

    public String getFilterQuery() {
        return fragment.getArguments().getString(FILTER_QUERY);
    }

    public void setFilterQuery(String query) {
        fragment.getArguments().putString(FILTER_QUERY, query);
    }

    public void unsetFilterQuery() {
        fragment.getArguments().remove(FILTER_QUERY);
    }

    public void unsetFilterFlag() {
        fragment.getArguments().remove(FILTER_FLAG_KEY);
    }

    public void unsetNewMsgUids() {
        fragment.getArguments().remove("NEW_ROW_IDS");
    }

    /**
     * Lets code that holds only a Bundle read the folder, with the same "INBOX" default as the
     * instance method.
     */
    public static String getFolder(Bundle args) {
        return args.getString("FOLDER_KEY", "INBOX");
    }

    /**
     * Collects values into a single Bundle through chained setters, each of which returns the
     * builder.
     */
    public static class ArgBuilder {
        private final Bundle bundle = new Bundle();

        private ArgBuilder() {
        }

        public static ArgBuilder newInstance() {
            return new ArgBuilder();
        }

        public ArgBuilder setFolder(String folderName) {
            bundle.putString("FOLDER_KEY", folderName);
            return this;
        }

        public ArgBuilder setAccount(Account account) {
            bundle.putParcelable(MailSyncAdapter.SYNC_ACCOUNT, account);
            return this;
        }

        public ArgBuilder setNewIdsFromPush(long[] newIds) {
            bundle.putLongArray("NEW_ROW_IDS", newIds);
            return this;
        }

        public ArgBuilder setFilterFlag(int flag) {
            bundle.putInt(FILTER_FLAG_KEY, flag);
            return this;
        }

        public ArgBuilder setFilterQuery(String query) {
            bundle.putString(FILTER_QUERY, query);
            return this;
        }

        /**
         * Returns the builder's own Bundle rather than a copy, so any setter called after build
         * changes the Bundle already handed out.
         */
        public Bundle build() {
            return bundle;
        }
    }
}
