/*
 * Handles contact maintenance requests one at a time on an IntentService worker thread: clearing
 * local contacts, clearing server-side contacts, or importing contacts from other accounts into
 * one account. onCreate injects configuration and factories first. Each action then builds a
 * SyncerWiring, which fetches an auth token and creates the contact syncer and the REST client for
 * that account. Progress and errors go out as text in local broadcasts under BROADCAST_ACTION,
 * with the text in EXTENDED_DATA_STATUS.
 */
package lv.inbox.mailapp.activity.settings;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AuthenticatorException;
import android.accounts.OperationCanceledException;
import android.app.IntentService;
import android.content.ContentResolver;
import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;
import android.provider.ContactsContract;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.github.dmstocking.optional.java.util.Optional;

import java.io.IOException;

import javax.inject.Inject;

import lv.inbox.mailapp.MailAppApplication;
import lv.inbox.mailapp.rest.HttpException;
import lv.inbox.mailapp.rest.retrofit.ContactApiService;
import lv.inbox.mailapp.rest.retrofit.ServiceBuilder;
import lv.inbox.mailapp.sync.contacts.LocalAddressBook;
import lv.inbox.mailapp.util.AppConf;
import lv.inbox.v2.rest.UserAuthentication;
import lv.inbox.v2.sync.contacts.ContactSyncer;

public class ContactManageService extends IntentService {

    private static final String TAG = "lv.inbox.mailapp.activity.settings.ContactManageService";
    public static final String ACTION_RESET_LOCAL = "action_clear_local";
    public static final String ACTION_RESET_REMOTE = "action_clear_remote";
    /**
     * Extra holding the Account each action works on; for an import it is the destination.
     */
    public static final String KEY_ACCOUNT = "key_import_to";
    /**
     * Parcelable array of source Accounts, read only by ACTION_IMPORT.
     */
    public static final String KEY_IMPORT_FROM = "key_import_from";
    public static final String ACTION_IMPORT = "action_import";

    public static final String BROADCAST_ACTION = "lv.inbox.mailapp.activity.settings.ContactManageService.BROADCAST";
    public static final String EXTENDED_DATA_STATUS = "lv.inbox.mailapp.activity.settings.ContactManageService.STATUS";

    @Inject
    public AppConf appConf;
    @Inject
    public LocalAddressBook.Factory localAddressBookFactory;
    @Inject
    public ContactSyncer.Factory contactSyncerFactory;
    @Inject
    public ServiceBuilder.Factory serviceBuilderFactory;

    public ContactManageService() {
        super("ContactManageService");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // The injected fields are set here, before any onHandleIntent call, and SyncerWiring reads
        // them.
        MailAppApplication.getComponent(getApplicationContext()).inject(this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onHandleIntent(Intent intent) {
        String action = intent.getAction();
        // Actions not listed fall through and nothing happens.
        switch (action) {
            case ACTION_RESET_LOCAL:
                Account account = intent.getParcelableExtra(KEY_ACCOUNT);
                try {
                    resetLocal(account);
                } catch (Exception e) {
                    // A failed local reset, including a token error from SyncerWiring, reaches
                    // listeners as a broadcast.
                    broadcastMessage("Error handling: " + e.getMessage());
                }
                break;

            case ACTION_RESET_REMOTE:
                account = intent.getParcelableExtra(KEY_ACCOUNT);
                try {
                    resetRemote(account);
                } catch (Exception e) {
                    // Failures before subscribing, such as a token error, are only logged; errors
                    // from the reset call itself are broadcast by resetRemote's error callback.
                    Log.e(TAG, e.getMessage(), e);
                }
                break;
            case ACTION_IMPORT:
                Account accountImportTo = intent.getParcelableExtra(KEY_ACCOUNT);
                Parcelable[] accountsImportFrom = intent.getParcelableArrayExtra(KEY_IMPORT_FROM);

                // The returned array's runtime type is Parcelable[], so casting it to Account[] as
                // a whole would fail; each element is cast on its own.
                Account[] importFrom = new Account[accountsImportFrom.length];
                for (int i = 0; i < accountsImportFrom.length; i++) {
                    importFrom[i] = (Account) accountsImportFrom[i];
                }

                importFrom(importFrom, accountImportTo);
                break;
        }
    }

    /**
     * LocalBroadcastManager delivers only to receivers registered inside this app's process.
     */
    private void broadcastMessage(String msg) {
        Intent localIntent = new Intent(BROADCAST_ACTION);
        localIntent.putExtra(EXTENDED_DATA_STATUS, msg);
        LocalBroadcastManager.getInstance(this).sendBroadcast(localIntent);
    }

    /**
     * The token is fetched first, so nothing is cleared without one. Syncer state is reset before
     * the local address book, and only after both does it request a contacts sync for the account.
     */
    private void resetLocal(Account account) throws AuthenticatorException, OperationCanceledException, IOException {
        SyncerWiring wiring = new SyncerWiring(account);
        broadcastMessage("Removing local contacts");
        wiring.syncer.resetLocal();
        localAddressBookFactory.createLocal(account).resetLocal();
        broadcastMessage("Local contacts has been reset");
        broadcastMessage("Requesting Sync");
        ContentResolver.requestSync(account, ContactsContract.AUTHORITY, new Bundle());
        broadcastMessage("Done");
    }

    private void resetRemote(Account account) throws AuthenticatorException, OperationCanceledException, IOException, HttpException {
        broadcastMessage("Resetting remote for account: " + account.name);
        SyncerWiring wiring = new SyncerWiring(account);
        // Unsubscribing right after subscribe returns means only results delivered during
        // subscribe reach these callbacks.
        wiring.service.reset()
                .subscribe(
                        none -> broadcastMessage("Remote contacts has been reset"),
                        error -> broadcastMessage("Remote error: "+error.getMessage())
                )
                .unsubscribe();
    }

    /**
     * Errors are caught here and not passed up, so "Import finished" is always broadcast, after
     * the error text if one occurred. The display name of each contact the syncer reports is
     * broadcast as it arrives.
     */
    private void importFrom(Account[] from, Account to) {
        broadcastMessage("Starting import");
        try {
            SyncerWiring wiring = new SyncerWiring(to);
            wiring.syncer.importFrom(from,
                    pro -> broadcastMessage("Imported: " +  pro.getDisplayName())
            );
        } catch (Exception e) {
            broadcastMessage("Got error on import: " + e.getMessage());
            Log.e(TAG, e.getMessage(), e);
        }
        broadcastMessage("Import finished");
    }

    /**
     * Pairs the syncer and REST client an action needs for one account. It is non-static so it can
     * read the injected fields, and its constructor blocks on AccountManager.blockingGetAuthToken,
     * which must not run on the main thread.
     */
    public class SyncerWiring {

        private final ContactSyncer syncer;
        private final ContactApiService service;

        public SyncerWiring(Account account) throws AuthenticatorException, OperationCanceledException, IOException {
            AccountManager am = AccountManager.get(getApplicationContext());
            // false means a failed token request does not post a sign-in notification; account
            // errors propagate as the declared exceptions.
            String authToken = am.blockingGetAuthToken(account, appConf.getAccountType(), false);
            this.syncer = contactSyncerFactory.create(new UserAuthentication(account, authToken), null);
            // The REST client targets the mapi endpoint from AppConf and is bound to the same
            // account as the syncer.
            ServiceBuilder sb = serviceBuilderFactory.create(appConf.getMapiEndpoint(), Optional.of(account));
            this.service = sb.build(ContactApiService.class);
        }
    }
}
