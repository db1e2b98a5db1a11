package lv.inbox.v2.folders

import android.app.Activity
import lv.inbox.mailapp.rest.model.Folder

internal suspend fun FolderViewModel.renameFolderBody(activity: Activity, folderName: String, toFolder: String) {
    // The new name always goes under INBOX, whatever parent folderName had.
    mapiCall(activity) { service, _ ->
        service.renameFolder(account.name, folderName, Folder.FolderUpdate("INBOX/$toFolder"))
    }
}
