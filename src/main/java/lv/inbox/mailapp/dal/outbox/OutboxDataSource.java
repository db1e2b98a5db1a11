/*
 * Reads and writes outbox rows through the ContentResolver at one outbox content uri, and maps
 * single rows to OutboxItem through OutboxHelper. Each insert, status update or delete is followed
 * by notifyChange on that uri, so observers of it, such as the loader from getCursorLoader, can
 * reload. List queries sort newest first by the last-try time column. Callers must close the
 * cursors returned by getCursorBy, getCursorAll and queryQueued; size and findById close their
 * own.
 */
package lv.inbox.mailapp.dal.outbox;

import android.accounts.Account;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import androidx.annotation.Nullable;
import androidx.loader.content.CursorLoader;

import com.google.gson.Gson;

import java.util.Date;

import lv.inbox.mailapp.dal.InboxContentUriResolver;
import lv.inbox.mailapp.util.AppConf;

public class OutboxDataSource {
    private final ContentResolver cr;
    private final AppConf appConf;
    private final Context context;
    private final Uri uri;


    public OutboxDataSource(Context context) {
        this.context = context;
        this.cr = context.getContentResolver();
        this.appConf = new AppConf(context);
        // The uri is resolved once, from the app configuration, so every call on this instance
        // targets the same outbox uri.
        this.uri = InboxContentUriResolver.getOutboxUri(appConf);
    }

    public void add(OutboxItem item) {
        cr.insert(uri, item.toContentValues());
        cr.notifyChange(uri, null);
    }

    /**
     * Matches rows on the Account's name, passed as a bound argument rather than spliced into the
     * SQL text.
     */
    public Cursor getCursorBy(Account account) {
        return cr.query(uri, OutboxTable.ALL_COLUMNS, OutboxTable.COLUMN_ACCOUNT + " = ?",
                new String[]{account.name}, OutboxTable.COLUMN_DATETIME + " DESC");
    }

    public Cursor getCursorAll() {
        return cr.query(uri, OutboxTable.ALL_COLUMNS, null,
                null, OutboxTable.COLUMN_DATETIME + " DESC");
    }

    public CursorLoader getCursorLoader() {
        return new CursorLoader(context, uri, OutboxTable.ALL_COLUMNS,
                null, null, OutboxTable.COLUMN_DATETIME + " DESC");
    }

    // Items due to be sent that have not exceeded the retry limit
    public Cursor queryQueued() {
        Date now = new Date();
        // Due means the send-on time is at or before now in epoch milliseconds. The tries test
        // admits counts 0 through 10, so a row drops out once it reaches 11 tries, and status is
        // not filtered. Example: with now = 1000, a row with send_on 900 and tries 10 is returned,
        // but one with send_on 1100 is not.
        return cr.query(uri, OutboxTable.ALL_COLUMNS,
                OutboxTable.COLUMN_SEND_ON + " <= ? AND " +
                        OutboxTable.COLUMN_TRIES_COUNT + " <= 10",
                new String[]{Long.toString(now.getTime())},
                OutboxTable.COLUMN_DATETIME + " DESC");
    }

    public void updateStatus(long id, int status,
                             int tries, @Nullable String lastError) {
        ContentValues values = new ContentValues();
        values.put(OutboxTable.COLUMN_STATUS, status);
        // A tries value of 0 or less leaves the stored count as it is, and a null lastError keeps
        // the earlier error text; for example, updateStatus(5, STATUS_PROCESSING, 0, null) changes
        // only row 5's status.
        if (tries > 0) {
            values.put(OutboxTable.COLUMN_TRIES_COUNT, tries);
        }
        if (lastError!= null) {
            values.put(OutboxTable.COLUMN_LAST_ERROR, lastError);
        }
        cr.update(uri, values, OutboxTable.COLUMN_ID + " = ?", new String[]{Long.toString(id)});
        cr.notifyChange(uri, null);
    }

    public void deleteByAccount(String account) {
        cr.delete(uri, OutboxTable.COLUMN_ACCOUNT + " = ?", new String[]{account});
        cr.notifyChange(uri, null);
    }

    public void delete(long[] ids) {
        // Runs one delete per id but sends a single notification after the loop; an empty array
        // deletes nothing and still notifies.
        for (long id : ids) {
            cr.delete(uri, OutboxTable.COLUMN_ID + " = ?", new String[]{Long.toString(id)});
        }
        cr.notifyChange(uri, null);
    }

    private String[] longArrToStringArr(long[] longArr) {
        int total = longArr.length;
        String[] result = new String[total];
        for (int i = 0; i < total; i++) {
            result[i] = Long.toString(longArr[i]);
        }
        return result;
    }

    public int size(Account account) {
        String[] fields = new String[]{OutboxTable.COLUMN_ID};
        Cursor cur = cr.query(uri, fields, OutboxTable.COLUMN_ACCOUNT + " = ?",
                new String[]{account.name}, null);
        try {
            return cur.getCount();
        } finally {
            cur.close();
        }
    }

    public OutboxItem findById(long id) {
        Cursor cur = cr.query(uri, OutboxTable.ALL_COLUMNS, OutboxTable.COLUMN_ID + " = ? ",
                new String[]{Long.toString(id)}, null);
        try {
            // The cursor must sit on a row before mapping, because cursorToItem reads whatever row
            // is current.
            cur.moveToFirst();
            return OutboxHelper.cursorToItem(cur, new Gson());
        } finally {
            cur.close();
        }
    }
}
