/*
 * Reads and edits the argument bundle of an outbox fragment. ArgBuilder fills a new bundle with
 * the sync account under MailSyncAdapter.SYNC_ACCOUNT. FragmentArgs wraps one fragment and reads
 * the account, filter flag, filter query and pushed row ids back from its arguments. Every
 * accessor calls getArguments directly, so the fragment must already have arguments or the call
 * throws.
 */
package lv.inbox.mailapp.activity.outbox;

import android.accounts.Account;
import android.os.Bundle;

import androidx.fragment.app.Fragment;

import lv.inbox.mailapp.sync.MailSyncAdapter;

public class FragmentArgs {
    public static class ArgBuilder {
        private final Bundle bundle;

        /**
         * Use build() once filled. It returns the builder's own bundle, so later setters would
         * change a bundle that was already handed out.
         */
        public static ArgBuilder newInstance() {
            return new ArgBuilder();
        }

        private ArgBuilder() {
            this.bundle = new Bundle();
        }

        public ArgBuilder setAccount(Account account) {
            bundle.putParcelable(MailSyncAdapter.SYNC_ACCOUNT, account);
            return this;
        }

        public Bundle build() {
            return this.bundle;
        }
    }

    private final Fragment fragment;

    public int getFilterFlag() {
        // Returns 0 when no filter flag was stored.
        return this.fragment.getArguments().getInt("FILTER_KEY", 0);
    }

    public String getFilterQuery() {
        return this.fragment.getArguments().getString("FILTER_QUERY");
    }

    /**
     * Changes the fragment's own bundle, so getFilterQuery returns null afterwards.
     */
    public void unsetFilterQuery() {
        this.fragment.getArguments().remove("FILTER_QUERY");
    }

    public void setFilterQuery(String filterQuery) {
        this.fragment.getArguments().putString("FILTER_QUERY", filterQuery);
    }

    /**
     * Clears the pushed ids so that getNewIdsFromPush returns null on later reads.
     */
    public void unsetNewMsgUids() {
        this.fragment.getArguments().remove("NEW_ROW_IDS");
    }

    public long[] getNewIdsFromPush() {
        return this.fragment.getArguments().getLongArray("NEW_ROW_IDS");
    }

    public static FragmentArgs newInstance(Fragment fragment) {
        return new FragmentArgs(fragment);
    }

    private FragmentArgs(Fragment fragment) {
        this.fragment = fragment;
    }

    public Account getAccount() {
        return this.fragment.getArguments().getParcelable(MailSyncAdapter.SYNC_ACCOUNT);
    }
    /**
     * Returns null when no account is stored in the arguments.
     */
    public String getAccountName() {
        Account account = getAccount();
        if (account != null) {
            return account.name;
        }
        return null;
    }
    /**
     * The folder is fixed and does not depend on the arguments.
     */
    public String getFolder() {
        return "Outbox";
    }
}
