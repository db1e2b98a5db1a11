package lv.inbox.v2.compat

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * The blocking call holds an IO thread until it returns. Exceptions it throws reach the suspending
 * caller.
 */
object Util {
    /**
     * Runs the given blocking call on the IO dispatcher and returns its result
     */
    suspend fun <A> runIO(a: () -> A): A = withContext(Dispatchers.IO) { a() }
}
