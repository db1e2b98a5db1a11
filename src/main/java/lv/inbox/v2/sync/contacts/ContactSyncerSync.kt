/*
 * Runs one contact sync for the syncer's account while holding a lock file. It picks a full
 * initial sync when the stored seqId is negative and an incremental one otherwise. The lock file
 * is removed whether the sync finishes or throws.
 */
package lv.inbox.v2.sync.contacts

import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope

internal suspend fun ContactSyncer.runSync() = coroutineScope {
    async {
        if (inProgress()) {
            log.i("Already running sync")
            return@async
        }
        // Deleting first means createNewFile always starts from a fresh file, even if an old one
        // is left over.
        lockFile.delete()
        lockFile.createNewFile()
        // The lock file's modification time marks when the lock expires
        lockFile.setLastModified(System.currentTimeMillis() + lockTtl)
        try {
            val currentSeqId = seqId
            log.i("performSync: $account, seqId=$currentSeqId")
            if (currentSeqId < 0) {
                log.i("performInitialSync: $account")
                performInitialSync()
            } else {
                log.i("performIncrementalSync: $account")
                performIncrementalSync()
            }
            log.i("performSync: $account done")
        } catch (t: Throwable) {
            // Removes the lock before rethrowing, so a failed run leaves no lock file behind.
            lockFile.delete()
            throw t
        }
        lockFile.delete()
    }.await()
}
