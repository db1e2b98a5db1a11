/*
 * Hosts the app's contacts sync adapter and hands its binder to the Android sync framework.
 * onCreate injects the dependencies and builds the adapter. Each onPerformSync then checks a
 * config flag and that the account still exists, runs the remote contact sync with a fresh auth
 * token, imports contacts pending for the account, and finally runs ContactObservingImporter.
 * Exceptions in each of the three stages are caught, so a later stage still runs. The current
 * ContactSyncer is kept in a field so that a cancel request from the framework can stop it.
 */
package lv.inbox.mailapp.sync;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Service;
import android.content.AbstractThreadedSyncAdapter;
import android.content.ContentProviderClient;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SyncResult;
import android.database.Cursor;
import android.os.Bundle;
import android.os.IBinder;
import android.provider.ContactsContract;
import android.text.TextUtils;
import android.util.Log;

import java.util.Arrays;

import javax.inject.Inject;

import lv.inbox.mailapp.MailAppApplication;
import lv.inbox.mailapp.dal.contact.thirdparty.ContactSyncSupportProviderClient;
import lv.inbox.mailapp.sync.contacts.LocalAddressBook;
import lv.inbox.mailapp.sync.contacts.entity.Contact;
import lv.inbox.mailapp.util.AppConf;
import lv.inbox.v2.rest.ServiceBuilder;
import lv.inbox.v2.rest.UserAuthentication;
import lv.inbox.v2.sync.contacts.ContactSyncer;

public class ContactsSyncAdapterService extends Service {

    private static final String TAG = ContactsSyncAdapterService.class.getName();
    public static String CHANGE_SYNC = "change_sync";
    private static final String KEY_LAST_SYNC = "last_sync";
    /**
     * Built once in onCreate, and every bind returns its binder.
     */
    private ContactsSyncAdapter syncAdapter;

    /**
     * Public so the members injector can assign it. This field and the factories below stay null
     * until onCreate runs injection.
     */
    @Inject
    public AppConf appConf;

    @Inject
    public ServiceBuilder.Factory serviceBuilderFactory;

    @Inject
    public LocalAddressBook.Factory localAddressBookFactory;

    @Inject
    public ContactObservingImporter importer;

    @Inject
    public ContactSyncer.Factory contactSyncerFactory;

    public ContactsSyncAdapterService() {

    }

    @Override
    public void onCreate() {
        // Must run before the adapter is used, because onPerformSync reads appConf,
        // contactSyncerFactory, localAddressBookFactory and importer.
        MailAppApplication.getComponent(getApplicationContext()).inject(this);
        syncAdapter = new ContactsSyncAdapter(getApplicationContext(), false);
    }

    @Override
    public IBinder onBind(Intent intent) {

        // Get the object that allows external processes
        // to call onPerformSync(). The object is created
        // in the base class code when the SyncAdapter
        // constructors call super()
        return syncAdapter.getSyncAdapterBinder();
    }

    public class ContactsSyncAdapter extends AbstractThreadedSyncAdapter {

        /**
         * Replaced on every sync and kept so onSyncCanceled can reach the syncer of the running
         * sync. It is null before the first sync creates one.
         */
        private ContactSyncer syncer;

        @Override
        public void onSyncCanceled() {

            // Before any sync has created a syncer, the cancel goes only to the base class.
            if (syncer != null) {
                syncer.cancel();

            }

            super.onSyncCanceled();
        }

        /**
         * Set up the sync adapter.
         */
        public ContactsSyncAdapter(
                Context context,
                boolean autoInitialize) {
            super(context, autoInitialize);

        }

        @Override
        public void onPerformSync(Account account, Bundle extras, String authority,
                                  ContentProviderClient provider, SyncResult syncResult) {

            // With the flag off, the whole sync is skipped, including the contact import steps.
            if (!appConf.isNewContactSyncEnabled()) {
                return;
            }
            if (!accountExists(account)) {
                return;
            }

            // Only logged; it does not change what the sync does.
            boolean isOwnSync = ContentResolver.isSyncActive(account, authority);

            Log.d(TAG, "onPerformSync: " + isOwnSync);
            try {
                String authToken;

                // Blocks until AccountManager returns a token, which works because the framework
                // calls onPerformSync on a background thread. Passing false means no notification
                // is posted on an auth failure.
                authToken = AccountManager.get(getContext())
                        .blockingGetAuthToken(account, appConf.getAccountType(), false);

                UserAuthentication authentication = new UserAuthentication(account, authToken);

                syncer = contactSyncerFactory.create(authentication, syncResult);

                // If the syncer reports another sync in progress, this run only logs and then goes
                // on to the import steps.
                if (this.syncer.inProgress()) {
                    Log.d(TAG, "Not performed, because another sync in progress, account: " + account);
                } else {
                    syncer.performSync();
                }

            } catch (Exception e) {
                // sync failures are ignored, the contact import below still runs
            }


            Log.d(TAG, "IMPORTING FOR: " + account);


            // Pending contacts are imported first, starting at retry count 0. importer.run below
            // then registers contacts from other accounts.
            if (isEligibleForContactImport(account)) doContactImport(account, 0);

            try {

                // Exceptions from the importer, including a RemoteException it wraps, are logged,
                // so the sync still ends normally.
                importer.run(account);
            } catch (Exception e) {
                Log.e(TAG, "Failed to run contact import", e);
            }

        }

        /**
         * Matches by name among the accounts of the same type, so a sync for a removed account
         * stops early.
         */
        private boolean accountExists(Account account) {

            Account[] availableAccounts =
                    AccountManager.get(this.getContext())
                            .getAccountsByType(account.type);

            for (Account availableAccount : availableAccounts) {

                if (availableAccount.name.equals(account.name)) {

                    return true;
                }

            }

            return false;
        }

        /**
         * Retries by calling itself after a growing pause. A failing attempt n sleeps n seconds
         * and retries while n is at most 10. So attempts run with n from 0 to 11, twelve in all,
         * with at most 55 seconds of sleep, before the error is logged. Only failures outside the
         * per-contact try reach this path.
         */
        private void doContactImport(Account account, int currentTry) {

            Log.d(TAG, "DOING IMPORRT: " + account);
            try {

                ContactSyncSupportProviderClient contactSyncSupportProviderClient = new ContactSyncSupportProviderClient(getContext());

                long[] forImport = contactSyncSupportProviderClient.findNewByAccount(account);

                Log.d(TAG, "FOUND FOR IMPORT: " + Arrays.toString(forImport) + ", len: " + forImport.length);
                for (long contactId : forImport) {

                    try {
                        Log.d(TAG, "IMPORTING : " + contactId + " for " + account.name);
                        addConctactByIdToAccount(contactId, account);
                    } catch (Exception e) {
                        // A failing contact is only logged and is still marked done below, the
                        // same as one that imported.
                        Log.d(TAG, String.valueOf(e.getMessage()));
                    }

                    //mark as done
                    contactSyncSupportProviderClient.setDone(account, contactId);

                }

            } catch (Exception e) {

                if (currentTry <= 10) {
                    try {
                        Thread.sleep(currentTry * 1000);
                    } catch (InterruptedException e1) {
                        // An interruption is only logged and the retry goes ahead; the thread's
                        // interrupt flag stays cleared.
                        Log.e(TAG, "Interrupted while sleep before retry: " + currentTry, e);
                    }
                    doContactImport(account, currentTry + 1);

                    return;
                }
                Log.e(TAG, "Failed after try: " + currentTry + ", whle importing contacts for: " + account, e);
            }
        }

        /**
         * Looks up the account that owns a raw contact by _ID. Returns null when the query
         * produces no cursor, finds no row, or the raw contact has no account.
         */
        private Account getContactOwner(long contactId) {
            Cursor c = getContext().getContentResolver().query(
                    ContactsContract.RawContacts.CONTENT_URI,
                    new String[]{ContactsContract.RawContacts.ACCOUNT_NAME, ContactsContract.RawContacts.ACCOUNT_TYPE},
                    ContactsContract.RawContacts._ID + " = ?",
                    new String[]{Long.toString(contactId)},
                    null);
            if (c == null) return null;
            try {
                // Indices 0 and 1 follow the projection: account name, then account type.
                if (!c.moveToFirst() || TextUtils.isEmpty(c.getString(0)) || TextUtils.isEmpty(c.getString(1))) return null;
                return new Account(c.getString(0), c.getString(1));
            } finally {
                c.close();
            }
        }

        /**
         * Reads the contact through the export address book and writes a copy through the import
         * address book of the same account.
         */
        private void addConctactByIdToAccount(long contactId, Account account) throws Exception {

            LocalAddressBook callLogAddressBook =
                    localAddressBookFactory.createForExport(account);

            LocalAddressBook localAddressBook =
                    localAddressBookFactory.createForImport(account);

            Account caontactOwner = getContactOwner(contactId);
            Log.d(TAG, "Owner: " + caontactOwner + ", me: " + account);

            // Contacts already owned by an account of this type are not copied back into it.
            if (caontactOwner != null && caontactOwner.type.equals(account.type)) {
                return;
            }
            Contact c1 = callLogAddressBook.findById(contactId, true);

            // Hidden or non-importable contacts are skipped without an exception, so
            // doContactImport still marks them done.
            if (!c1.isVisible() || !c1.isImportable()) {
                Log.d(TAG, "Skipping import, not visible or importable: " + contactId + ", groupContact: " + c1);
                return;
            }
            Log.d(TAG, "Adding contact: " + c1.toString());
            // The copy is added without the source's remote name, and commit then writes the
            // change for this one contact.
            c1.setRemoteName(null);
            localAddressBook.addIfNotExists(c1);

            localAddressBook.commit();
        }

        /**
         * Only a null check, so every non-null account is eligible.
         */
        private boolean isEligibleForContactImport(Account account) {
            return account != null;
        }


    }
}
