/*
 * SQLiteOpenHelper for mail.db, which holds the envelope, operation log and account tables.
 * onCreate and onUpgrade hand the schema work to each table's own static methods, then call
 * EnvelopeDataSource.resetState with the stored context, so that state is reset whenever the
 * schema is built or changed.
 */
package lv.inbox.mailapp.dal;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import lv.inbox.mailapp.dal.account.AccountTable;
import lv.inbox.mailapp.dal.envelope.EnvelopeDataSource;
import lv.inbox.mailapp.dal.envelope.EnvelopeTable;
import lv.inbox.mailapp.dal.oplog.OpLogTable;

public class MailDatabaseSqliteHelper extends SQLiteOpenHelper {

    public static final String DATABASE_NAME = "mail.db";

    /**
     * Raising this number makes SQLiteOpenHelper call onUpgrade on the next open, passing the
     * stored and new numbers.
     */
    public static final int DATABASE_VERSION = 47;
    
    private final Context context;


    public MailDatabaseSqliteHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
        this.context = context;
    }

    @Override
    public void onCreate(SQLiteDatabase database) {
        EnvelopeTable.onCreate(database);
        OpLogTable.onCreate(database);
        AccountTable.onCreate(database);
		EnvelopeDataSource.resetState(context);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        EnvelopeTable.onUpgrade(db, oldVersion, newVersion);
        OpLogTable.onUpgrade(db, oldVersion, newVersion);
        AccountTable.onUpgrade(db, oldVersion, newVersion);
		EnvelopeDataSource.resetState(context);
    }
}
