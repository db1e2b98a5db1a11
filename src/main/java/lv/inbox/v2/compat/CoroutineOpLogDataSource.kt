/*
 * Wraps OpLogDataSource in suspend functions, each running its blocking calls on the IO dispatcher
 * through runIO; Factory builds one instance per account.
 */
package lv.inbox.v2.compat

import android.accounts.Account
import lv.inbox.mailapp.dal.oplog.OpLogDataSource
import lv.inbox.mailapp.rest.model.EnvelopeKey
import lv.inbox.v2.compat.Util.runIO

class CoroutineOpLogDataSource(val ds: OpLogDataSource) {
    // TODO use async and await

    interface Factory {
        fun create(account: Account): CoroutineOpLogDataSource
    }

    suspend fun purgeAll(folder: String) = runIO {
        ds.purgeAll(folder)
    }

    suspend fun deleteMessage(envelopes: Array<EnvelopeKey>) = runIO {
        // Groups the envelopes by folder, then deletes each folder's message ids in a separate
        // call.
        val msgidsByFolder = ds.getMessagesByFolder(envelopes)
        msgidsByFolder.forEach {
            ds.deleteMessagesByFolder(it.key, it.value.toLongArray())
        }
    }

    suspend fun flagMessage(envelopes: Array<EnvelopeKey>, flag: Int, set: Boolean): Array<EnvelopeKey> = runIO {
        ds.flagMessage(envelopes, flag, set)
        // Returns the same envelopes array that was passed in, so callers get back what was
        // flagged.
        envelopes
    }

    suspend fun moveMessage(fromFolder: String, toFolder: String, msguids: LongArray) = runIO {
        ds.moveMessage(fromFolder, toFolder, msguids)
    }
}
