/*
 * Defines the outbox table's name, its column names and its SQLite schema, and creates or
 * recreates the table on a given database. ALL_COLUMNS lists every column in the same order as
 * OutboxItem's constructor parameters and serves as the full projection that OutboxHelper reads
 * from.
 */
package lv.inbox.mailapp.dal.outbox;

import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

public class OutboxTable {

    public static final String TABLE_NAME = "outbox";

    public static final String COLUMN_ID = "_id";
    public static final String COLUMN_ACCOUNT = "account";
    public static final String COLUMN_ENV_SUBJECT = "subject";
    public static final String COLUMN_ENV_TO = "eto";
    public static final String COLUMN_ACTION = "action";
    public static final String COLUMN_PAYLOAD = "payload";
    public static final String COLUMN_DATETIME = "last_try_datetime";
    public static final String COLUMN_TRIES_COUNT = "tries_count";
    public static final String COLUMN_STATUS = "status";
    public static final String COLUMN_LAST_ERROR = "last_error";
    public static final String COLUMN_SEND_ON = "send_on";
    public static final String COLUMN_FOLDER = "folder";
    public static final String COLUMN_MSGUID = "msguid";
    public static final String COLUMN_ATTACHMENT_DATA_NETWORK = "attach_data_network";
    public static final String COLUMN_HAS_ATTACHMENT = "attachment";

    public static final String[] ALL_COLUMNS = new String[]{COLUMN_ID,
            COLUMN_ACTION,
            COLUMN_ACCOUNT,
            COLUMN_PAYLOAD,
            COLUMN_ENV_SUBJECT,
            COLUMN_ENV_TO,
            COLUMN_DATETIME,
            COLUMN_TRIES_COUNT,
            COLUMN_STATUS,
            COLUMN_LAST_ERROR,
            COLUMN_SEND_ON,
            COLUMN_FOLDER,
            COLUMN_MSGUID,
            COLUMN_ATTACHMENT_DATA_NETWORK,
            COLUMN_HAS_ATTACHMENT
    };

    /**
     * Time columns hold epoch milliseconds. SQLite gives the DATETIME and BOOLEAN declared types
     * numeric affinity, so a comparison such as send_on <= ? in queryQueued is numeric even though
     * its argument is bound as text. Only last error, folder, msguid, attach data network and
     * attachment may be null.
     */
    private static final String DATABASE_CREATE = "create table "
            + TABLE_NAME + "("
            + COLUMN_ID + " integer primary key,"
            + COLUMN_ACCOUNT + " text not null,"
            + COLUMN_ACTION + " int not null,"
            + COLUMN_PAYLOAD + " text not null,"
            + COLUMN_ENV_SUBJECT + " text not null,"
            + COLUMN_ENV_TO + " text not null,"
            + COLUMN_DATETIME + " DATETIME not null,"
            + COLUMN_TRIES_COUNT + " int not null,"
            + COLUMN_STATUS + " int not null,"
            + COLUMN_LAST_ERROR + " text,"
            + COLUMN_SEND_ON + " DATETIME not null,"
            + COLUMN_FOLDER + " text,"
            + COLUMN_MSGUID + " int,"
            + COLUMN_ATTACHMENT_DATA_NETWORK + " int,"
            + COLUMN_HAS_ATTACHMENT + " BOOLEAN"
            + ");";

    public static void onCreate(SQLiteDatabase database) {
        database.execSQL(DATABASE_CREATE);
    }

    /**
     * Any version change drops the table and recreates it empty, so stored outbox items do not
     * survive an upgrade; oldVersion and newVersion appear only in the log message.
     */
    public static void onUpgrade(SQLiteDatabase database, int oldVersion,
                                 int newVersion) {
        Log.w(OutboxTable.class.getName(),
                "Upgrading database from version " + oldVersion + " to "
                        + newVersion + ", which will destroy all old data");
        database.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME);
        onCreate(database);
    }

}
