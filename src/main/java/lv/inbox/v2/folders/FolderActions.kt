/*
 * Both public dialogs go through askName. It shows an EditText holding a starting value and calls
 * back with the trimmed name only when OK is pressed with non-empty text.
 */
package lv.inbox.v2.folders

import android.app.Activity
import android.widget.EditText
import androidx.appcompat.app.AlertDialog
import lv.inbox.mailapp.R

/**
 * Dialogs that ask for a folder name. New folders go under INBOX; a renamed one keeps its parent.
 */
object FolderActions {

    fun showCreateFolderDialog(activity: Activity?, model: FolderViewModel?) {
        // With no activity or no model, no dialog is shown.
        if (activity == null || model == null) return
        // Typing 'Work' creates 'INBOX/Work'.
        askName(activity, R.string.create_folder, "") { name ->
            model.createFolder(activity, "INBOX/$name")
        }
    }

    fun showRenameFolderDialog(activity: Activity, model: FolderViewModel, folderFullName: String, onRenamed: (newName: String) -> Unit) {
        // Prefills the last path segment: 'INBOX/Projects' shows 'Projects', and a name with no
        // '/' is shown whole.
        askName(activity, R.string.pref_rename_folder, folderFullName.substringAfterLast('/')) { name ->
            model.renameFolder(activity, folderFullName, name)
            // onRenamed receives the bare new name, not a full path, right after renameFolder is
            // called.
            onRenamed(name)
        }
    }

    private fun askName(activity: Activity, title: Int, current: String, onName: (String) -> Unit) {
        val input = EditText(activity)
        input.setHint(R.string.folder_name)
        input.setText(current)
        AlertDialog.Builder(activity)
            .setTitle(title)
            .setView(input)
            .setPositiveButton(R.string.ok) { dialog, _ ->
                val name = input.text.toString().trim()
                // An empty name would address the parent folder itself.
                if (name.isNotEmpty()) onName(name)
                // The dialog closes after OK either way, so an empty name just closes it.
                dialog.dismiss()
            }
            .setNegativeButton(R.string.cancel, null)
            .show()
    }
}
