/*
 * Copies server-side folder data into the local FolderRepository for an account. The blocking
 * methods convert remote folders with FolderRepository.toDBObject using the account name, run the
 * repository work in a coroutine, and hold the calling thread until it finishes. For a full folder
 * list, onFolderListUpdated first fetches this device's notification blacklist from the REST
 * NotificationService with the account's credentials. It then switches pushEnabled off for each
 * listed folder and saves the list with updateAll.
 */
package lv.inbox.v2.folders.data

import android.accounts.Account
import android.accounts.AccountManager
import android.content.Context
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.async
import kotlinx.coroutines.runBlocking
import lv.inbox.mailapp.util.AndroidUtils
import lv.inbox.mailapp.util.AppConf
import lv.inbox.v2.compat.userAuthenticationBlocking
import lv.inbox.v2.rest.NotificationService
import lv.inbox.v2.rest.ServiceBuilder
import timber.log.Timber
import lv.inbox.mailapp.rest.model.Folder as RemoteFolder

class FolderSync(val serviceBuilderFactory: ServiceBuilder.Factory,
                 val folderRepository: FolderRepository,
                 val am: AccountManager) {

    val log = Timber.tag("FolderSync")

    /**
     * Folders are converted before the coroutine starts, and the caller returns only after
     * onFolderListUpdated has finished both the network fetch and the save.
     */
    fun onFolderListUpdatedBlocking(context: Context, account: Account, folders: List<RemoteFolder>) {
        val dbFolders = folders.map { FolderRepository.toDBObject(account.name, it) }
        runBlocking {
            GlobalScope.async {
                onFolderListUpdated(context, account, dbFolders)
            }.await()
        }
    }


    fun onSingleFolderUpdatedBlocking(account: Account, folder: RemoteFolder) {
        val dbFolder = FolderRepository.toDBObject(account.name, folder)
        log.d("folder update $dbFolder")
        runBlocking {
            GlobalScope.async {
                folderRepository.update(dbFolder)
            }.await()
        }
    }

    /**
     * Blocks until the repository stores counter as the unread count for folderFullname under this
     * account's name.
     */
    fun setUnreadsFor(account: Account, folderFullname: String, counter: Int) {
        runBlocking {
            GlobalScope.async {
                folderRepository.updateUnreadFor(account.name, folderFullname, counter)
            }.await()
        }
    }

    suspend fun onFolderListUpdated(context: Context, account: Account, folders: List<Folder>) {
        val userAuthentication = am.userAuthenticationBlocking(account, "eu.inbox.account")
        val service = serviceBuilderFactory.create(AppConf.get(context).getMapiEndpoint(), userAuthentication)
                .build(NotificationService::class.java)

        // The blacklist is requested for this device, identified by AndroidUtils.getId.
        val notificationBlacklist = service.notificationBlacklist(AndroidUtils.getId(context))
        // Folders on the notification blacklist get the flag switched off before saving.
        val recentList = folders.map {
            // Any non-null entry under the folder's fullname counts as blacklisted; for example, a
            // blacklist keyed by "INBOX" turns push off for INBOX only, and other folders keep
            // their pushEnabled value.
            if (notificationBlacklist.folders[it.fullname] != null) {
                val copy = it.copy(pushEnabled = false)
                copy
            } else
                it
        }
        // The whole list is saved in one call, after every flag is set.
        folderRepository.updateAll(account.name, recentList)
    }

    fun onSyncRequested(context: Context, account: Account) {
    }

}
