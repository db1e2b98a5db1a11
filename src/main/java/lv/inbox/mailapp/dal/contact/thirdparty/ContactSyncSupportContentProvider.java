/*
 * Serves a per-account set of contact ids, held by UpdatedContactSetDataSource, through a content
 * provider. Each call builds the Account from the account_name query parameter of the URI made by
 * uri(), plus the configured account type. query returns the ids from findNewByAccount in a single
 * _ID column, insert adds the item_id value, and delete parses the selection as a long and passes
 * it to setDone. The URI path, projection and sort order are not read.
 */
package lv.inbox.mailapp.dal.contact.thirdparty;

import android.accounts.Account;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract;

import androidx.annotation.Nullable;

import lv.inbox.mailapp.R;
import lv.inbox.mailapp.util.AppConf;
import lv.inbox.v2.sync.contacts.UpdatedContactSetDataSource;

import timber.log.Timber;

public class ContactSyncSupportContentProvider extends ContentProvider {

	private static final int CONTACTS = 1;
	public static final String RESULT = "result";
	public static final String KEY_ITEM_ID = "item_id";
	public static final String KEY_ACCOUNT_NAME = "account_name";
	public static final String CONTACTS_TABLE = "contacts";

	public static Uri uri(Context context, String username) {
		return Uri.parse("content://" + context.getString(R.string.contentAuthorityContactSupport) + "/" + CONTACTS + "?" + KEY_ACCOUNT_NAME + "=" + username);
	}

	private static final String TAG = "ContactSyncSupportContentProvider";
	private UpdatedContactSetDataSource ds;
	private AppConf appConf;
	private Timber.Tree log = Timber.tag(TAG);

	@Override
	public boolean onCreate() {
		ds = new UpdatedContactSetDataSource(getContext());
		appConf = AppConf.get(getContext());
		return true;
	}

	@Nullable
	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		log.d("Quering " + uri);
		Account account = new Account(uri.getQueryParameter(KEY_ACCOUNT_NAME), appConf.getAccountType());
		long[] ids = ds.findNewByAccount(account);

		// The single _ID column is read by position 0 in the client's findNewByAccount.
		MatrixCursor cursor = new MatrixCursor(new String[] {ContactsContract.Data._ID});
		for (long id : ids) {
			cursor.addRow(new Long[]{id});
		}

		return cursor;
	}

	@Nullable
	@Override
	public String getType(Uri uri) {
		return "vnd.android.cursor.dir/" + CONTACTS_TABLE;
	}

	@Nullable
	@Override
	public Uri insert(Uri uri, ContentValues values) {
		log.d("INSERTING INTO " + uri);
		Account account = new Account(uri.getQueryParameter(KEY_ACCOUNT_NAME), appConf.getAccountType());
		// item_id must be present in the values. It is unboxed here, before the try, so an error
		// at this point is not caught.
		long id = values.getAsLong(KEY_ITEM_ID);
		try {
			ds.add(id, account);
		} catch (Exception e) {
			log.d("Failed to insert into mvstore", e);
		}

		// Returns null instead of a row URI. A failure in ds.add is only logged.
		return null;
	}

	/**
	 * The selection carries the id of the item to mark as done.
	 */
	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		log.d("DELETING FROM " + uri);
		Account account = new Account(uri.getQueryParameter(KEY_ACCOUNT_NAME), appConf.getAccountType());
		try {
			// The selection carries the id as decimal text, for example "42", as sent by the
			// client's setDone.
			ds.setDone(account, Long.parseLong(selection));
		} catch (Exception e) {
			log.d("Failed to remove from mvstore", e);
		}
		// Reports one deleted row whether or not setDone succeeded.
		return 1;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		return 0;
	}
}
