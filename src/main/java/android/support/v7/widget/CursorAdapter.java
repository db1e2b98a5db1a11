/*
 * Holds one Cursor at a time. swapCursor moves the content and data-set observers from the old
 * cursor to the new one and looks up its _id column. dataValid gates every read, so a missing or
 * invalidated cursor shows zero items. Binding and getItemId both reposition the shared cursor
 * before they read from it. Content changes, when the flag asks for them, arrive on the main
 * looper.
 */
package android.support.v7.widget;

import android.content.Context;
import android.database.ContentObserver;
import android.database.Cursor;
import android.database.DataSetObserver;
import android.os.Handler;
import android.os.Looper;

import androidx.recyclerview.widget.RecyclerView;

/**
 * A RecyclerView adapter over a Cursor, in the manner of the ListView CursorAdapter: it moves the
 * cursor to the bound position and hands the row to onBindViewHolder(VH, Cursor). Item ids are the
 * rows' _id values.
 */
public abstract class CursorAdapter<VH extends RecyclerView.ViewHolder> extends RecyclerView.Adapter<VH> {

    /**
     * Registers a content observer on the cursor; each change calls onContentChanged.
     */
    public static final int FLAG_REGISTER_CONTENT_OBSERVER = 2;

    private Cursor cursor;
    /**
     * True only while a cursor is attached and has not reported onInvalidated.
     */
    private boolean dataValid;
    /**
     * Index of _id in the current cursor, or -1 when no cursor is attached.
     */
    private int rowIdColumn = -1;
    private final ContentObserver changeObserver;
    private final DataSetObserver dataSetObserver = new DataSetObserver() {
        @Override
        public void onChanged() {
            dataValid = true;
            notifyDataSetChanged();
        }

        @Override
        public void onInvalidated() {
            // After invalidation getItemCount returns 0 until onChanged fires again.
            dataValid = false;
            notifyDataSetChanged();
        }
    };

    public CursorAdapter(Context context, Cursor cursor, int flags) {
        if ((flags & FLAG_REGISTER_CONTENT_OBSERVER) != 0) {
            // A Handler on the main looper makes onContentChanged run on the main thread.
            changeObserver = new ContentObserver(new Handler(Looper.getMainLooper())) {
                @Override
                public boolean deliverSelfNotifications() {
                    return true;
                }

                @Override
                public void onChange(boolean selfChange) {
                    onContentChanged();
                }
            };
        } else {
            changeObserver = null;
        }
        // Set here while no RecyclerView observes the adapter yet, because changing stable ids
        // while observers are attached throws.
        setHasStableIds(true);
        // For a null cursor this returns at once, since null equals the unset field, and dataValid
        // stays false.
        swapCursor(cursor);
    }

    public abstract void onBindViewHolder(VH holder, Cursor cursor);

    @Override
    public void onBindViewHolder(VH holder, int position) {
        if (!dataValid) {
            throw new IllegalStateException("Cannot bind a view holder without a valid cursor");
        }
        // moveToPosition returns false outside 0 to getCount()-1, for example for position 5 on a
        // 5-row cursor.
        if (!cursor.moveToPosition(position)) {
            throw new IllegalStateException("Cannot move the cursor to position " + position);
        }
        onBindViewHolder(holder, cursor);
    }

    @Override
    public int getItemCount() {
        return dataValid ? cursor.getCount() : 0;
    }

    @Override
    public long getItemId(int position) {
        // Outside the rows of a valid cursor this returns NO_ID instead of throwing.
        if (dataValid && cursor.moveToPosition(position)) {
            return cursor.getLong(rowIdColumn);
        }
        return RecyclerView.NO_ID;
    }

    public Cursor getCursor() {
        return cursor;
    }

    /**
     * Replaces the cursor and closes the old one.
     */
    public void changeCursor(Cursor cursor) {
        Cursor old = swapCursor(cursor);
        if (old != null) {
            old.close();
        }
    }

    /**
     * Replaces the cursor and returns the old one, which is left open.
     */
    public Cursor swapCursor(Cursor newCursor) {
        // Passing the current cursor again changes nothing and returns null, so changeCursor will
        // not close it.
        if (newCursor == cursor) {
            return null;
        }
        Cursor old = cursor;
        if (old != null) {
            // Unregistered first, so the outgoing cursor can no longer mark this adapter valid or
            // invalid.
            if (changeObserver != null) old.unregisterContentObserver(changeObserver);
            old.unregisterDataSetObserver(dataSetObserver);
        }
        cursor = newCursor;
        if (newCursor != null) {
            if (changeObserver != null) newCursor.registerContentObserver(changeObserver);
            newCursor.registerDataSetObserver(dataSetObserver);
            // Throws IllegalArgumentException when the new cursor has no _id column.
            rowIdColumn = newCursor.getColumnIndexOrThrow("_id");
            dataValid = true;
        } else {
            rowIdColumn = -1;
            dataValid = false;
        }
        // Runs for a null cursor too, so the list empties.
        notifyDataSetChanged();
        return old;
    }

    /**
     * Called when the observed cursor's content changes. A cursor does not reload itself, so
     * subclasses decide what a change means; the default does nothing.
     */
    protected void onContentChanged() {
    }
}
