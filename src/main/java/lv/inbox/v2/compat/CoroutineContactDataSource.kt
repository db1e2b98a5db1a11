/*
 * Wraps ContactDataSource so expire can be called from a coroutine and runs on the IO dispatcher.
 */
package lv.inbox.v2.compat

import lv.inbox.mailapp.dal.contact.ContactDataSource
import lv.inbox.v2.compat.Util.runIO

class CoroutineContactDataSource(val ds: ContactDataSource) {
    // TODO use async and await

    suspend fun expire() = runIO {
        ds.expire()
    }

}
