/*
 * Sends one contact to the remote contact service through the syncer's API, suspending until the
 * call returns.
 */
package lv.inbox.v2.sync.contacts

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async
import lv.inbox.mailapp.sync.contacts.entity.Contact

class ContactAdd(private val contact: Contact,
        private val syncer: ContactSyncer) {

    suspend fun run(scope: CoroutineScope) = scope.async {
        syncer.contactApiService.add(contact)
    }.await()

}
