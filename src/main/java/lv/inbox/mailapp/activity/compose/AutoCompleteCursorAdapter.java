/*
 * Adapts contact query rows for auto-completion: rows are bound to views by the standard
 * SimpleCursorAdapter column mapping, while getItem hands callers a contact object built by the
 * ContactDataSource instead of the raw cursor.
 */
package lv.inbox.mailapp.activity.compose;

import android.content.Context;
import android.database.Cursor;
import android.widget.SimpleCursorAdapter;

import lv.inbox.mailapp.dal.contact.ContactDataSource;

public class AutoCompleteCursorAdapter extends SimpleCursorAdapter {

    private final ContactDataSource ds;

    public AutoCompleteCursorAdapter(final ContactDataSource ds,
                                     final Context context,
                                     final int layout,
                                     final Cursor c,
                                     final String[] from,
                                     final int[] to,
                                     final int flags) {
        super(context, layout, c, from, to);

        this.ds = ds;
    }

    @Override
    public Object getItem(final int position) {
        // SimpleCursorAdapter moves the cursor to this position before returning it, so the
        // conversion below reads that row.
        final Cursor cursor = (Cursor) super.getItem(position);
        return this.ds.cursorToContact(cursor);
    }
}
