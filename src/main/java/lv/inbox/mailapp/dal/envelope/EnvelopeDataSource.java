/*
 * Reads and writes envelope rows through the Android ContentResolver, with every provider call
 * aimed at a URI that InboxContentUriResolver derives from an AppConf, and most selections limited
 * to the account name given at construction. Read methods either copy a Cursor into arrays or
 * Envelope and EnvelopeKey objects and close it, or return an open Cursor or an unstarted
 * CursorLoader that the caller then owns. Several write methods call notifyChange on the envelope
 * list URI afterwards, and only when at least one row changed, so observers of that URI reload.
 * Per-folder highestmodseq and uidvalidity values are kept apart from the provider, in a
 * SharedPreferences file whose keys combine account name and folder name.
 */
package lv.inbox.mailapp.dal.envelope;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Parcel;

import androidx.annotation.Nullable;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;

import lv.inbox.mailapp.dal.InboxContentUriResolver;
import lv.inbox.mailapp.rest.model.Envelope;
import lv.inbox.mailapp.rest.model.EnvelopeKey;
import lv.inbox.mailapp.rest.model.FolderDelta;
import lv.inbox.mailapp.rest.model.FolderState;
import lv.inbox.mailapp.rest.model.MsgUIDSet;
import lv.inbox.mailapp.util.AppConf;

/**
 * An instance is bound to one account name; Factory lets callers obtain an instance for a given
 * account name.
 */
public class EnvelopeDataSource {
    /**
     * TAG is also the SharedPreferences file name in getPrefs, so renaming or moving the class
     * changes which stored folder state is read.
     */
    private static final String TAG = EnvelopeDataSource.class.getName();

    /**
     * Matched against the "account" column in most selections, sent as "authAccount" on inserts,
     * and used as the prefix of preference keys; resetState builds an instance with an empty
     * string here.
     */
    private String accountName;
    private Context context;
    private ContentResolver contentResolver;
    /**
     * Passed to every InboxContentUriResolver URI lookup and to EnvelopeHelper.cursorToEnvelope.
     */
    private AppConf appConf;

    public interface Factory {

        EnvelopeDataSource create(String accountName);
    }

    /**
     * The ContentResolver is fetched once here, and a new AppConf is built for each instance.
     */
    public EnvelopeDataSource(Context context, String accountName) {
        this.context = context;
        this.accountName = accountName;
        this.contentResolver = context.getContentResolver();
        this.appConf = new AppConf(context);
    }

    /**
     * Returns the msguid column of every row for this account and folder in the provider's default
     * order, since no sort order is given. On an empty cursor moveToFirst leaves it after the last
     * row, so the loop never runs and a zero-length array comes back.
     */
    public long[] getAllMaguidsInFolder(String folderName) {
        Cursor cursor = contentResolver.query(InboxContentUriResolver.getEnvelopeListUri(appConf),
                new String[]{"msguid"},
                "(account = ? AND folder = ?)",
                new String[]{accountName, folderName},
                null);
        // Closing in finally releases the cursor even when reading a column throws.
        try {
            long[] result = new long[cursor.getCount()];
            cursor.moveToFirst();
            int i = 0;
            while (!cursor.isAfterLast()) {
                result[i] = cursor.getLong(0);
                cursor.moveToNext();
                i++;
            }
            return result;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Same walk as getAllMaguidsInFolder, but keeps only rows whose flags have bit value 1 set
     * (SQLite treats any nonzero result as true), and pairs each msguid with folderName in an
     * EnvelopeKey.
     */
    public EnvelopeKey[] getAllUnreadEnvelopeKeysKeysInFolder(String folderName) {
        Cursor cursor = contentResolver.query(InboxContentUriResolver.getEnvelopeListUri(appConf),
                new String[]{"msguid"},
                "(account = ? AND folder = ?) AND ( (flags & 1) ) ",
                new String[]{accountName, folderName},
                null);
        try {
            EnvelopeKey[] result = new EnvelopeKey[cursor.getCount()];
            cursor.moveToFirst();
            int i = 0;
            while (!cursor.isAfterLast()) {
                long msguid = cursor.getLong(0);
                EnvelopeKey ek = EnvelopeKey.create(msguid, folderName);
                result[i] = ek;
                cursor.moveToNext();
                i++;
            }
            return result;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Projects _id, so the array holds row ids rather than msguids, for rows in the folder whose
     * flags have bit 1 set or whose state column equals 0. The state value is bound as the string
     * "0".
     */
    public long[] getUnreadMaguidsInFolder(String folderName) {
        Cursor cursor = contentResolver.query(InboxContentUriResolver.getEnvelopeListUri(appConf),
                new String[]{"_id"},
                "account = ? AND folder = ? AND ((flags & 1) = 1 OR state = ?) ",
                new String[]{accountName, folderName, Integer.toString(0)},
                null);
        try {
            long[] result = new long[cursor.getCount()];
            cursor.moveToFirst();
            int i = 0;
            while (!cursor.isAfterLast()) {
                result[i] = cursor.getLong(0);
                cursor.moveToNext();
                i++;
            }
            return result;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Matches rows of this account with state 2 whose flags contain every bit of the flags
     * argument, in any folder. For example, flags 3 yields "(flags & 3) = 3", which matches a row
     * with flags 7 but not one with flags 1; flags 0 matches every row.
     */
    public CursorLoader getCursorLoaderForEnvelopesInTrash(int flags, String header) {
        String selection = "account = ? AND "
                + "state = ? AND "
                + "(flags & " + flags + ")"
                + " = " + flags + " ";
        String[] selectionArgs = new String[]{
                accountName,
                Integer.toString(2)
        };
        // Built even when header is null, but only appended inside the branch below.
        String[] filterStr = new String[]{header, header};

        // Each LIKE pattern has its own placeholder, so header is bound twice. The argument order
        // must follow placeholder order: account, state, then the two header copies.
        if (header != null) {
            selection +=
                    " AND (" +
                            "efrom LIKE '%' || ? || '%' OR " +
                            "esubject LIKE '%' || ? || '%'" +
                            ")";
            List<String> arg1List = Arrays.asList(selectionArgs);
            List<String> arg2List = Arrays.asList(filterStr);
            List<String> allArgs = new LinkedList<String>();
            allArgs.addAll(arg1List);
            allArgs.addAll(arg2List);

            // Passing a zero-length array lets toArray allocate one of the right size.
            selectionArgs = allArgs.toArray(new String[0]);
        }

        // The loader is not started here; the caller's LoaderManager runs the query. Rows come
        // newest recievedUnixTime first, with ties broken by msguid descending.
        CursorLoader loader = new CursorLoader(context,
                InboxContentUriResolver.getEnvelopeListUri(appConf),
                EnvelopeTable.ALL_COLUMNS,
                selection,
                selectionArgs,
                "recievedUnixTime DESC, msguid DESC");
        return loader;
    }

    /**
     * Like the trash loader, but restricted to folderName and also searching eto, so the query is
     * bound three times. With a query the arguments become account, folder, "2", query, query,
     * query.
     */
    public CursorLoader getCursorLoaderForEnvelopesByFolderFlagAndQuery(
            String folderName,
            int flags,
            String query) {

        String selection = "account = ? AND "
                + "folder = ? AND "
                + "state = ? AND "
                + "(flags & " + flags + ")"
                + " = " + flags + " ";
        String[] selectionArgs = new String[]{
                accountName,
                folderName,
                Integer.toString(2)
        };
        String[] filterStr = new String[]{query, query, query};

        if (query != null) {
            selection +=
                    " AND (" +
                            "efrom LIKE '%' || ? || '%' OR " +
                            "esubject LIKE '%' || ? || '%' OR " +
                            "eto LIKE '%' || ? || '%'" +
                            ")";
            List<String> arg1List = Arrays.asList(selectionArgs);
            List<String> arg2List = Arrays.asList(filterStr);
            List<String> allArgs = new LinkedList<String>();
            allArgs.addAll(arg1List);
            allArgs.addAll(arg2List);

            selectionArgs = allArgs.toArray(new String[allArgs.size()]);
        }

        CursorLoader loader = new CursorLoader(context,
                InboxContentUriResolver.getEnvelopeListUri(appConf),
                EnvelopeTable.ALL_COLUMNS,
                selection,
                selectionArgs,
                "recievedUnixTime DESC, msguid DESC");
        return loader;
    }

    /**
     * Synchronous twin of the loader method above. It queries on the calling thread and returns
     * the open cursor, which the caller must close. A null query skips the text filter entirely.
     */
    public Cursor getCursorForEnvelopesByFolderFlagAndQuery(
            String folderName,
            int flags,
            @Nullable String query) {

        String selection = "account = ? AND "
                + "folder = ? AND "
                + "state = ? AND "
                + "(flags & " + flags + ")"
                + " = " + flags + " ";
        String[] selectionArgs = new String[]{
                accountName,
                folderName,
                Integer.toString(2)
        };
        String[] filterStr = new String[]{query, query, query};

        if (query != null) {
            selection +=
                    " AND (" +
                            "efrom LIKE '%' || ? || '%' OR " +
                            "esubject LIKE '%' || ? || '%' OR " +
                            "eto LIKE '%' || ? || '%'" +
                            ")";
            List<String> arg1List = Arrays.asList(selectionArgs);
            List<String> arg2List = Arrays.asList(filterStr);
            List<String> allArgs = new LinkedList<String>();
            allArgs.addAll(arg1List);
            allArgs.addAll(arg2List);

            selectionArgs = allArgs.toArray(new String[allArgs.size()]);
        }

        Cursor cursor = contentResolver.query(
                InboxContentUriResolver.getEnvelopeListUri(appConf),
                EnvelopeTable.ALL_COLUMNS,
                selection,
                selectionArgs,
                "recievedUnixTime DESC, msguid DESC");
        return cursor;
    }

    /**
     * Counts all rows for this account and folder and reports true only when there are none.
     */
    public boolean isEmpty(String folder) {
        Cursor cursor = contentResolver.query(
                InboxContentUriResolver.getEnvelopeListUri(appConf),
                EnvelopeTable.ALL_COLUMNS,
                "account = ? AND folder = ?",
                new String[]{accountName, folder},
                "_id DESC");
        try {
            if (cursor.getCount() == 0) {
                return true;
            } else {
                return false;
            }
        } finally {
            cursor.close();
        }
    }

    /**
     * Reverses the msguid array in place before storing it, so [10, 20, 30] is stored as [30, 20,
     * 10]. It then sends one ContentValues with account, folder and the Parcel bytes to the
     * save-msg-uids URI through bulkInsert, and returns the provider's count.
     */
    public int saveMsgUIDSet(String folder, MsgUIDSet msgUIDSet) {
        long[] msgUIDs = reverse(msgUIDSet.getMsguids());
        ContentValues value = new ContentValues();
        value.put("authAccount", accountName);
        value.put("folder", folder);
        value.put("msg_uid_set", serialize(msgUIDs));
        Uri uri = InboxContentUriResolver.getEnvelopeSaveMsgUidsUri(appConf);
        return contentResolver.bulkInsert(uri, new ContentValues[]{value});
    }

    /**
     * Writes the element count as a leading int, then writeLongArray, which stores its own length
     * as well. unserialize depends on this layout and reads the leading int first.
     */
    public static byte[] serialize(final long[] list) {
        final Parcel p = Parcel.obtain();
        try {
            p.writeInt(list.length);
            p.writeLongArray(list);
            return p.marshall();
        } finally {
            p.recycle();
        }
    }

    /**
     * The leading count sizes the destination array. readLongArray expects that size to equal the
     * length writeLongArray stored, which holds for bytes produced by serialize.
     */
    public static long[] unserialize(final byte[] data) {
        final Parcel p = Parcel.obtain();
        try {
            p.unmarshall(data, 0, data.length);
            p.setDataPosition(0);
            final int count = p.readInt();
            final long[] list = new long[count];
            p.readLongArray(list);
            return list;
        } finally {
            p.recycle();
        }
    }

    /**
     * Swaps element i with element length-1-i for the first half, mutating and returning the same
     * array. For [1,2,3,4,5] it swaps positions 0 and 4, then 1 and 3, giving [5,4,3,2,1]; the
     * middle element of an odd-length array stays put.
     */
    private long[] reverse(long[] numbers) {
        for (int i = 0; i < numbers.length / 2; i++) {
            long temp = numbers[i];
            numbers[i] = numbers[numbers.length - 1 - i];
            numbers[numbers.length - 1 - i] = temp;
        }
        return numbers;
    }

    /**
     * Each Envelope is stored as its own serialized form plus the account name, all in one
     * bulkInsert to the update URI, which decides how rows are written. An empty array sends zero
     * values.
     */
    public int saveEnvelopes(Envelope[] envelopes) {
        ContentValues[] values = new ContentValues[envelopes.length];
        for (int j = 0; j < envelopes.length; j++) {
            ContentValues value = new ContentValues();
            value.put("envelope", envelopes[j].serialize());
            value.put("authAccount", accountName);
            values[j] = value;
        }
        return contentResolver.bulkInsert(
                InboxContentUriResolver.getEnvelopesUpdateUri(appConf), values);
    }

    /**
     * Issues one delete per row id, each also restricted to this account. It sends a single
     * notification at the end, and only when something was deleted.
     */
    public int deleteByRowids(long[] rowids) {
        int deleteCount = 0;
        for (long l : rowids) {
            deleteCount += contentResolver.delete(
                    InboxContentUriResolver.getEnvelopeListUri(appConf),
                    "account = ? AND _id = ?",
                    new String[]{accountName, Long.toString(l)});
        }
        if (deleteCount > 0) {
            notifyChange();
        }
        return deleteCount;
    }

    /**
     * A null observer means every registered observer is told; false means no network sync is
     * requested.
     */
    public void notifyChange() {
        contentResolver.notifyChange(InboxContentUriResolver.getEnvelopeListUri(appConf), null, false);
    }

    /**
     * Does not notify observers; callers that need a UI refresh must call notifyChange afterwards.
     */
    public int deleteRowById(long id) {
        return contentResolver.delete(InboxContentUriResolver.getEnvelopeListUri(appConf),
                "account = ? AND _id = ?",
                new String[]{accountName, Long.toString(id)});
    }

    /**
     * Deletes by msguid within one folder of this account, one delete per msguid, then notifies
     * once if any row was removed.
     */
    public int deleteByMsgUids(String folder, long[] msgUids) {
        int deleteCount = 0;
        for (long l : msgUids) {
            deleteCount += contentResolver.delete(
                    InboxContentUriResolver.getEnvelopeListUri(appConf),
                    "account = ? AND folder = ? AND msguid = ?",
                    new String[]{accountName, folder, Long.toString(l)});
        }
        if (deleteCount > 0) {
            contentResolver.notifyChange(
                    InboxContentUriResolver.getEnvelopeListUri(appConf), null, false);
        }
        return deleteCount;
    }

    /**
     * Overwrites the whole flags column with the bit value converted from each change's string
     * flags, rather than merging bits. A msguid with no local row updates nothing and adds 0 to
     * the count.
     */
    public int applyFlagChanges(
            String folderName, FolderDelta.Delta.FlagChange[] flagChanges) {
        int count = 0;
        for (FolderDelta.Delta.FlagChange fc : flagChanges) {
            int flags = Envelope.stringFlagToBitFlag(fc.flags);
            long msgUid = fc.msguid;
            ContentValues value = new ContentValues();
            value.put("flags", flags);
            count += contentResolver.update(InboxContentUriResolver.getEnvelopeListUri(appConf),
                    value,
                    "account = ? AND folder = ? AND msguid = ? ",
                    new String[]{accountName, folderName, Long.toString(msgUid)});
        }
        if (count > 0) {
            contentResolver.notifyChange(
                    InboxContentUriResolver.getEnvelopeListUri(appConf), null, false);
        }
        return count;
    }

    /**
     * Returns the open cursor of matching row ids, highest _id first; the caller must close it.
     */
    public Cursor idsForStateCursor(String folder, int state) {
        Cursor cursor = contentResolver.query(InboxContentUriResolver.getEnvelopeListUri(appConf),
                new String[]{"_id"},
                "account = ? AND folder = ? AND state = ?",
                new String[]{accountName, folder, Integer.toString(state)},
                "_id DESC");
        return cursor;
    }

    /**
     * Same query as idsForStateCursor, but copied into an array; try-with-resources closes the
     * cursor.
     */
    public long[] idsForState(String folder, int state) {
        try (Cursor cursor = contentResolver.query(InboxContentUriResolver.getEnvelopeListUri(appConf),
                new String[]{"_id"},
                "account = ? AND folder = ? AND state = ?",
                new String[]{accountName, folder, Integer.toString(state)},
                "_id DESC")) {
            long[] result = new long[cursor.getCount()];
            cursor.moveToFirst();
            int i = 0;
            while (!cursor.isAfterLast()) {
                result[i] = cursor.getLong(0);
                cursor.moveToNext();
                i++;
            }
            return result;
        }
    }

    /**
     * Builds one placeholder per id, then drops the trailing comma. For ids [4, 9] the selection
     * becomes "_id in (?,?)" with arguments "4" and "9". The early return for an empty array
     * avoids an empty "()" list. Rows are matched by _id alone, not by account.
     */
    public int setEnvelopeState(long[] ids, int state) {
        if (ids.length == 0) {
            return 0;
        }
        ContentValues value = new ContentValues();
        value.put("state", state);
        String[] arg = new String[ids.length];
        StringBuilder sb = new StringBuilder();
        sb.append("(");
        for (int i = 0; i < ids.length; i++) {
            long id = ids[i];
            arg[i] = Long.toString(id);
            sb.append("?,");
        }
        sb.deleteCharAt(sb.length() - 1);
        sb.append(")");
        int count = contentResolver.update(InboxContentUriResolver.getEnvelopeListUri(appConf),
                value,
                "_id in " + sb.toString(),
                arg);
        if (count > 0) {
            contentResolver.notifyChange(InboxContentUriResolver.getEnvelopeListUri(appConf),
                    null,
                    false);
        }
        return count;
    }

    /**
     * Single-row variant: updates state by _id and notifies only if a row changed.
     */
    public int setEnvelopeState(long id, int state) {
        ContentValues value = new ContentValues();
        value.put("state", state);
        int count = contentResolver.update(InboxContentUriResolver.getEnvelopeListUri(appConf),
                value,
                "_id = ? ",
                new String[]{Long.toString(id)});
        if (count > 0) {
            contentResolver.notifyChange(InboxContentUriResolver.getEnvelopeListUri(appConf),
                    null,
                    false);
        }
        return count;
    }

    /**
     * Runs one exists query per flag change and keeps the msguids that have no local row for this
     * account and folder. The result is paired with the delta's state, so the caller can fetch
     * just the unknown messages.
     */
    public MsgUIDSet getNewMsgUidSet(String folder, FolderDelta folderDelta) {
        ArrayList<Long> newMsgUids = new ArrayList<Long>();
        FolderDelta.Delta.FlagChange[] flagChanges = folderDelta.getFlagChanges();
        for (FolderDelta.Delta.FlagChange fc : flagChanges) {
            long uid = fc.msguid;
            if (!exists(folder, uid)) {
                newMsgUids.add(uid);
            }
        }

        long[] newMsgUidsArray = new long[newMsgUids.size()];
        for (int i = 0, n = newMsgUidsArray.length; i < n; i++) {
            newMsgUidsArray[i] = newMsgUids.get(i);
        }
        return new MsgUIDSet(newMsgUidsArray, folderDelta.getState());
    }

    /**
     * Returns msguids of this folder's rows with state 0, highest _id first. The limit is appended
     * to the sort order, so a limit of 50 gives "_id DESC LIMIT 50".
     */
    public long[] getEmptyMsgUids(String folder, int limit) {
        Cursor cursor = contentResolver.query(InboxContentUriResolver.getEnvelopeListUri(appConf),
                new String[]{"msguid"},
                "account = ? AND folder = ? AND state = ?",
                new String[]{accountName, folder, Integer.toString(0)},
                "_id DESC LIMIT " + limit);
        try {
            long[] result = new long[cursor.getCount()];
            cursor.moveToFirst();
            int i = 0;
            while (!cursor.isAfterLast()) {
                result[i] = cursor.getLong(0);
                cursor.moveToNext();
                i++;
            }
            return result;
        } finally {
            cursor.close();
        }
    }

    /**
     * True when at least one row for this account, folder and msguid exists.
     */
    public boolean exists(String folder, long uid) {
        Cursor cursor = contentResolver.query(InboxContentUriResolver.getEnvelopeListUri(appConf),
                new String[]{"flags"},
                "account = ? AND folder = ? AND msguid = ? ",
                new String[]{accountName, folder, Long.toString(uid)},
                null);
        try {
            if (cursor.getCount() > 0) {
                return true;
            } else {
                return false;
            }
        } finally {
            cursor.close();
        }
    }

    /**
     * Keys are account name, folder and suffix joined directly, so account "a" and folder "INBOX"
     * give "aINBOXhighestmodseq". Each value is committed synchronously in its own edit.
     */
    public void saveState(String folder, FolderState state) {
        getPrefs().edit().putLong(accountName + folder + "highestmodseq", state.highestmodseq).commit();
        getPrefs().edit().putLong(accountName + folder + "uidvalidity", state.uidvalidity).commit();
    }

    /**
     * After both keys are removed, getState returns null for this folder.
     */
    public void removeState(String folder) {
        getPrefs().edit().remove(accountName + folder + "highestmodseq").commit();
        getPrefs().edit().remove(accountName + folder + "uidvalidity").commit();
    }

    /**
     * Missing keys read as -1. Null is returned only when both are missing; if just one is stored,
     * the other comes back as -1 inside the FolderState.
     */
    public FolderState getState(String folder) {
        final long highestmodseq = getPrefs().getLong(accountName + folder + "highestmodseq", -1);
        final long uidvalidity = getPrefs().getLong(accountName + folder + "uidvalidity", -1);
        if (uidvalidity == -1 && highestmodseq == -1) {
            return null;
        } else {
            return new FolderState(highestmodseq, uidvalidity);
        }
    }

    /**
     * All instances share the one preferences file named by TAG, opened with MODE_MULTI_PROCESS.
     */
    private SharedPreferences getPrefs() {
        return context.getSharedPreferences(TAG, Context.MODE_MULTI_PROCESS);
    }

    /**
     * Looks a row up by _id alone, with no account check. A freshly returned cursor reports
     * isAfterLast only when it has no rows, so an unknown id returns null. Otherwise the first row
     * is converted with cursorToEnvelope.
     */
    public Envelope getEnvelopeByRowId(long rowId) {
        Cursor cursor = contentResolver.query(
                InboxContentUriResolver.getEnvelopeListUri(appConf),
                EnvelopeTable.ALL_COLUMNS,
                "_id =?",
                new String[]{Long.toString(rowId)},
                null);
        if (cursor == null || cursor.isAfterLast()) return null;
        try {
            cursor.moveToFirst();
            return EnvelopeHelper.cursorToEnvelope(cursor, appConf);
        } finally {
            cursor.close();
        }
    }

    /**
     * The parameter is bound against _id, so it is a row id despite its name.
     */
    public CursorLoader getEnvelopeCursorLoaderByRowId(long uid) {
        CursorLoader loader = new CursorLoader(
                context,
                InboxContentUriResolver.getEnvelopeListUri(appConf),
                EnvelopeTable.ALL_COLUMNS,
                "_id =?",
                new String[]{Long.toString(uid)},
                null);
        return loader;
    }

    /**
     * Row ids go straight into the IN list as numeric literals, with no bound arguments. Column 0
     * is folder and column 1 is msguid. Results follow the provider's order, not the order of
     * rowIds, and ids with no row are simply absent, so the array can be shorter than the input.
     */
    public EnvelopeKey[] getEnvelopeKeysByRowIds(long[] rowIds) {
        if (rowIds.length == 0) {
            return new EnvelopeKey[0];
        }
        StringBuilder sb = new StringBuilder();
        sb.append("(");
        for (long id : rowIds) {
            sb.append(id);
            sb.append(",");
        }
        sb.deleteCharAt(sb.length() - 1);
        sb.append(")");
        Cursor cursor = contentResolver.query(
                InboxContentUriResolver.getEnvelopeListUri(appConf),
                new String[]{
                        "folder",
                        "msguid"
                },
                "_id IN " + sb.toString(),
                new String[]{},
                null);
        if (cursor == null) {
            return new EnvelopeKey[0];
        }
        try {
            int count = cursor.getCount();
            EnvelopeKey[] result = new EnvelopeKey[count];
            cursor.moveToFirst();
            for (int i = 0; i < count; i++) {
                result[i] = EnvelopeKey.create(cursor.getLong(1), cursor.getString(0));
                cursor.moveToNext();
            }
            return result;
        } finally {
            cursor.close();
        }
    }

    /**
     * Same IN-list construction as getEnvelopeKeysByRowIds, but converts each full row with
     * cursorToEnvelope.
     */
    public Envelope[] getEnvelopesByRowIds(long[] rowIds) {
        if (rowIds.length == 0) {
            return new Envelope[0];
        }
        StringBuilder sb = new StringBuilder();
        sb.append("(");
        for (long id : rowIds) {
            sb.append(id);
            sb.append(",");
        }
        sb.deleteCharAt(sb.length() - 1);
        sb.append(")");
        Cursor cursor = contentResolver.query(
                InboxContentUriResolver.getEnvelopeListUri(appConf),
                EnvelopeTable.ALL_COLUMNS,
                "_id IN " + sb.toString(),
                new String[]{},
                null);
        if (cursor == null) {
            return new Envelope[0];
        }
        try {
            int count = cursor.getCount();
            Envelope[] result = new Envelope[count];
            cursor.moveToFirst();
            for (int i = 0; i < count; i++) {
                result[i] = EnvelopeHelper.cursorToEnvelope(cursor, appConf);
                cursor.moveToNext();
            }
            return result;
        } finally {
            cursor.close();
        }
    }

    /**
     * An empty input returns the same array instance instead of a new one.
     */
    public long[] getMsgUidsByRowIds(long[] rowIds) {
        if (rowIds.length == 0) {
            return rowIds;
        }
        StringBuilder sb = new StringBuilder();
        sb.append("(");
        for (long id : rowIds) {
            sb.append(id);
            sb.append(",");
        }
        sb.deleteCharAt(sb.length() - 1);
        sb.append(")");
        Cursor cursor = contentResolver.query(
                InboxContentUriResolver.getEnvelopeListUri(appConf),
                new String[]{"msguid"},
                "_id IN " + sb.toString(),
                new String[]{},
                null);
        try {
            int count = cursor.getCount();
            long[] result = new long[count];
            cursor.moveToFirst();
            for (int i = 0; i < count; i++) {
                result[i] = cursor.getLong(0);
                cursor.moveToNext();
            }
            return result;
        } finally {
            cursor.close();
        }
    }

    /**
     * Reads each row's flags, clears the given bits and writes the result back, using two provider
     * calls per row. For example, flags 5 with toRemove 1 gives 5 & ~1 = 4. A missing row reads as
     * 0, and its update matches nothing.
     */
    public int removeFlag(long[] rowIds, int toRemove) {
        int affectedRows = 0;
        for (long id : rowIds) {
            int flag = getFlagByRowId(id) & ~toRemove;
            ContentValues values = new ContentValues();
            values.put("flags", flag);
            affectedRows += contentResolver.update(
                    InboxContentUriResolver.getEnvelopeListUri(appConf),
                    values,
                    "_id =?",
                    new String[]{Long.toString(id)});
        }
        if (affectedRows > 0) {
            contentResolver.notifyChange(InboxContentUriResolver.getEnvelopeListUri(appConf),
                    null,
                    false);
        }
        return affectedRows;
    }

    /**
     * Same read-then-write as removeFlag, but sets bits: flags 4 with toAdd 1 gives 4 | 1 = 5.
     */
    public int addFlag(long[] rowIds, int toAdd) {
        int affectedRows = 0;
        for (long id : rowIds) {
            int flag = getFlagByRowId(id) | toAdd;
            ContentValues values = new ContentValues();
            values.put("flags", flag);
            affectedRows += contentResolver.update(
                    InboxContentUriResolver.getEnvelopeListUri(appConf),
                    values,
                    "_id =?",
                    new String[]{Long.toString(id)});
        }
        if (affectedRows > 0) {
            contentResolver.notifyChange(InboxContentUriResolver.getEnvelopeListUri(appConf),
                    null,
                    false);
        }
        return affectedRows;
    }

    /**
     * Returns 0 both when no row has this _id and when the row's flags are 0; callers cannot tell
     * these apart.
     */
    public int getFlagByRowId(long rowId) {
        Cursor cursor = contentResolver.query(
                InboxContentUriResolver.getEnvelopeListUri(appConf),
                new String[]{"flags"},
                "_id =?",
                new String[]{Long.toString(rowId)},
                null);
        try {
            cursor.moveToFirst();
            if (cursor.getCount() < 1) {
                return 0;
            }
            return cursor.getInt(0);
        } finally {
            cursor.close();
        }
    }

    /**
     * Returns -1 when no row for this account, folder and msguid exists; if several match, the
     * first row's _id is returned.
     */
    public long getRowIdByEnvelope(Envelope env) {
        Cursor cursor = contentResolver.query(InboxContentUriResolver.getEnvelopeListUri(appConf),
                new String[]{"_id"},
                "account = ? AND folder = ? AND msguid =? ",
                new String[]{accountName, env.getFolder(), Long.toString(env.getMsguid())},
                null);

        try {
            if (!cursor.moveToFirst()) {
                return -1;
            }
            return cursor.getLong(0);
        } finally {
            cursor.close();
        }
    }

    /**
     * Unstarted loader for one row by _id, with all columns and no account check.
     */
    public CursorLoader getSingleEnvelopeCursorLoader(long rowId) {
        CursorLoader loader = new CursorLoader(
                context,
                InboxContentUriResolver.getEnvelopeListUri(appConf),
                EnvelopeTable.ALL_COLUMNS,
                "_id = ?",
                new String[]{Long.toString(rowId)},
                null);
        return loader;
    }

    /**
     * Open cursor for one row by _id; the caller must close it.
     */
    public Cursor getSingleEnvelopeCursor(long rowId) {
        Cursor cursor = contentResolver.query(
                InboxContentUriResolver.getEnvelopeListUri(appConf),
                EnvelopeTable.ALL_COLUMNS,
                "_id = ?",
                new String[]{Long.toString(rowId)},
                null);
        return cursor;
    }

    /**
     * Removes every row of this account in the folder without notifying observers.
     */
    public int deleteMessageByFolder(String folder) {
        return contentResolver.delete(InboxContentUriResolver.getEnvelopeListUri(appConf),
                "folder = ? AND account = ?",
                new String[]{folder, accountName});
    }

    /**
     * Inlines the row ids as literals, then adds the flag mask. For msgs [3, 8] and flags 1 the
     * selection is "_id IN (3,8)AND (flags & 1) = 1 ", which SQLite still parses because ")" is a
     * separate token.
     */
    public Loader<Cursor> getCursorLoaderForRowIds(long[] msgs, int flags) {
        StringBuilder sb = new StringBuilder();
        sb.append("(");
        for (long l : msgs) {
            sb.append(l);
            sb.append(",");
        }
        sb.deleteCharAt(sb.length() - 1);
        sb.append(")");
        CursorLoader loader = new CursorLoader(
                context,
                InboxContentUriResolver.getEnvelopeListUri(appConf),
                EnvelopeTable.ALL_COLUMNS,
                "_id IN " + sb.toString()
                        + "AND (flags & " + flags + ")"
                        + " = " + flags + " ",
                new String[]{},
                "recievedUnixTime DESC, msguid DESC");
        return loader;
    }

    /**
     * Synchronous counterpart of getCursorLoaderForRowIds; returns the open cursor for the caller
     * to close.
     */
    public Cursor getCursorForRowIds(long[] msgs, int flags) {
        StringBuilder sb = new StringBuilder();
        sb.append("(");
        for (long l : msgs) {
            sb.append(l);
            sb.append(",");
        }
        sb.deleteCharAt(sb.length() - 1);
        sb.append(")");
        Cursor cursor = contentResolver.query(
                InboxContentUriResolver.getEnvelopeListUri(appConf),
                EnvelopeTable.ALL_COLUMNS,
                "_id IN " + sb.toString()
                        + "AND (flags & " + flags + ")"
                        + " = " + flags + " ",
                new String[]{},
                "recievedUnixTime DESC, msguid DESC");
        return cursor;
    }

    /**
     * Builds a throwaway instance with an empty account name only to reach getPrefs. clear() drops
     * the stored state of every account and folder, and apply() writes it in the background.
     */
    public static void resetState(Context context) {
        EnvelopeDataSource eds = new EnvelopeDataSource(context, "");
        eds.getPrefs().edit().clear().apply();
    }
}
