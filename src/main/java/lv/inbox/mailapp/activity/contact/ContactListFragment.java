/*
 * Shows the device's contact email addresses in a selectable list, loaded with a CursorLoader and
 * optionally limited to one account. onActivityCreated starts loader 0 and subscribes to changes
 * on the email content URI, so any change forces a reload. Each finished load is copied row by row
 * into a MatrixCursor that keeps only the first row per address, and the adapter displays that
 * copy, so selection positions refer to it. A long press opens a one-item dialog that launches the
 * contact editor for that row, and getSelectedItems turns the adapter's selected ids into name and
 * address bundles for the host. The account travels in the fragment arguments through Args.
 */
package lv.inbox.mailapp.activity.contact;

import android.accounts.Account;
import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.Contacts;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.ListFragment;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

import lv.inbox.mailapp.R;
import lv.inbox.mailapp.activity.settings.SyncManagment;
import lv.inbox.rx.RxContentObserver;

import rx.Subscription;

public class ContactListFragment extends ListFragment implements LoaderManager.LoaderCallbacks<Cursor> {

    private static final String TAG = ContactListFragment.class.getName();

    // This is the Adapter being used to display the list's data
    private ContactAdapter mAdapter;

    private View rootView;
    private LoaderManager lm;
    private Subscription sub;
    private TextView empty;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_contacts_list, container, false);
        rootView.setBackgroundColor(getThemedBackground());
        empty = (TextView) rootView.findViewById(android.R.id.empty);
        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        setHasOptionsMenu(true);
        // Loader 0 is created here, before the subscription, because the change observer below
        // fetches it by that same id.
        lm = LoaderManager.getInstance(this);
        lm.initLoader(0, null, this);

        // reload list view on change
        sub = RxContentObserver.fromContentUri(getContext(), Email.CONTENT_URI, new Handler()).subscribe(
            onNext -> {
                Loader<Cursor> loader = lm.getLoader(0);
                loader.forceLoad();
            },

            onError -> {
                Log.e(TAG, "Error while listening for changes on contact provider");
            }
        );

        // Create an empty adapter we will use to display the loaded data.
        mAdapter = new ContactAdapter(R.layout.list_item_contacts, getActivity(), null, true);
        // Only long presses are acted on; the position passed with them is the row's index in the
        // deduplicated cursor.
        mAdapter.setItemCheckListener(new ContactAdapter.ItemCheckListener() {
            @Override
            public void onitemLongClicked(long aLong, int position) {
                showContactContextMenu(aLong, position);
            }

            @Override
            public void onItemChecked(long aLong) {
            }

        });

        setListAdapter(mAdapter);
        // Fast scroll reads the adapter's SectionIndexer, so its letters come from the alphabet
        // indexer built on each swapped cursor.
        getListView().setFastScrollEnabled(true);

    }

    /**
     * The first parameter receives the row's _ID and is not read; the row is located only by
     * selectedPosition.
     */
    private void showContactContextMenu(long position, int selectedPosition) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        String[] menuItems = {getResources().getString(R.string.edit)};

        builder.setItems(menuItems, (di, i) -> {

            // This moves the adapter's shared cursor, so every reader, this one and
            // getSelectedItems alike, seeks to its own position before reading.
            Cursor cursor = mAdapter.getCursor();
            cursor.moveToPosition(selectedPosition);

            final String lookupKey = cursor.getString(cursor.getColumnIndex(Contacts.LOOKUP_KEY));
            final long contactId = cursor.getLong(cursor.getColumnIndex(Email.CONTACT_ID));
            // Combining the contact id with the lookup key gives a lookup URI that the contacts
            // provider can resolve even if the id alone changes.
            final Uri uri = Contacts.getLookupUri(contactId, lookupKey);
            final Intent intent = new Intent(Intent.ACTION_EDIT);
            intent.setDataAndType(uri, Contacts.CONTENT_ITEM_TYPE);
            intent.putExtra("finishActivityOnSaveCompleted", true);
            startActivity(intent);

        });

        builder.setNegativeButton(R.string.cancel, (di, i) -> {

        });

        builder.show();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    @Override
    public void onDestroyView() {
        // Unsubscribing here stops change notifications from forcing reloads after the view is
        // gone; nulling sub makes a second call do nothing.
        if (sub != null) {
            sub.unsubscribe();
            sub = null;
        }
        super.onDestroyView();
    }

    /**
     * This column order is also the column order of the MatrixCursor built in onLoadFinished, and
     * each addRow value list follows it.
     */
    private static final String[] PROJECTION = {
        Email._ID,
        Contacts.DISPLAY_NAME,
        Contacts.PHOTO_ID,
        Email.DATA,
        Email.CONTACT_ID,
        Contacts.LOOKUP_KEY
    };

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // Excludes rows whose address is empty; under SQL rules a NULL address also fails this
        // test, so those rows are dropped as well.
        final String where = Email.DATA + " NOT LIKE ''";
        Args states = Args.fromBundle(getArguments());

        String[] accountArgs = null;
        Account account = states.account;

        String query = where;
        // The account filter applies only when contact sync is on for that account; otherwise
        // addresses from all accounts are listed. For an account with name n and type t, the
        // selection becomes the base clause AND account_name=? AND account_type=?, with args n and
        // t.
        if (account != null && SyncManagment.isContactSyncEnabled(account)) {
            query = where + " AND account_name=? AND account_type=?";
            accountArgs = new String[2];
            accountArgs[0] = account.name;
            accountArgs[1] = account.type;
        }

        // Rows whose display name contains no '@' sort first (key 1) and those containing one sort
        // after (key 2), then by display name, then by address ignoring case. A contact named Anna
        // therefore comes before one whose name is itself an address, and this order decides which
        // duplicate survives in onLoadFinished.
        return new CursorLoader(getActivity(),
            Email.CONTENT_URI,
            PROJECTION,
            query,
            accountArgs,
            "CASE WHEN display_name NOT LIKE '%@%' THEN 1 ELSE 2 END, " +
            "display_name, " +
            "data1 COLLATE NOCASE");
    }



    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {

        // deduplicate on email address
        MatrixCursor dedup = new MatrixCursor(PROJECTION);
        Set<String> emails = new HashSet<>();
        // Rewinding to -1 makes the first moveToNext land on row 0 even if the cursor was read
        // before; the isClosed checks stop iteration if the loader has closed the cursor.
        if (!cursor.isClosed()) {
            cursor.moveToPosition(-1);
        }
        while (!cursor.isClosed() && cursor.moveToNext()) {

            final long _id = cursor.getLong(cursor.getColumnIndex(Contacts._ID));
            final String displayName = cursor.getString(cursor.getColumnIndex(Contacts.DISPLAY_NAME));
            final long photoId = cursor.getLong(cursor.getColumnIndex(Contacts.PHOTO_ID));
            final String email = cursor.getString(cursor.getColumnIndex(Email.DATA));
            final long contactId = cursor.getLong(cursor.getColumnIndex(Email.CONTACT_ID));
            final String key = cursor.getString(cursor.getColumnIndex(Contacts.LOOKUP_KEY));

            // Only the first row seen for each address is kept; given the sort order, a row named
            // Anna and a row named by the address itself, both with address A, reduce to Anna's
            // row.
            if (!emails.contains(email)) {
                    emails.add(email);
                    dedup.addRow(new Object[] {
                        _id,
                        displayName,
                        photoId,
                        email,
                        contactId,
                        key
                    });

            }

        }

        // Only dedup goes to the adapter; the loader owns its cursor and closes it.

        if (dedup.getCount() < 1) {
            // The empty view is visible only while the list has no rows, so after a load with
            // nothing to show it must say that no contacts were found.
            empty.setText(R.string.no_contacts_found);
        } else {
            empty.setText(R.string.loading);
        }

        // Swapping in the copy also rebuilds the adapter's alphabet index for the new rows.
        mAdapter.swapCursor(dedup);
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        // This is called when the last Cursor provided to onLoadFinished()
        // above is about to be closed.  We need to make sure we are no
        // longer using it.
        mAdapter.swapCursor(null);
    }



    /**
     * Builds one two-key bundle per selected id by seeking the adapter cursor to the position
     * recorded when that id was toggled. The order follows set iteration, not list order, and an
     * empty selection gives an empty list.
     */
    public ArrayList<Bundle> getSelectedItems() {

        Cursor c = mAdapter.getCursor();

        Set<Long> selectedIds = mAdapter.getSelectedIds();

        ArrayList<Bundle> ret = new ArrayList<>();

        for (long id : selectedIds) {
            c.moveToPosition(mAdapter.getPositionById(id));

            String displayName = c.getString(c.getColumnIndex(Contacts.DISPLAY_NAME));
            String address = c.getString(c.getColumnIndex(Email.DATA));

            Bundle bundle = new Bundle(2);
            bundle.putString(ContactListFragment.KEY_DISPLAY_NAME, displayName);
            bundle.putString(ContactListFragment.KEY_ADDRESS, address);
            ret.add(bundle);
        }

        return ret;

    }

    public int getThemedBackground() {
        TypedValue colorBackground = new TypedValue();
        // With resolveRefs true, theme references are followed, so data holds the final color used
        // for the root view background.
        getActivity().getTheme().resolveAttribute(android.R.attr.colorBackground, colorBackground, true);
        return colorBackground.data;
    }


    public static final String KEY_DISPLAY_NAME = "key_display_name";
    public static final String KEY_ADDRESS = "key_address";
    /**
     * The account goes into the fragment arguments, which survive fragment recreation and are read
     * back in onCreateLoader.
     */
    public static ContactListFragment newInstance(Account account) {
        ContactListFragment f = new ContactListFragment();
        f.setArguments(Args.newInstance(account).toBundle());
        return f;
    }

    /**
     * Carries the account through a Bundle as separate name and type strings; toBundle and
     * fromBundle use the same two keys, so a round trip rebuilds an equal Account.
     */
    public static class Args {
        private static final String KEY_ACCOUNT_TYPE = "account_type";
        private static final String KEY_ACCOUNT_NAME = "account_name";

        public final Account account;

        private Args(Account account) {
            this.account = account;
        }

        public static Args newInstance(Account account) {
            return new Args(account);
        }

        public static Args fromBundle(Bundle bundle) {
            String accountType = bundle.getString(KEY_ACCOUNT_TYPE);
            String accountName = bundle.getString(KEY_ACCOUNT_NAME);
            return newInstance(new Account(accountName, accountType));
        }

        public Bundle toBundle() {
            Bundle b = new Bundle();
            b.putString(KEY_ACCOUNT_NAME, account.name);
            b.putString(KEY_ACCOUNT_TYPE, account.type);
            return b;
        }
    }
}
