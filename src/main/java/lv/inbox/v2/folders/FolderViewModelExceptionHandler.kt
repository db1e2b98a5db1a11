/*
 * Coroutine exception handler that passes every exception it receives to the view model's log
 * under the message "Error".
 */
package lv.inbox.v2.folders

import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineExceptionHandler

/**
 * The context key comes from the caller, not from CoroutineExceptionHandler's own key.
 */
class FolderViewModelExceptionHandler(key: CoroutineContext.Key<*>, val model: FolderViewModel) : AbstractCoroutineContextElement(key), CoroutineExceptionHandler {
    override fun handleException(context: CoroutineContext, exception: Throwable) {
        model.log.e("Error", exception)
    }
}
