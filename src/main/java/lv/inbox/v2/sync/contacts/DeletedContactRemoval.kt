/*
 * Deletes one contact on the remote side by its remoteId, suspending run until the service call
 * completes.
 */
package lv.inbox.v2.sync.contacts

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async

class DeletedContactRemoval(private val syncer: ContactSyncer, private val remoteId: String) {

    suspend fun run(scope: CoroutineScope) = scope.async {
        syncer.contactApiService.delete(remoteId)
    }.await()

}
