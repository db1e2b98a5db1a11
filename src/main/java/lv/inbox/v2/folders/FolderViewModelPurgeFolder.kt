/*
 * Routes a folder purge: outbox names go to purgeOutbox, and every other folder goes to the
 * service's purgeFolder call for the current account.
 */
package lv.inbox.v2.folders

import android.app.Activity
import lv.inbox.v2.folders.data.FolderOps

internal suspend fun FolderViewModel.purgeFolderBody(folderFullName: String, activity: Activity) {
    if (FolderOps.isOutbox(folderFullName)) {
        purgeOutbox()
    } else {
        mapiCall(activity) { service, _ -> service.purgeFolder(account.name, folderFullName) }
    }
}
