/*
 * Builds an extras Bundle for each kind of sync request and passes it to
 * MailSyncAdapter.requestSync. The methods differ only in the keys they set: FOLDER_KEY,
 * QUERY_KEY, FORCE_SYNC_FOLDER_LIST, from_push, and an integer SYNC_KEY whose value differs by
 * method. Overloads that take a PublishSubject first emit true to it, then delegate to a plain
 * overload, so subscribers see the start before the request is queued. Requests matched to an
 * account go through the private requestSyncAccount, which sets from_push and no SYNC_KEY.
 */
package lv.inbox.mailapp.sync;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.os.Bundle;

import rx.subjects.PublishSubject;

public class MailSyncRequester {
    private static final String TAG = MailSyncRequester.class.getName();

    public void requestSyncToServer(Account account, String authority, String folder, Context context) {
        Bundle extras = new Bundle();
        extras.putString("FOLDER_KEY", folder);
        // The SYNC_KEY value 162 is used only by this method, and no from_push flag is set here.
        extras.putInt("SYNC_KEY", 162);
        MailSyncAdapter.requestSync(account, authority, extras, context);
    }

    public void requestSyncAllAcconts(String authority, String accountType, Context context) {
        AccountManager accountManager = AccountManager.get(context);
        Account[] accounts = accountManager.getAccountsByType(accountType);

        // Each account of the type gets an INBOX request through the private overload, so these
        // requests also carry from_push=true and no SYNC_KEY.
        for (Account a : accounts) {
            requestSyncAccount(a, "INBOX", authority, context);
        }

    }

    /**
     * Requests a sync of the given folder for every account of the given type
     * whose name matches the incoming user. Spam folder events are ignored.
     *
     * @param incomingUser - account name to match
     * @param folder       - folder to sync
     * @param context      - adapter context
     * @param authority    - content provider authority
     * @param accountType  - type of the accounts to look up
     */
    public void requestSyncAccount(String incomingUser, String folder, Context context, String authority, String accountType) {
        AccountManager accountManager = AccountManager.get(context);
        Account[] accounts = accountManager.getAccountsByType(accountType);
        for (Account a : accounts) {
            // Only the stored account name is trimmed, and case is ignored: account " Box "
            // matches incomingUser "box", but incomingUser " box" matches nothing. The spam test
            // does not depend on the account, so a folder of "INBOX/spam" in any case skips every
            // account.
            if (a.name.trim().equalsIgnoreCase(incomingUser) && !"INBOX/spam".equalsIgnoreCase(folder)) {
                requestSyncAccount(a, folder, authority, context);
            }
        }
    }

    private void requestSyncAccount(Account account, String folder, String authority, Context context) {
        Bundle extras = new Bundle();
        extras.putBoolean("from_push", true);
        extras.putString("FOLDER_KEY", folder);
        MailSyncAdapter.requestSync(account, authority, extras, context);
    }

    public void requestFolderSync(
            final Account account,
            String folder,
            Context context,
            PublishSubject<Boolean> requestSubject,
            String authority) {
        // Notify subscribers that a request has started
        requestSubject.onNext(true);
        // This path always sends FORCE_SYNC_FOLDER_LIST as false; callers that need true must use
        // the five-argument overload.
        requestFolderSync(
                account,
                authority,
                folder,
                false,
                context);
    }


	public void requestFolderSync(Account account, String authority, String folder, boolean forceSync, Context context) {
		Bundle extras1 = new Bundle();
        extras1.putBoolean("FORCE_SYNC_FOLDER_LIST", forceSync);
        extras1.putString("FOLDER_KEY", folder);
        // FORCE_SYNC_FOLDER_LIST is written even when false, so every bundle from this method
        // carries it along with FOLDER_KEY and SYNC_KEY 130.
        extras1.putInt("SYNC_KEY", 130);

        MailSyncAdapter.requestSync(account, authority, extras1, context);
	}

    public void requestLoadMore(final Account account,
    		String folder,
            Context context,
            PublishSubject<Boolean> requestSubject,
            String authority) {
        // Notify subscribers that a request has started
        requestSubject.onNext(true);
        // This method does not delegate; it builds its own bundle with SYNC_KEY 64 and no force
        // flag.
        Bundle extras1 = new Bundle();
        extras1.putString("FOLDER_KEY", folder);
        extras1.putInt("SYNC_KEY", 64);
        MailSyncAdapter.requestSync(account, authority, extras1, context);

    }

    public void requestSearchOnServer(Account account, String thisLabel, String query, Context context, String authority) {

        // A null query drops the request without notice, while an empty string is still sent.
        if (query == null) {
            return;
        }
        Bundle extras1 = new Bundle();
        extras1.putString("FOLDER_KEY", thisLabel);
        extras1.putString("QUERY_KEY", query);
        extras1.putInt("SYNC_KEY", 256);

        MailSyncAdapter.requestSync(account, authority, extras1, context);


    }

    public void requestSearchOnServer(String query, PublishSubject<Boolean> requestSubject,
    		Account account, String thisLabel, Context context, String authority) {

        // Notify subscribers that a request has started
        requestSubject.onNext(true);
        // The start signal is emitted before the delegate's null-query check, so with a null query
        // subscribers receive true but no sync is requested.
        requestSearchOnServer(account, thisLabel, query, context, authority);
    }

	public void requestFolderListSync(Account account, Context context, String authority) {
		requestFolderListSync(account, authority, false, context);
	}
    public void requestFolderListSync(Account account, String authority, boolean forceSync, Context context) {
        Bundle extras1 = new Bundle();
        extras1.putBoolean("FORCE_SYNC_FOLDER_LIST", forceSync);
        // Unlike the folder-level requests, no FOLDER_KEY is set; SYNC_KEY 8 and the force flag
        // are the only extras.
        extras1.putInt("SYNC_KEY", 8);
        MailSyncAdapter.requestSync(account, authority, extras1, context);

    }

    public void requestFolderListSync(final Account account,
    		Context context,
            PublishSubject<Boolean> requestSubject,
            String authority) {
        // Notify subscribers that a request has started
        requestSubject.onNext(true);
        requestFolderListSync(
                account,
                authority,
                false,
                context);

    }
}
