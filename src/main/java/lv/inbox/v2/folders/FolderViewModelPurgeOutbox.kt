package lv.inbox.v2.folders

import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

// Starts clearing the outbox in the background; the caller does not wait for it.
internal fun FolderViewModel.purgeOutboxBody() {
    viewModelScope.launch {
        withContext(Dispatchers.IO) {
            outboxDs.deleteByAccount(account.name)
            // Runs only after deleteByAccount succeeds; if deletion throws, the unread count stays
            // unchanged.
            folderSync.setUnreadsFor(account, "SPECIAL/outbox", 0)
        }
    }
}
