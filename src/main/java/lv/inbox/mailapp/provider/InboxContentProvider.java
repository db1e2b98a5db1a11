/*
 * Serves the envelope and oplog tables of the mail database, and the outbox table of a separate
 * database, through a ContentProvider. Routing uses a UriMatcher that onCreate builds from the
 * authority AppConf supplies. query, insert, update and delete map each of the three plain paths
 * to one table and pass the caller's selection straight to SQLite; a URI that doesn't match gives
 * null or 0. bulkInsert serves two other paths: one expands a serialized set of message UIDs into
 * new envelope rows, and the other fills existing rows from serialized Envelope objects. Both run
 * in one transaction and then notify observers of the envelope list URI.
 */
package lv.inbox.mailapp.provider;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import android.net.Uri;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.Arrays;

import lv.inbox.mailapp.dal.InboxContentUriResolver;
import lv.inbox.mailapp.dal.MailDatabaseSqliteHelper;
import lv.inbox.mailapp.dal.OutboxDatabaseHelper;
import lv.inbox.mailapp.dal.envelope.EnvelopeDataSource;
import lv.inbox.mailapp.dal.envelope.EnvelopeHelper;
import lv.inbox.mailapp.rest.model.Envelope;
import lv.inbox.mailapp.util.AndroidUtils;
import lv.inbox.mailapp.util.AppConf;

public class InboxContentProvider extends ContentProvider{

    /**
     * Built in onCreate, which Android runs before any other provider method, so every routing
     * method depends on it.
     */
    private UriMatcher uriMatcher;

    /**
     * Match codes returned by uriMatcher; only their being distinct matters, since they are just
     * switch labels.
     */
    private static final int OUTBOX = 5;
    private static final int ENVELOPES = 3;
    private static final int LOCAL_LOG = 4;
    private static final int ENVELOPES_MSGUID_SAVE = 6;
    private static final int ENVELOPES_UPDATE = 7;

    /**
     * Keys in ContentValues; KEY_MSGUID_SET names the serialized UID array in the incoming bulk
     * value, and each single UID in the rows expanded from it.
     */
    public static final String KEY_MSGUID_SET = "msg_uid_set";
    public static final String KEY_ENVELOPE = "envelope";

    public static final String KEY_FOLDER = "folder";
    private static final String TAG = InboxContentProvider.class.getName();

    /**
     * Paths under the content authority that select the two bulkInsert operations; onCreate
     * registers them, and callers build their URIs from them.
     */
    public static String URI_ENVELOPES_MSGUID_SAVE = "envelope/msguids";
    public static String URI_ENVELOPES_UPDATE = "envelope/envelopes_update";

    /**
     * The envelope and oplog tables live in the database opened by dbhelper; the outbox table
     * lives in the one opened by outboxDatabaseHelper.
     */
    private MailDatabaseSqliteHelper dbhelper;
    private OutboxDatabaseHelper outboxDatabaseHelper;

    private AppConf appConf;

    public InboxContentProvider(){

    }

    @Override
    public boolean onCreate() {
        dbhelper = new MailDatabaseSqliteHelper(getContext());
        outboxDatabaseHelper = new OutboxDatabaseHelper(getContext());
        appConf = new AppConf(getContext().getApplicationContext());
        uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
        // No path has a wildcard, so a URI with a trailing id such as envelope/42 matches nothing
        // and gets each method's fallback result.
        uriMatcher.addURI(appConf.getContentAuthority(), "envelope", ENVELOPES);
        uriMatcher.addURI(appConf.getContentAuthority(), "oplog", LOCAL_LOG);
        uriMatcher.addURI(appConf.getContentAuthority(), "outbox", OUTBOX);
        uriMatcher.addURI(appConf.getContentAuthority(),URI_ENVELOPES_MSGUID_SAVE, ENVELOPES_MSGUID_SAVE);
        uriMatcher.addURI(appConf.getContentAuthority(),URI_ENVELOPES_UPDATE, ENVELOPES_UPDATE);
        return true;
    }

    @Nullable
    @Override
    public String getType(@NonNull Uri uri) {
        // The two bulkInsert paths have no MIME type here and fall through to the empty string.
        switch (uriMatcher.match(uri)) {
            case ENVELOPES:
                return "vnd.android.cursor.dir/envelope";
            case LOCAL_LOG:
                return "vnd.android.cursor.dir/oplog";
            case OUTBOX:
                return "vnd.android.cursor.dir/outbox";
        }
        return "";
    }

    @Nullable
    @Override
    public Cursor query(@NonNull Uri uri, @Nullable String[] projection, @Nullable String selection, @Nullable String[] selectionArgs, @Nullable String sortOrder) {
        String tableName = "";
        Cursor mystery_cursor;
        // Projection, selection, arguments and sort order go straight to SQLiteDatabase.query with
        // no grouping; the caller owns the returned cursor and must close it.
        switch (uriMatcher.match(uri)) {
            case ENVELOPES:
                tableName = "envelope";
                mystery_cursor = dbhelper.getReadableDatabase().query(tableName, projection, selection, selectionArgs, null, null, sortOrder);
                return mystery_cursor;
            case LOCAL_LOG:
                tableName = "oplog";
                mystery_cursor = dbhelper.getReadableDatabase().query(tableName, projection, selection, selectionArgs, null, null, sortOrder);
                return mystery_cursor;
            case OUTBOX:
                tableName = "outbox";
                mystery_cursor = outboxDatabaseHelper.getReadableDatabase().query(tableName, projection, selection, selectionArgs, null, null, sortOrder);
                return mystery_cursor;
        }
        // Unmatched URIs, including both bulkInsert paths, return null instead of throwing.
        return null;
    }

    @Nullable
    @Override
    public Uri insert(@NonNull Uri uri, ContentValues contentValues) {
        String tableName = "";
        long rowId = 0;
        Uri insertUri = null;
        switch (uriMatcher.match(uri)) {

            case ENVELOPES:
                tableName = "envelope";
                rowId = dbhelper.getWritableDatabase().insert(tableName, null, contentValues);
                // The returned URI appends the new row id to the list URI from
                // InboxContentUriResolver; for example, row id 17 yields the envelope list URI
                // ending in /17. Unmatched URIs return null.
                insertUri = ContentUris.withAppendedId(InboxContentUriResolver.getEnvelopeListUri(appConf), rowId);
                break;
            case LOCAL_LOG:
                tableName = "oplog";
                rowId = dbhelper.getWritableDatabase().insert(tableName, null, contentValues);
                insertUri = ContentUris.withAppendedId(InboxContentUriResolver.getOpLogUri(appConf), rowId);
                break;
            case OUTBOX:
                tableName = "outbox";
                rowId = outboxDatabaseHelper.getWritableDatabase().insert(tableName, null, contentValues);
                insertUri = ContentUris.withAppendedId(InboxContentUriResolver.getOutboxUri(appConf), rowId);
                break;
        }
        return insertUri;
    }

    @Override
    public int delete(@NonNull Uri uri, @Nullable String selection, @Nullable String[] selectionArgs) {
        String tableName;
        String log = "DELETE: " + uri.toString() +
                ", Where: " + selection +
                ", whereArgs: " + Arrays.toString(selectionArgs);
        // Returns the row count from SQLiteDatabase.delete; a null selection deletes every row of
        // the table, and an unmatched URI deletes nothing and returns 0.
        switch (uriMatcher.match(uri)) {

            case ENVELOPES:
                tableName = "envelope";
                return dbhelper.getWritableDatabase().delete(tableName, selection, selectionArgs);
            case LOCAL_LOG:
                tableName = "oplog";
                return dbhelper.getWritableDatabase().delete(tableName, selection, selectionArgs);
            case OUTBOX:
                tableName = "outbox";
                String tlog = "DELETE: " + tableName +
                        ", Where: " + selection +
                        ", whereArgs: " + Arrays.toString(selectionArgs);
                return outboxDatabaseHelper.getWritableDatabase().delete(tableName, selection, selectionArgs);
        }
        return 0;
    }

    @Override
    public int update(@NonNull Uri uri, ContentValues contentValues, @Nullable String selection, @Nullable String[] selectionArgs) {
        String tableName = "";
        // Uses the same routing as delete and returns the number of rows changed, or 0 for an
        // unmatched URI.
        switch (uriMatcher.match(uri)) {

            case ENVELOPES:
                tableName = "envelope";
                return dbhelper.getWritableDatabase().update(tableName, contentValues, selection, selectionArgs);
            case LOCAL_LOG:
                tableName = "oplog";
                return dbhelper.getWritableDatabase().update(tableName, contentValues, selection, selectionArgs);
            case OUTBOX:
                tableName = "outbox";
                return outboxDatabaseHelper.getWritableDatabase().update(tableName, contentValues, selection, selectionArgs);
        }
        return 0;
    }

    @Override
    public int bulkInsert(@NonNull Uri uri, @NonNull ContentValues[] contentValues) {
        int res = 0;
        // This method has no other case, so bulk inserts into the plain envelope, oplog or outbox
        // paths do nothing and return 0.
        switch (uriMatcher.match(uri)) {
            case ENVELOPES_MSGUID_SAVE:
                SQLiteDatabase sqLiteDatabase = dbhelper.getWritableDatabase();
                try {
                    // Only contentValues[0] is read. It must carry the account, the folder and the
                    // serialized UID array; further elements are ignored, and an empty array
                    // throws before any write.
                    String authAccount = contentValues[0].getAsString("authAccount");
                    String folder = contentValues[0].getAsString(InboxContentProvider.KEY_FOLDER);
                    long[] msg_uids = EnvelopeDataSource.unserialize(contentValues[0].getAsByteArray(InboxContentProvider.KEY_MSGUID_SET));
                    // Builds one ContentValues per UID, each repeating the account and folder; for
                    // example, UIDs {101, 102} in one folder become two rows.
                    ContentValues[] msgUIDSet = new ContentValues[msg_uids.length];
                    int i = 0;
                    for (long uid : msg_uids) {
                        ContentValues values = new ContentValues();
                        values.put(InboxContentProvider.KEY_MSGUID_SET, uid);
                        values.put("authAccount", authAccount);
                        values.put(InboxContentProvider.KEY_FOLDER, folder);
                        msgUIDSet[i++] = values;
                    }
                    res = saveMsgUIDSet(sqLiteDatabase, msgUIDSet);
                } finally {
                    // Placed in finally so that observers of the envelope list are notified even
                    // when saving throws.
                    getContext().getContentResolver().notifyChange(InboxContentUriResolver.getEnvelopeListUri(appConf), null);
                }
                break;
            case ENVELOPES_UPDATE:
                SQLiteDatabase sqLiteDatabase2 = dbhelper.getWritableDatabase();
                try {
                    res = updateEnvelopes(sqLiteDatabase2, contentValues);
                } finally {
                    // Notifies observers of the envelope list even if an update throws partway
                    // through.
                    getContext().getContentResolver().notifyChange(InboxContentUriResolver.getEnvelopeListUri(appConf), null);
                }
                break;
        }
        return res;
    }

    /**
     * Inserts one envelope row per entry with state 0 and returns how many executeInsert calls did
     * not report -1.
     */
    private int saveMsgUIDSet(SQLiteDatabase db, ContentValues[] msgUIDSet) {
        int ret = 0;

        // Compiled once and reused for every row with fresh bindings, instead of building a new
        // statement per row.
        SQLiteStatement insertStatement = db.compileStatement("INSERT INTO envelope"
                + "(account, folder, msguid, state)"
                + " VALUES (?, ?, ?, ?)");
        // One transaction covers the whole batch: if any insert throws, endTransaction runs
        // without setTransactionSuccessful and every row of the batch is rolled back.
        db.beginTransaction();
        try {
        for (ContentValues msgUIDSave : msgUIDSet) {
            long uid = msgUIDSave.getAsLong(InboxContentProvider.KEY_MSGUID_SET);
            String accountName = msgUIDSave.getAsString("authAccount");
            String folderName = msgUIDSave.getAsString(InboxContentProvider.KEY_FOLDER);
            insertStatement.bindString(1, accountName);
            insertStatement.bindString(2, folderName);
            insertStatement.bindLong(3, uid);
            insertStatement.bindLong(4, 0);
            if (insertStatement.executeInsert() != -1) {
                ret++;
            }
            insertStatement.clearBindings();
        }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
        return ret;
    }

    /**
     * For each serialized Envelope, fills the row that matches its account, folder and msguid and
     * sets its state to 2. It returns the total number of rows changed; an envelope with no
     * matching row adds 0, and all updates share one transaction.
     */
    private int updateEnvelopes(SQLiteDatabase db, ContentValues[] contentValues) {
        int ret = 0;
        db.beginTransaction();
        try {
        SQLiteStatement insertStatement = db.compileStatement(
                "UPDATE envelope SET state = 2"
                        + ", efrom = ?, eto = ?, ereplyTo = ?, "
                        + "ecc = ?, ebcc = ?, esubject = ?, "
                        + "date = ?, datetime = ?, recievedDate"
                        + " = ?, recievedDateTime = ?, recievedUnixTime = ?, "
                        + "size = ?, flags = ?, hasAttachments"
                        + " = ? WHERE account = ? AND folder"
                        + " = ? AND msguid = ?");

        for (ContentValues envelopeValue : contentValues) {
            // Each element must carry the serialized Envelope under KEY_ENVELOPE and the account
            // name under authAccount.
            byte[] envelopeObj = envelopeValue.getAsByteArray(InboxContentProvider.KEY_ENVELOPE);

            Envelope envelope = Envelope.unserialize(envelopeObj);

            String authAccount = envelopeValue.getAsString("authAccount");
            // bindString rejects null with IllegalArgumentException, so every address string, the
            // subject and each date string must be non-null; otherwise the whole batch rolls back.
            insertStatement.bindString(1, EnvelopeHelper.addressesToString(envelope.getFroms()));
            insertStatement.bindString(2, EnvelopeHelper.addressesToString(envelope.getTo()));
            insertStatement.bindString(3, EnvelopeHelper.addressesToString(envelope.getReplyTo()));
            insertStatement.bindString(4, EnvelopeHelper.addressesToString(envelope.getCCs()));
            insertStatement.bindString(5, EnvelopeHelper.addressesToString(envelope.getBCCs()));
            insertStatement.bindString(6, envelope.getSubject());
            insertStatement.bindString(7, envelope.getDateAsIs());
            insertStatement.bindString(8, envelope.getDateTimeAsIs());
            insertStatement.bindString(9, envelope.getRecievedDateAsIs());
            insertStatement.bindString(10, envelope.getRecievedDateTimeAsIs());
            // Column 11 takes the message UID when AndroidUtils.isPreJB() is true, and otherwise
            // the value of getTime() on the received date-time.
            if (AndroidUtils.isPreJB()) {
                insertStatement.bindLong(11, envelope.getMsguid());
            } else {
                insertStatement.bindLong(11, envelope.getRecievedDateTime().getTime());
            }
            insertStatement.bindLong(12, envelope.getSize());
            insertStatement.bindLong(13, envelope.getFlags());
            insertStatement.bindLong(14, (envelope.isHasAttachments() ? 1 : 0));
            // The WHERE key takes the account from the ContentValues but the folder and msguid
            // from the envelope itself, so these must agree with the rows saved earlier.
            insertStatement.bindString(15, authAccount);
            insertStatement.bindString(16, envelope.getFolder());
            insertStatement.bindLong(17, envelope.getMsguid());
            // Adds the rows changed by this envelope, normally 0 or 1, unless several rows share
            // the same account, folder and msguid.
            ret += insertStatement.executeUpdateDelete();
            insertStatement.clearBindings();
        }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
        return ret;
    }
}
