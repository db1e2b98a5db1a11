/*
 * Reads and deletes contacts in the Android contacts provider, always filtered to the Account
 * given at construction. findByNameOrEmail runs a substring search on display name or email over
 * email rows of that account, and cursorToContact maps a row of such a cursor to a Contact.
 * getContactFromIntent resolves a picked contact URI to a Contact holding its first email address.
 */
package lv.inbox.mailapp.dal.contact;

import android.accounts.Account;
import android.content.Context;
import android.content.Intent;
import android.content.OperationApplicationException;
import android.database.Cursor;
import android.net.Uri;
import android.os.RemoteException;
import android.provider.ContactsContract;
import android.util.Log;

import java.util.ArrayList;

import lv.inbox.mailapp.rest.model.Contact;

public class ContactProviderDataSource implements ContactDataSource {

	private static final String TAG = ContactProviderDataSource.class.getName();
	private Context context;
	/**
	 * Column order matters: EMAIL_INDEX and NAME_INDEX read these columns by position in
	 * getContactFromIntent, so reordering this array breaks that method.
	 */
	private static final String[] PROJECTION = {
			ContactsContract.Data._ID,
			ContactsContract.Data.CONTACT_ID,
			ContactsContract.Data.DISPLAY_NAME,
			ContactsContract.Data.STARRED,
			ContactsContract.CommonDataKinds.Email.DATA,
			ContactsContract.Data.SYNC1
	};
	/**
	 * Positions of Email.DATA (4) and DISPLAY_NAME (2) in PROJECTION.
	 */
	public static final int EMAIL_INDEX = 4;
	public static final int NAME_INDEX = 2;
	private Account account;

	public ContactProviderDataSource(Context context, Account account) {
		this.context = context;
		this.account = account;
	}

	@Override
	public String[] getAutocompleteUiBindings() {
		return new String[] { ContactsContract.Data.DISPLAY_NAME, ContactsContract.CommonDataKinds.Email.DATA };
	}

	@Override
	public Cursor findByNameOrEmail(String nameOrEmail) {
		return context.getContentResolver().query(
				ContactsContract.CommonDataKinds.Email.CONTENT_URI,
				PROJECTION,
				"(" + ContactsContract.Data.DISPLAY_NAME + " LIKE '%' || ? || '%' OR " + ContactsContract.CommonDataKinds.Email.DATA + " LIKE '%' || ? || '%') AND "+ ContactsContract.RawContacts.ACCOUNT_TYPE + "=? AND "+ ContactsContract.RawContacts.ACCOUNT_NAME+"=?",
				new String[] {nameOrEmail, nameOrEmail, account.type, account.name},
				null);
	}

	@Override
	public void clear() {
		// Deletes every raw contact whose account type and name match this data source's account.
		String msg = "Items delted: " + context.getContentResolver().delete(
				ContactsContract.RawContacts.CONTENT_URI,
				ContactsContract.RawContacts.ACCOUNT_TYPE + " = ? AND " + ContactsContract.RawContacts.ACCOUNT_NAME + " = ?",
				new String[] {account.type, account.name});
	}

	@Override
	public void addAll(Contact[] contacts) throws RemoteException, OperationApplicationException {

	}

	@Override
	public void addIfNotExists(Contact contact) {

	}

	@Override
	public void expire() {

	}

	@Override
	public boolean isExpired() {
		return false;
	}

	@Override
	public Contact cursorToContact(Cursor cursor) {
		// The Contact id comes from SYNC1, not from _ID or CONTACT_ID. The cursor must contain all
		// four columns, as one from findByNameOrEmail does.
		int idxId = cursor.getColumnIndex(ContactsContract.Data.SYNC1);
		int idxName = cursor.getColumnIndex(ContactsContract.Data.DISPLAY_NAME);
		int idxStarred = cursor.getColumnIndex(ContactsContract.Data.STARRED);
		int idxEmail = cursor.getColumnIndex(ContactsContract.CommonDataKinds.Email.DATA);

		String contactId = Long.toString(cursor.getLong(idxId));
		String email = cursor.getString(idxEmail);
		String name = cursor.getString(idxName);
		// The starred flag is read as an int and passed on as its decimal string, for example 1
		// becomes "1".
		int isStarred = cursor.getInt(idxStarred);

		Contact contact = new Contact(contactId, name, email, Integer.toString(isStarred));

		return contact;
	}

	/**
	 * Takes the last path segment of the intent's data URI as the CONTACT_ID and queries that
	 * contact's email rows. Returns null if there is no cursor, if no email is found, or if any
	 * exception is thrown.
	 */
	public Contact getContactFromIntent(Intent intent) {
		ArrayList<String> emails = new ArrayList<String>();
		String name = null;

		Cursor c = null;
		Contact contact = null;
		try {
			Uri uri = intent.getData();
			String lastPathSegment = uri.getLastPathSegment();

			c = context.getContentResolver().query(
					ContactsContract.CommonDataKinds.Email.CONTENT_URI,
					PROJECTION,
					ContactsContract.CommonDataKinds.Email.CONTACT_ID + "=?",
					new String[] {lastPathSegment},
					null);

			if (c == null) {
				return null;
			}

			// Collects every non-null email, but only the first one is used. The name is the first
			// non-null display name seen.
			while (c.moveToNext()) {
				String email = c.getString(EMAIL_INDEX);
				if (email != null) {
					emails.add(email);
				}
				if (name == null){
					name = c.getString(NAME_INDEX);
				}
			}
			if (emails.size() == 0) {
				return null;
			}

			String contactName = name == null ? emails.get(0) : name;
			// Id and starred are null because this Contact is built from the intent, not from a
			// synced row.
			contact = new Contact(null, contactName, emails.get(0), null);
		} catch (Exception e) {
			Log.e(TAG, "Failed to get email data", e);
			return null;
		}
		finally
		{
			// Runs on every exit, including the early null returns inside the try, so the cursor
			// is always closed.
			if (c != null) {
				c.close();
			}
		}
		return contact;
	}
}
