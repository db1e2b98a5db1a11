/*
 * Bridges an AccountManagerCallback to a suspended coroutine. When AccountManager finishes, run
 * turns the future's outcome into a resume, a cancellation or a resumed exception.
 */
package lv.inbox.mailapp.coroutines

import android.accounts.AccountManagerCallback
import android.accounts.AccountManagerFuture
import kotlinx.coroutines.CancellableContinuation
import java.util.concurrent.CancellationException
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException

class CoroutineAccountManagerCallback<T>(private val cont: CancellableContinuation<in T>) :
    AccountManagerCallback<T> {
    override fun run(future: AccountManagerFuture<T>) {
        try {
            if (future.isCancelled) {
                cont.cancel(null)
            } else {
                val result = future.result
                cont.resume(result)
            }
        } catch (e: Exception) {
            // Other failures thrown by future.result, such as OperationCanceledException or
            // IOException, resume the caller with that exception.
            if (e is CancellationException) cont.cancel(e)
            else cont.resumeWithException(e)
        }
    }
}
