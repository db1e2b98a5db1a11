/*
 * Serializes operation-log payloads to JSON and back with one shared Gson instance, and copies
 * cursor rows into Action records. An Action holds a raw row, and its actionCode (1 move, 2
 * delete, 3 flag, 4 purge) tells which fromString method should parse its action string into a
 * MoveAction, DeleteAction, FlagAction or PurgeAction.
 */
package lv.inbox.mailapp.dal.oplog;

import android.database.Cursor;

import com.google.gson.Gson;

public class OpLogHelper {
    public static final int ACTION_MOVE = 1;
    public static final int ACTION_DELETE = 2;
    public static final int ACTION_FLAG = 3;
    public static final int ACTION_PURGE = 4;

    /**
     * Shared by every static method; a Gson instance holds no per-call state and can be reused
     * across threads.
     */
    private static final Gson gson = new Gson();

    private static final String TAG = OpLogHelper.class.getName();

    public static String createMoveAction(String account, String fromfolder, String tofolder, long[] messages) {
        return gson.toJson(new MoveAction(account, fromfolder, tofolder, messages));
    }

    public static MoveAction moveActionFromString(String action) {
        return gson.fromJson(action, MoveAction.class);
    }

    public static String createPurgeAction(String account, String folder) {
        return gson.toJson(new PurgeAction(account, folder));
    }

    public static String createDeleteAction(String account, String folder, long[] messages) {
        return gson.toJson(new DeleteAction(account, folder, messages));
    }

    public static DeleteAction deleteActionFromString(String action) {
        return gson.fromJson(action, DeleteAction.class);
    }

    public static String createFlagAction(String account, String folder, long[] messages, int flags, boolean value) {
        return gson.toJson(new FlagAction(account, folder, messages, flags, value));
    }

    public static FlagAction flagActionFromString(String action) {
        return gson.fromJson(action, FlagAction.class);
    }

    public static PurgeAction purgeActionFromString(String action) {
        return gson.fromJson(action, PurgeAction.class);
    }

    /**
     * Reads columns by position 0 to 4, so the cursor's projection must follow the order of
     * OpLogTable.ALL_COLUMNS. moveToFirst resets the position; for an empty cursor the array has
     * length 0 and the loop never runs.
     */
    public static Action[] cursorToArrayOfAction(Cursor cursor) {
        Action[] ret = new Action[cursor.getCount()];
        int counter = 0;
        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            long id = cursor.getLong(0);
            String account = cursor.getString(1);
            int actionCode = cursor.getInt(2);
            String action = cursor.getString(3);
            int failures = cursor.getInt(4);
            ret[counter] = new Action(id, account, actionCode, action, failures);
            cursor.moveToNext();
            ++counter;
        }
        return ret;
    }

    public static class Action {
        public final String account;
        public final long id;
        public final int actionCode;
        public final String action;
        /**
         * Not final, so failAction can raise the count in memory alongside the stored row.
         */
        public int failures;

        public Action(long id, String account, int actionCode, String action, int failures) {
            this.id = id;
            this.account = account;
            this.actionCode = actionCode;
            this.action = action;
            this.failures = failures;
        }
    }

    /**
     * Field names become the JSON keys, e.g.
     * {"account":"a","fromFolder":"INBOX","toFolder":"Trash","msguids":[5,7]}; renaming a field
     * leaves it at its default when rows stored earlier are read.
     */
    public static class MoveAction {
        public final String account;
        public final String fromFolder;
        public final String toFolder;
        public final long[] msguids;

        /**
         * Gson calls this no-arg constructor before filling fields by reflection, so a payload
         * without msguids yields an empty array instead of null.
         */
        public MoveAction() {
            this(null, null, null, new long[0]);
        }

        public MoveAction(String account, String fromFolder, String toFolder, long[] msguids) {
            this.account = account;
            this.fromFolder = fromFolder;
            this.toFolder = toFolder;
            this.msguids = msguids;
        }
    }

    public static class DeleteAction {
        public final String account;
        public final String folder;
        public final long[] msguids;

        /**
         * Gives the same defaults for fields absent from the JSON as the MoveAction no-arg
         * constructor.
         */
        public DeleteAction() {
            this(null, null, new long[0]);
        }

        public DeleteAction(String account, String folder, long[] msguids) {
            this.account = account;
            this.folder = folder;
            this.msguids = msguids;
        }
    }

    public static class FlagAction {
        public final String account;
        public final String folder;
        public final long[] msguids;
        public final int flag;
        /**
         * Carries the boolean passed to flagMessage alongside the flag number.
         */
        public final boolean set;

        public FlagAction() {
            this(null, null, new long[0], 0, false);
        }

        public FlagAction(String account, String folder, long[] msguids, int flag, boolean set) {
            this.account = account;
            this.folder = folder;
            this.msguids = msguids;
            this.flag = flag;
            this.set = set;
        }
    }

    /**
     * Has no uid list: a purge row names only the account and the folder.
     */
    public static class PurgeAction {
        public final String account;
        public final String folder;

        public PurgeAction() {
            this(null, null);
        }

        public PurgeAction(String account, String folder) {
            this.account = account;
            this.folder = folder;
        }
    }
}
