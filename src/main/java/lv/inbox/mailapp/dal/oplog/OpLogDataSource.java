/*
 * Queues mail operations for one account as rows in an operation-log table reached through the
 * ContentResolver, so they can be replayed later. Each write stores the account name, a numeric
 * action code from OpLogHelper and a JSON payload built by the matching OpLogHelper create method.
 * getUnappliedActions reads this account's rows back in id order. After handling a row, a caller
 * either deletes it with removeAction or records a failure with failAction, which deletes the row
 * once its counter has reached 10. flagMessage first groups envelope keys by folder through
 * getMessagesByFolder and then writes one row per folder.
 */
package lv.inbox.mailapp.dal.oplog;

import android.accounts.Account;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import lv.inbox.mailapp.dal.InboxContentUriResolver;
import lv.inbox.mailapp.rest.model.EnvelopeKey;
import lv.inbox.mailapp.util.AppConf;

public class OpLogDataSource {
    private static final String TAG = OpLogDataSource.class.getName();
    private ContentResolver contentResolver;
    private Account account;
    private final AppConf appConf;

    /**
     * Builds a data source bound to the given account; every row it writes and every query it runs
     * is keyed by that account's name.
     */
    public interface Factory {
        OpLogDataSource create(Account acc);
    }

    public OpLogDataSource(Context context, Account acc, AppConf appConf) {
        this.account = acc;
        this.appConf = appConf;
        contentResolver = context.getContentResolver();
    }

    /**
     * Writes one move row; the whole uid array goes into a single JSON payload, so one row may
     * cover many messages.
     */
    public void moveMessage(String fromFolder, String toFolder, long[] messageuid) {
        String action = OpLogHelper.createMoveAction(account.name, fromFolder, toFolder, messageuid);
        ContentValues values = new ContentValues();
        values.put(OpLogTable.COLUMN_ACCOUNT, account.name);
        values.put(OpLogTable.COLUMN_ACTION_CODE, OpLogHelper.ACTION_MOVE);
        values.put(OpLogTable.COLUMN_ACTION, action);
        contentResolver.insert(InboxContentUriResolver.getOpLogUri(appConf), values);
    }

    public void purgeAll(String folder) {
        String action = OpLogHelper.createPurgeAction(account.name, folder);
        ContentValues values = new ContentValues();
        values.put(OpLogTable.COLUMN_ACCOUNT, account.name);
        values.put(OpLogTable.COLUMN_ACTION_CODE, OpLogHelper.ACTION_PURGE);
        values.put(OpLogTable.COLUMN_ACTION, action);
        contentResolver.insert(InboxContentUriResolver.getOpLogUri(appConf), values);
    }

    public void deleteMessagesByFolder(String folder, long[] messageuid) {
        String action = OpLogHelper.createDeleteAction(account.name, folder, messageuid);
        ContentValues values = new ContentValues();
        values.put(OpLogTable.COLUMN_ACCOUNT, account.name);
        values.put(OpLogTable.COLUMN_ACTION_CODE, OpLogHelper.ACTION_DELETE);
        values.put(OpLogTable.COLUMN_ACTION, action);
        contentResolver.insert(InboxContentUriResolver.getOpLogUri(appConf), values);
    }

    /**
     * Writes one flag row per folder: envelopes (INBOX,5), (INBOX,7) and (Sent,3) give an INBOX
     * row with uids [5,7] and a Sent row with [3]. Folder order follows HashMap iteration, so the
     * relative order of these rows is not fixed; empty input writes nothing.
     */
    public void flagMessage(EnvelopeKey[] envelops, int flag, boolean value) {

        Map<String, List<Long>> folders = getMessagesByFolder(envelops);
        for (String folder : folders.keySet()) {
            List<Long> tmplist = folders.get(folder);
            // Unboxes the grouped List<Long> into the long[] that createFlagAction takes.
            Long[] msgidsarray = new Long[tmplist.size()];
            msgidsarray = tmplist.toArray(msgidsarray);
            long[] messageuid = new long[msgidsarray.length];
            for (int c = 0; c < messageuid.length; c++) {
                messageuid[c] = msgidsarray[c];
            }
            String action = OpLogHelper.createFlagAction(account.name, folder, messageuid, flag, value);
            ContentValues values = new ContentValues();
            values.put(OpLogTable.COLUMN_ACCOUNT, account.name);
            values.put(OpLogTable.COLUMN_ACTION_CODE, OpLogHelper.ACTION_FLAG);
            values.put(OpLogTable.COLUMN_ACTION, action);
            contentResolver.insert(InboxContentUriResolver.getOpLogUri(appConf), values);
        }
    }

    /**
     * Returns the number of rows deleted, which is 0 when no row has that id.
     */
    public int removeAction(long action_id) {
        return contentResolver.delete(InboxContentUriResolver.getOpLogUri(appConf), OpLogTable.COLUMN_ID + " = ?", new String[]{Long.toString(action_id)});
    }

    public OpLogHelper.Action[] getUnappliedActions() {
        // Filters to this account and sorts by ascending _id so actions come back ordered by id;
        // the cursor is closed only after the helper has copied every row into Action objects.
        Cursor c = contentResolver.query(InboxContentUriResolver.getOpLogUri(appConf),
                OpLogTable.ALL_COLUMNS, OpLogTable.COLUMN_ACCOUNT + " = ?",
                new String[]{account.name}, OpLogTable.COLUMN_ID + " ASC");
        try {
            return OpLogHelper.cursorToArrayOfAction(c);
        } finally {
            c.close();
        }
    }

    /**
     * Keeps input order within each folder; null entries are logged and skipped, and an empty
     * array yields an empty map.
     */
    public Map<String, List<Long>> getMessagesByFolder(EnvelopeKey[] keys) {
        Map<String, List<Long>> folders = new HashMap<String, List<Long>>();

        for (EnvelopeKey env : keys) {
            if (env != null) {
                List<Long> tmp = folders.get(env.getFolder());
                if (tmp == null) {
                    tmp = new ArrayList<Long>();
                    tmp.add(env.getMsguid());
                    folders.put(env.getFolder(), tmp);
                } else {
                    tmp.add(env.getMsguid());
                }
            } else {
                Log.e(TAG, "Recieved null envelope");
            }
        }
        return folders;
    }

    /**
     * While the counter is below 10 it is incremented both in memory and in the row; starting from
     * 0, ten calls raise it to 10 and the eleventh call deletes the row. Exceptions are logged and
     * swallowed, so a caller looping over actions is not interrupted.
     */
    public void failAction(OpLogHelper.Action item) {
        try {
            if (item.failures < 10) {
                ContentValues cv = new ContentValues();
                ++item.failures;
                cv.put(OpLogTable.COLUMN_FAILURES, item.failures);
                contentResolver.update(InboxContentUriResolver.getOpLogUri(appConf),
                        cv, OpLogTable.COLUMN_ID + " = ?",
                        new String[]{Long.toString(item.id)});
            } else {
                removeAction(item.id);
            }
        } catch (Exception e) {
            Log.e(TAG, "Failure to fail action: " + item.id, e);
        }
    }
}
