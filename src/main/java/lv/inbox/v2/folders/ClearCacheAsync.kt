/*
 * Expires the contact data source first, then clears the whole cache inside a Util.runIO block.
 */
package lv.inbox.v2.folders

import lv.inbox.mailapp.util.SimpleCache
import lv.inbox.v2.compat.CoroutineContactDataSource
import lv.inbox.v2.compat.Util

suspend fun clearCacheBody(dataSource: CoroutineContactDataSource, cache: SimpleCache): Unit {
    dataSource.expire()
    Util.runIO {
        cache.clearAll()
    }
}
