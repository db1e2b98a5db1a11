/*
 * Registers raw contacts that belong to other accounts with ContactSyncSupportProviderClient for
 * the given account. run() queries every non-deleted raw contact whose account type differs from
 * the app's own and adds each id. A ContactImporterInit flag controls first-run behavior: until
 * the flag is set, ids are also marked done at once, so contacts that exist before the first
 * complete pass are recorded as already handled.
 */
package lv.inbox.mailapp.sync;

import android.accounts.Account;
import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.os.RemoteException;
import android.provider.ContactsContract;
import android.util.Log;

import lv.inbox.mailapp.dal.contact.thirdparty.ContactSyncSupportProviderClient;
import lv.inbox.mailapp.util.AppConf;

public class ContactObservingImporter {


    private static final String TAG = "ContactObservingImporter";

    private final Context context;


    public ContactObservingImporter(Context context) {
        this.context = context;
    }

    public void run(Account account) {


        ContactSyncSupportProviderClient contactSyncSupportProviderClient = new ContactSyncSupportProviderClient(context);
        ContactImporterInit contactImporterInit = new ContactImporterInit(context, account);

        Cursor cursor = null;
        try {
            ContentResolver cr = context.getContentResolver();
            AppConf appConf = new AppConf(context);
            // The selection leaves out the app's own account type and rows flagged as deleted.
            // Index 0 of the projection is _ID, which the loop reads.
            cursor = cr.query(ContactsContract.RawContacts.CONTENT_URI,
                    new String[]{ContactsContract.RawContacts._ID,
                            ContactsContract.RawContacts.ACCOUNT_NAME,
                            ContactsContract.RawContacts.ACCOUNT_TYPE},
                    ContactsContract.RawContacts.ACCOUNT_TYPE + " != ? AND " + ContactsContract.RawContacts.DELETED + " != 1",
                    new String[]{appConf.getAccountType()}, null);
            if (cursor != null) {


                boolean skipped = false;
                while (cursor.moveToNext()) {

                    // Checked for each row. If auto-sync is off, every row is skipped, nothing is
                    // added, and the first-run flag stays unset.
                    if (!ContentResolver.getSyncAutomatically(account, ContactsContract.AUTHORITY)) {
                        Log.w(TAG, "Auto sync not set for " + account.name);
                        skipped = true;
                        continue;
                    }

                    long id = cursor.getLong(0);


                    try {
                        contactSyncSupportProviderClient.add(id, account);

                        // Happens only before the first complete pass: contacts that already exist
                        // are marked done right away, so later runs leave only newly seen ids
                        // open.
                        if (!contactImporterInit.isInitialized()) {
                            contactSyncSupportProviderClient.setDone(account, id);
                        }

                    } catch (RemoteException e) {
                        // Stops the whole pass. The finally block still closes the cursor, and
                        // initialize() is not reached.
                        throw new RuntimeException(e);
                    }

                }

                // Reached only after every row succeeds. A RemoteException or a skipped row skips it,
                // so the next run still counts as the first one.
                if (!skipped) {
                    contactImporterInit.initialize();
                }
            }
        } finally {
            if (cursor != null) cursor.close();
        }

    }

}
