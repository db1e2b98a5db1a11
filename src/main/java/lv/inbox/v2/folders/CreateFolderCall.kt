/*
 * Creates a folder under the model's account name by passing a lambda to model.mapiCall.
 */
package lv.inbox.v2.folders

import android.app.Activity

suspend fun createFolderCall(model: FolderViewModel, activity: Activity, folderFullName: String) {
    model.mapiCall(activity) { mapi, _ ->
        mapi.createFolder(model.account.name, folderFullName)
    }
}
