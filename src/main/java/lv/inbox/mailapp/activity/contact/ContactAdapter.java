/*
 * Binds a cursor of contact email rows to list items that show a display name, an address and a
 * checkbox, and tracks which rows the user has selected by row id. Tapping a row or its checkbox
 * toggles that id in the selected set and records the cursor position the row was bound at, so a
 * caller can later move the cursor back to each selected row. A long press is only forwarded to
 * the listener. Every non-null cursor swapped in gets a new alphabet indexer over the display name
 * column, and that indexer feeds the fast-scroll section methods.
 */
package lv.inbox.mailapp.activity.contact;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.Contacts;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AlphabetIndexer;
import android.widget.CheckBox;
import android.widget.SectionIndexer;
import android.widget.TextView;

import androidx.cursoradapter.widget.CursorAdapter;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import lv.inbox.mailapp.R;
import lv.inbox.mailapp.activity.main.EnvelopeCursorAdapter;

public class ContactAdapter extends CursorAdapter implements SectionIndexer {

    /**
     * Callbacks raised from bound rows; both receive the row's _ID value, and the long-click one
     * also gets the cursor position the row had when it was bound.
     */
    public interface ItemCheckListener {
        void onitemLongClicked(long aLong, int position);
        void onItemChecked(long aLong);
    }

    private static final String TAG = EnvelopeCursorAdapter.class.getName();
    private int layoutResourceId;
    private Context context;
    /**
     * Row ids currently checked, kept outside the views so that recycled views show the right
     * checkbox state.
     */
    private Set<Long> mSelected;
    /**
     * Id to cursor position, filled only by toggleSelection, so it has entries only for rows the
     * user has tapped at least once, including rows since deselected.
     */
    private Map<Long, Integer> idToPos;
    private ItemCheckListener itemCheckListener;

    private AlphabetIndexer alphaIndexer;

    public ContactAdapter(int layoutResourceId, Context context, Cursor c, boolean autoRequery) {
        super(context, c, autoRequery);

        mSelected = new HashSet<>();
        idToPos = new HashMap<>();

        this.layoutResourceId = layoutResourceId;
        this.context = context;
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {

        // The context is cast to Activity to use its inflater, so this adapter must be given an
        // Activity context.
        Activity activity = (Activity) context;

        LayoutInflater inflater = activity.getLayoutInflater();

        View view = inflater.inflate(layoutResourceId, parent, false);

        ContactHolder holder = new ContactHolder();
        holder.checkbox = (CheckBox) view.findViewById(R.id.contact_selected);
        holder.displayName = (TextView) view.findViewById(R.id.display_name_text);
        holder.email = (TextView) view.findViewById(R.id.email_address_text);

        holder.parent = parent;

        // Storing the holder as the tag lets bindView reuse the child views found here instead of
        // searching for them on every bind.
        view.setTag(holder);

        return view;
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {

        ContactHolder holder = (ContactHolder) view.getTag();

        holder.displayName.setText(cursor.getString(cursor.getColumnIndex(Contacts.DISPLAY_NAME)));
        holder.email.setText(cursor.getString(cursor.getColumnIndex(Email.DATA)));

        // id and position are captured for each bind, so the listeners set below refer to the row
        // this view currently shows; rebinding a recycled view replaces all three listeners.
        final long id = cursor.getLong(cursor.getColumnIndex(Contacts._ID));
        final int position = cursor.getPosition();

        view.setOnLongClickListener(v -> {

            if (itemCheckListener != null) {
                itemCheckListener.onitemLongClicked(id, position);
            }

            // Returning true consumes the long press, so the plain click listener does not also
            // toggle the row.
            return true;
        });

        view.setOnClickListener(v -> {
            toggleSelection(id, position);
            if (itemCheckListener != null) {
                itemCheckListener.onItemChecked(id);
            }
        });


        // The checked state is taken from mSelected on every bind, because a recycled view may
        // last have shown a different row.
        holder.checkbox.setChecked(mSelected.contains(id));
        holder.checkbox.setOnClickListener(v -> {
            toggleSelection(id, position);
            if (itemCheckListener != null) {
                itemCheckListener.onItemChecked(id);
            }

        });
    }

    /**
     * Expects an id that was passed to toggleSelection; it returns the position recorded at that
     * time.
     */
    public int getPositionById(long id) {
        return idToPos.get(id);
    }

    public void setItemCheckListener(ItemCheckListener l) {
        itemCheckListener = l;
    }

    /**
     * The position is recorded before the flip so getPositionById can find the row later; for
     * example, toggling id 42 bound at position 3 stores 42→3, then adds 42 if absent or removes
     * it if present.
     */
    public void toggleSelection(long id, int position) {
        idToPos.put(id, position);
        selectView(id, !mSelected.contains(id));
    }

    public void selectView(long id, boolean value) {
        if (value) {
            mSelected.add(id);
        }
        else {
            mSelected.remove(id);
        }

        // Notifying rebinds the visible rows so their checkboxes match the new set.
        notifyDataSetChanged();
    }

    public void removeSelection() {
        mSelected.clear();
        notifyDataSetChanged();
    }

    public int getSelectedCount() {
        return mSelected.size();
    }

    /**
     * Returns the set itself, so later toggles show up in a reference obtained earlier.
     */
    public Set<Long> getSelectedIds() {
        return mSelected;
    }




    public class ContactHolder {
        public TextView displayName;
        public TextView email;
        public CheckBox checkbox;
        public ViewGroup parent;

        private ContactHolder() {}
    }


    @Override
    public Cursor swapCursor(Cursor cursor) {

        if (cursor != null) {
            // The sections are the characters of this alphabet in order, with space and digits
            // before letters; a null cursor leaves the previous indexer in place.
            alphaIndexer = new AlphabetIndexer(cursor, cursor.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME), " 0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz");
        }

        return super.swapCursor(cursor);
    }

    @Override
    public int getPositionForSection(int sectionIndex) {
        return alphaIndexer.getPositionForSection(sectionIndex);
    }

    @Override
    public int getSectionForPosition(int position) {
        return alphaIndexer.getSectionForPosition(position);
    }

    @Override
    public Object[] getSections() {
        return (alphaIndexer == null)? null : alphaIndexer.getSections();
    }
}
