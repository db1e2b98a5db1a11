/*
 * Declares the SQLite schema of the oplog table and the column names shared by the data source and
 * the cursor reader; onUpgrade drops and recreates the table, discarding any queued actions.
 */
package lv.inbox.mailapp.dal.oplog;

import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

public class OpLogTable {
    public static final String TABLE_NAME = "oplog";
    public static final String COLUMN_ID = "_id";
    public static final String COLUMN_ACCOUNT = "account";
    public static final String COLUMN_ACTION_CODE = "actioncode";
    public static final String COLUMN_ACTION = "action";
    public static final String COLUMN_FAILURES = "failures";

    /**
     * The order must match the positional reads in OpLogHelper.cursorToArrayOfAction.
     */
    public static final String[] ALL_COLUMNS = {
            COLUMN_ID, COLUMN_ACCOUNT, COLUMN_ACTION_CODE, COLUMN_ACTION, COLUMN_FAILURES
    };

    /**
     * _id as integer primary key aliases SQLite's rowid, so inserts that omit it get an id
     * assigned; failures defaults to 0, so new rows need not set it.
     */
    private static final String DATABASE_CREATE = "create table " + TABLE_NAME
            + "(" + COLUMN_ID + " integer primary key,"
            + COLUMN_ACCOUNT + " text not null,"
            + COLUMN_ACTION_CODE + " integer not null,"
            + COLUMN_ACTION + " blob not null,"
            + COLUMN_FAILURES + " integer default 0" + ");";

    public static void onCreate(SQLiteDatabase database) {
        database.execSQL(DATABASE_CREATE);
    }

    public static void onUpgrade(SQLiteDatabase database, int oldVersion,
                                 int newVersion) {
        Log.w(OpLogTable.class.getName(), "Upgrading database from version " + oldVersion + " to " + newVersion + ", which will destroy all old data");
        database.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME);
        onCreate(database);
    }
}
