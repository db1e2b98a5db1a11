package lv.inbox.v2.folders.data

import android.accounts.Account

import androidx.lifecycle.LiveData
import androidx.lifecycle.map

import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

import lv.inbox.mailapp.rest.model.Folder as EmailFolder
import lv.inbox.mailapp.rest.model.FolderState

import timber.log.Timber

class FolderRepository(val dao: FolderDao) {
    private val log = Timber.tag("lv.inbox.v2.folders.data.FolderRepository")

    /**
     * Every row for the account is deleted before inserting, so folders absent from `folders`
     * vanish. Stored state not carried in `folders`, such as pushEnabled, is lost.
     */
    fun updateAll(account: String, folders: List<Folder>) {
        log.d("updateAll $folders")
        dao.clean(account)
        dao.addAll(folders)
    }

    fun apply(account: String, folders: List<EmailFolder>) {
        val updatedFolders = folders.map { toDBObject(account, it) }
        updateAll(account, updatedFolders)
    }

    suspend fun folderByName(account: String, name: String): Folder? = dao.getFolderByName(account, name)

    /**
     * Only updates a row already stored under this fullname. An unknown folder is not inserted.
     * Reusing the stored _id targets that row. Equal copies skip the write.
     */
    suspend fun update(folder: Folder) {
        log.d("folder update $folder")
        dao.getFolderByName(folder.account, folder.fullname)?.let {
            // keep push state
            val f = folder.copy(_id = it._id, pushEnabled = it.pushEnabled)
            if (f != it) {
                log.d("folder update updating: $f != $it")
                dao.updateFolder(f)
            }
        }
    }

    fun listFor(accountName: String): LiveData<List<String>> = dao.getFolders(accountName).map {
        it.map(Folder::fullname)
    }

    suspend fun updateUnreadFor(account: String, name: String, unread: Int) {
        log.d("updateUnreadFor $name($unread)")
        dao.updateUnreadFor(account, name, unread)
    }

    fun javaUnreadCountFor(name: String, folderName: String) = dao.getUnreadCount(name, folderName)

    /**
     * Returns before the delete runs. The coroutine is not tied to any caller's lifecycle.
     */
    fun deleteAccountJava(account: Account) {
        GlobalScope.launch { dao.cleanAsync(account.name) }
    }

    companion object {
        fun toDBObject(account: String, folder: EmailFolder) =
            folder.run {
                // Stores untranslatedName, so translated() can localize it on display.
                Folder(null, account, untranslatedName,
                    fullname,
                    unread,
                    recent,
                    state.highestmodseq,
                    state.uidvalidity,
                    true
                )
            }

        fun fromDBObject(folder: Folder) = EmailFolder(folder.name, folder.fullname, folder.fullname, "",
                folder.unread,
                folder.recent,
            FolderState(folder.highestmodseq, folder.uidvalidity))
    }
}
