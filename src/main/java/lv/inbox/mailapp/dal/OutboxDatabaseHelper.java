/*
 * SQLiteOpenHelper for the separate outbox.db file, which holds only the outbox table and hands
 * its create and upgrade work to OutboxTable; raising DATABASE_VERSION triggers
 * OutboxTable.onUpgrade on the next open.
 */
package lv.inbox.mailapp.dal;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import lv.inbox.mailapp.dal.outbox.OutboxTable;

public class OutboxDatabaseHelper extends SQLiteOpenHelper {

    public static final String DATABASE_NAME = "outbox.db";

    public static final int DATABASE_VERSION = 3;


    public OutboxDatabaseHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase database) {
        OutboxTable.onCreate(database);
    }

    @Override
    public void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion) {
        OutboxTable.onUpgrade(database, oldVersion, newVersion);
    }
}
