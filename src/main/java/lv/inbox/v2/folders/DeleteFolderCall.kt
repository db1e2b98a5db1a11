/*
 * Deletes a folder under the model's account name through model.mapiCall, returning whatever
 * mapiCall returns.
 */
package lv.inbox.v2.folders

import android.app.Activity

suspend fun deleteFolderCall(model: FolderViewModel, activity: Activity, folderFullName: String) =
    model.mapiCall(activity) { mapi, _ ->
        mapi.deleteFolder(model.account.name, folderFullName)
    }
