/*
 * Exposes the blocking EnvelopeDataSource calls as suspend functions, each running its delegate
 * inside runIO and returning the delegate's result unchanged. Callers obtain an instance per
 * account through Factory and use it from coroutines; only deleteByRowids adds logic of its own,
 * summing per-row deletions and signalling a change afterward.
 */
package lv.inbox.v2.compat

import android.database.Cursor
import lv.inbox.mailapp.dal.envelope.EnvelopeDataSource
import lv.inbox.mailapp.rest.model.Envelope
import lv.inbox.mailapp.rest.model.EnvelopeKey
import lv.inbox.v2.compat.Util.runIO

class CoroutineEnvelopeDataSource(val ds: EnvelopeDataSource) {

    suspend fun deleteMessageByFolder(folder: String): Int = runIO { ds.deleteMessageByFolder(folder) }

    suspend fun getAllMaguidsInFolder(folder: String): LongArray = runIO { ds.getAllMaguidsInFolder(folder) }

    /**
     * Returns envelope keys, not bare maguids, from the data source's unread-keys query.
     */
    suspend fun getAllUnreadMaguidsInFolder(folder: String): Array<EnvelopeKey> = runIO { ds.getAllUnreadEnvelopeKeysKeysInFolder(folder) }

    suspend fun getEnvelopeKeysByRowIds(rowIds: LongArray): Array<EnvelopeKey> = runIO { ds.getEnvelopeKeysByRowIds(rowIds) }

    suspend fun getEnvelopesByRowIds(rowIds: LongArray): Array<Envelope> = runIO { ds.getEnvelopesByRowIds(rowIds) }

    suspend fun deleteRowById(id: Long): Int = runIO { ds.deleteRowById(id) }

    /**
     * Deletes one row per id, each through its own runIO call, and calls notifyChange at most once
     * for the whole batch. An empty rowIds array returns 0.
     */
    suspend fun deleteByRowids(rowIds: LongArray): Int {
        // Rows are deleted one at a time in order; if any call throws, earlier rows stay deleted
        // and notifyChange is skipped.
        val results = rowIds.map { deleteRowById(it) }
        // Example: ids that delete 1, 0 and 1 rows sum to 2, so notifyChange runs once; it runs
        // outside runIO, on the caller's context.
        return results.fold(0) { acc, i -> acc + i }.also {
            if (it > 0) {
                ds.notifyChange()
            }
        }
    }

    suspend fun addFlag(rowIds: LongArray, flag: Int) = runIO { ds.addFlag(rowIds, flag) }

    suspend fun setEnvelopeState(ids: LongArray, state: Int): Int = runIO { ds.setEnvelopeState(ids, state) }

    suspend fun setEnvelopeState(id: Long, state: Int): Int = runIO { ds.setEnvelopeState(id, state) }

    suspend fun idsForState(folder: String, state: Int): LongArray = runIO { ds.idsForState(folder, state) }

    suspend fun removeFlag(rowIds: LongArray, flag: Int): Int = runIO { ds.removeFlag(rowIds, flag) }

    suspend fun getMsgUidsByRowIds(rowIds: LongArray): LongArray = runIO { ds.getMsgUidsByRowIds(rowIds) }

    suspend fun deleteByMsgUids(folder: String, msguids: LongArray): Int = runIO { ds.deleteByMsgUids(folder, msguids) }

    suspend fun getEmptyMsgUids(folder: String, limit: Int): LongArray = runIO { ds.getEmptyMsgUids(folder, limit) }

    suspend fun getEnvelopeByRowId(id: Long): Envelope = runIO { ds.getEnvelopeByRowId(id) }

    /**
     * The returned Cursor is not closed here, so closing it falls to the caller.
     */
    suspend fun getSingleEnvelopeCursor(id: Long): Cursor = runIO { ds.getSingleEnvelopeCursor(id) }

    suspend fun getCursorForRowIds(rowIds: LongArray, flag: Int): Cursor = runIO { ds.getCursorForRowIds(rowIds, flag) }

    suspend fun getCursorForEnvelopesByFolderFlagAndQuery(folder: String, flag: Int, query: String?): Cursor =
            runIO { ds.getCursorForEnvelopesByFolderFlagAndQuery(folder, flag, query) }

    /**
     * Lets callers build a wrapper bound to a given account name.
     */
    interface Factory {
        fun create(accountName: String): CoroutineEnvelopeDataSource
    }
}
