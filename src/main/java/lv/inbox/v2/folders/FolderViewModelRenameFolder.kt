package lv.inbox.v2.folders

import android.app.Activity
import lv.inbox.mailapp.rest.model.Folder

internal suspend fun FolderViewModel.renameFolderBody(activity: Activity, folderName: String, toFolder: String) {
    // The new name stays under folderName's parent (INBOX for a folder without one).
    mapiCall(activity) { service, _ ->
        service.renameFolder(account.name, folderName, Folder.FolderUpdate("${folderName.substringBeforeLast('/', "INBOX")}/$toFolder"))
    }
}
