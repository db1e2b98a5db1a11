/*
 * Kotlin suspend wrappers over AccountManager's callback-based calls. Each suspends on a
 * cancellable continuation and resumes once CoroutineAccountManagerCallback receives the finished
 * future.
 */
@file:JvmName("AccountManagerUtil")

package lv.inbox.mailapp.coroutines

import android.Manifest
import android.accounts.Account
import android.accounts.AccountManager
import android.app.Activity
import android.os.Bundle
import androidx.annotation.RequiresPermission
import kotlinx.coroutines.suspendCancellableCoroutine

@Deprecated("Use the safer one that takes an ActivityCoroutineScope")
@RequiresPermission(Manifest.permission.USE_CREDENTIALS)
suspend fun <A : Activity> AccountManager.getAuthToken(
    activity: A,
    account: Account,
    authTokenType: String,
    options: Bundle? = null
): String? {
    // The first request passes notifyAuthFailure false and no activity, so an account that needs
    // user input yields a KEY_INTENT in the bundle instead of a token.
    val result = suspendCancellableCoroutine<Bundle> { cont ->
        getAuthToken(
            account, authTokenType, options, false, CoroutineAccountManagerCallback(cont), null
        )
    }

    if (!result.containsKey(AccountManager.KEY_INTENT)) {
        return result.getString(AccountManager.KEY_AUTHTOKEN)
    }

    // The second request passes the activity so AccountManager can start that intent itself; the
    // token, or null, is read from the bundle it finally delivers.
    val manager = AccountManager.get(activity)
    return suspendCancellableCoroutine<Bundle> { cont ->
        manager.getAuthToken(account, authTokenType, options, activity, CoroutineAccountManagerCallback(cont), null)
    }.getString(AccountManager.KEY_AUTHTOKEN)
}

@Deprecated(
    "Use a special ContextCoroutine that doesn't put a context in the capture",
    ReplaceWith("callAccountManagerAsync(context, operation)")
)
suspend inline fun <R> AccountManager.callAsync(crossinline operation: AccountManager.(CoroutineAccountManagerCallback<R>) -> Unit) : R
= suspendCancellableCoroutine { cont ->
    operation(CoroutineAccountManagerCallback(cont))
}
