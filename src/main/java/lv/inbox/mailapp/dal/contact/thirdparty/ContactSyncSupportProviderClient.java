/*
 * Client side of the contact sync support provider. Each method acquires a ContentProviderClient
 * for the authority named in resources, makes one query, insert or delete on the URI for the
 * account name, and releases the client in a finally block. findNewByAccount turns the returned
 * single-column cursor into a long array, add sends an id as item_id, and setDone sends the id as
 * the delete selection. Errors from the provider call come back as RemoteException.
 */
package lv.inbox.mailapp.dal.contact.thirdparty;

import android.accounts.Account;
import android.content.ContentProviderClient;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.RemoteException;

import java.util.ArrayList;
import java.util.List;

import lv.inbox.mailapp.R;

public class ContactSyncSupportProviderClient {

    private static final String TAG = "ContactSyncSupportProviderClient";
    private ContentResolver contentResolver;
    private final Context context;

    public ContactSyncSupportProviderClient(Context context) {
        this.context = context;
        contentResolver = context.getContentResolver();
    }

    /**
     * Returns an empty array if the provider client cannot be acquired or if the query returns no
     * cursor.
     */
    public long[] findNewByAccount(Account account) throws RemoteException {
        ContentProviderClient client = null;

        try {
            client  = contentResolver.acquireContentProviderClient(context.getString(R.string.contentAuthorityContactSupport));
            if (client != null) {
                Uri uri = ContactSyncSupportContentProvider.uri(context, account.name);
                // Projection, selection and sort are left empty because the provider builds its
                // own cursor from the URI's account name alone.
                Cursor cursor = client.query(uri, new String[]{}, "", new String[]{}, "");

                if (cursor == null) {
                    return new long[] {};
                }

                List<Long> ids = new ArrayList<>();
                try {
                    while (cursor.moveToNext()) {
                        // Column 0 is the provider's _ID column.
                        ids.add(cursor.getLong(0));
                    }
                    // Copies the boxed list into a primitive array, for example [5, 9] becomes
                    // long[]{5, 9}.
                    long[] result = new long[ids.size()];

                    for (int i = 0; i < ids.size(); i++) {
                        result[i] = ids.get(i);
                    }
                    return result;
                } finally {
                    // The cursor is closed here, before the outer finally releases the client.
                    cursor.close();
                }
            }
            else {
            }

        } finally {
            if (client != null) {
                client.release();
            }
        }

        return new long[] {};
    }

    public void add(long id, Account account) throws RemoteException {
        ContentProviderClient client = null;

        try {
            client = contentResolver.acquireContentProviderClient(context.getString(R.string.contentAuthorityContactSupport));
            ContentValues contentValues = new ContentValues();
            contentValues.put(ContactSyncSupportContentProvider.KEY_ITEM_ID, id);

            Uri uri = ContactSyncSupportContentProvider.uri(context, account.name);
            client.insert(uri, contentValues);
        } finally {
            if (client != null) {
                client.release();
            }
        }
    }

    public void setDone(Account account, long id) throws RemoteException {
        ContentProviderClient client = null;

        try {
            client = contentResolver.acquireContentProviderClient(context.getString(R.string.contentAuthorityContactSupport));
            ContentValues contentValues = new ContentValues();
            contentValues.put(ContactSyncSupportContentProvider.KEY_ITEM_ID, id);

            Uri uri = ContactSyncSupportContentProvider.uri(context, account.name);
            // The id travels as the selection string, for example 42 becomes "42", which the
            // provider's delete turns back into a long.
            client.delete(uri, Long.toString(id), new String[] {});
        } finally {
            if (client != null) {
                client.release();
            }
        }
    }
}
