/*
 * Defines the account table in mail.db. onUpgrade drops the table and creates it again empty on
 * any version change, so every stored account row is lost, as the log warning says.
 */
package lv.inbox.mailapp.dal.account;

import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

public class AccountTable {

    // Database table
    public static final String TABLE_NAME = "account";
    /**
     * An integer primary key column aliases SQLite's rowid, so a row inserted without _id still
     * gets one.
     */
    public static final String COLUMN_ID = "_id";
    public static final String COLUMN_NAME = "name";

    // SQL queries
    private static final String DATABASE_CREATE = "create table "
            + TABLE_NAME + "(" 
            + COLUMN_ID + " integer primary key, "
            + COLUMN_NAME + " text not null);";
        
    public static void onCreate(SQLiteDatabase database) {
        database.execSQL(DATABASE_CREATE);
    }

    public static void onUpgrade(SQLiteDatabase database, int oldVersion,
                                 int newVersion) {
        Log.w(AccountTable.class.getName(),
                "Upgrading database from version " + oldVersion + " to "
                        + newVersion + ", which will destroy all old data");
        database.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME);
        onCreate(database);
    }
}
