/*
 * Provides typed access to a message-screen fragment's arguments for the folder, the sync account
 * and a flag recording whether the screen was opened from the main activity. Its ArgBuilder also
 * stores a message uid, an envelope row id and an Envelope object. Accessors read
 * fragment.getArguments() on every call, so arguments must be set before any accessor is used.
 */
package lv.inbox.mailapp.activity.message;

import android.accounts.Account;
import android.os.Bundle;

import androidx.fragment.app.Fragment;

import lv.inbox.mailapp.activity.main.EnvelopeListFragment;
import lv.inbox.mailapp.rest.model.Envelope;
import lv.inbox.mailapp.sync.MailSyncAdapter;

public class FragmentArgs {
    private final Fragment fragment;

    public static FragmentArgs newInstance(Fragment fragment) {
        return new FragmentArgs(fragment);
    }

    private FragmentArgs(Fragment fragment) {
        this.fragment = fragment;
    }


    public String getFolder() {
        // Falls back to "INBOX" when no folder was stored.
        return fragment.getArguments().getString("FOLDER_KEY", "INBOX");
    }

    public Account getAccount() {
        Account account = fragment.getArguments().getParcelable(MailSyncAdapter.SYNC_ACCOUNT);
        return account;
    }

    /**
     * Returns null when no account Parcelable was stored under MailSyncAdapter.SYNC_ACCOUNT.
     */
    public String getAccountName() {
        Account account = getAccount();
        if (account != null) {
            return account.name;
        }
        return null;
    }

    public void setFolder(String folderName) {
        Bundle args = fragment.getArguments();
        args.putString("FOLDER_KEY", folderName);
        fragment.setArguments(args);
    }

    /**
     * Returns false when the flag was never set.
     */
    public boolean isFromMainActivity() {
        return fragment.getArguments().getBoolean("FROM_MAIN_ACTIVITY", false);
    }

    public static String getFolder(Bundle args) {
        return args.getString("FOLDER_KEY", "INBOX");
    }

    public static class ArgBuilder {
        private final Bundle bundle = new Bundle();

        private ArgBuilder() {
        }

        public static ArgBuilder newInstance() {
            return new ArgBuilder();
        }

        /**
         * Stored as a long under the literal key "MSGUID_KEY".
         */
        public ArgBuilder setMsgUID(long msgUID) {
            bundle.putLong("MSGUID_KEY", msgUID);
            return this;
        }

        /**
         * This key, and the envelope key below, are constants taken from EnvelopeListFragment.
         */
        public ArgBuilder setEnvelopeRowId(long rowid) {
            bundle.putLong(EnvelopeListFragment.ENVELOPE_ROWID, rowid);
            return this;
        }

        /**
         * Stored with putSerializable, which requires Envelope to implement Serializable.
         */
        public ArgBuilder setEnvelope(Envelope envelope) {
            bundle.putSerializable(EnvelopeListFragment.MESSAGE_ENVELOPE, envelope);
            return this;
        }

        public ArgBuilder setFolder(String folderName) {
            bundle.putString("FOLDER_KEY", folderName);
            return this;
        }

        public ArgBuilder setAccount(Account account) {
            bundle.putParcelable(MailSyncAdapter.SYNC_ACCOUNT, account);
            return this;
        }
        public ArgBuilder setIsFromMainActivity(boolean b) {
            bundle.putBoolean("FROM_MAIN_ACTIVITY", b);
            return this;
        }

        /**
         * Returns the builder's own Bundle rather than a copy, so later setter calls also change
         * the returned Bundle.
         */
        public Bundle build() {
            return bundle;
        }
    }
}
