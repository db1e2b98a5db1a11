/*
 * Keeps one account's profile data and avatar in step with the server by pushing local avatar
 * changes first and then pulling remote data. Both sync entry points run syncToRemote before
 * syncRemoteToLocal, so a changed avatar is uploaded before the pull writes to the same avatar
 * file. Shared state lives in the AccountManager account data (avatarDirty, lastSync) and in that
 * file. performSync blocks its caller, while performSyncFromServerJava runs on the activity's
 * lifecycle scope and then calls its callback.
 */
package lv.inbox.v2.sync.userdata

import android.accounts.Account
import android.accounts.AccountManager
import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.media.ThumbnailUtils
import android.util.Base64

import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope

import java.io.ByteArrayOutputStream

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext

import lv.inbox.mailapp.rest.retrofit.UriDownloader
import lv.inbox.mailapp.util.AppConf
import lv.inbox.mailapp.util.ImageTool
import lv.inbox.v2.main.FolderDrawer
import lv.inbox.v2.rest.UserAuthentication
import lv.inbox.v2.rest.UserDataApiService

import timber.log.Timber

class UserDataSyncer(
        val context: Context,
        val account: Account,
        val am: AccountManager,
        appConf: AppConf,
        val userDataApiService: UserDataApiService,
        val downloader: UriDownloader,
) {

    val log: Timber.Tree = Timber.tag("UserDataSyncer")

    /**
     * Performs a synchronous remote - local sync. This will block until everything is synced. Call from background thread.
     */
    fun performSync() {
        // runBlocking holds the calling thread until both steps finish in order, and an exception
        // from either step reaches the caller.
        runBlocking {
            val deffered = async {
                syncToRemote()
                syncRemoteToLocal()
            }
            deffered.await()
        }
    }

    fun performSyncFromServer() {
        performSync()
    }

    fun performSyncFromServerJava(ctx: AppCompatActivity, onAfterRun: () -> Unit) {
        ctx.lifecycleScope.launch {
            try {
                // Network and file work run on the IO dispatcher. Any exception is caught and
                // logged, and onAfterRun runs in finally whether the sync succeeded or failed.
                withContext(Dispatchers.IO) {
                    val deffered = async {
                        syncToRemote()
                        syncRemoteToLocal()
                    }
                    deffered.await()

                }
            } catch (e: Exception) {
                log.e("Failed to fetch user profile", e)
            } finally {
                onAfterRun()
            }
        }
    }

    suspend fun syncRemoteToLocal() {
        val accountData = UserDataApiService.Companion.UserData.fromAccountData(account, am)
        // without local account data a sync is always done
        val haveToSync = accountData?.haveToSync() ?: true
        // Missing account data counts as needing a sync, so a fresh account always fetches.
        if (!haveToSync) {
            log.d("Not time to sync, skipping");
            return
        }
        val data = userDataApiService.read()
        log.i("Fetched userData: " +  data)
        val avatarTarget = UserDataApiService.Companion.UserData.avatarFile(context, account)
        // A failed avatar download is only logged, and the profile data below is still saved with
        // a new lastSync.
        try {
            downloader.download(data.avatarUrl, avatarTarget, true).toBlocking().subscribe()
            log.i("downloaded: ${data.avatarUrl} to $avatarTarget")
        } catch (e: Exception) {
            log.e("Failed to syncRemoteToLocal: " + e, e)
        }
        // lastSync is stamped in epoch milliseconds before the fetched data is written back to the
        // account.
        data.copy(lastSync = System.currentTimeMillis()).applyTo(account, am)
    }

    suspend fun syncToRemote() {
        val accountData = UserDataApiService.Companion.UserData.fromAccountData(account, am)
        // Null account data and a false flag both skip the upload.
        if (accountData?.avatarDirty != true) {
            log.i("User avatar not dirty, not uploading")
            return
        }
        val avatarFile = UserDataApiService.Companion.UserData.avatarFile(context, account)
        // The bitmap is decoded with a sampling option derived from the file size, then cropped
        // around its centre and scaled to 256x256.
        var bitmapOrg = BitmapFactory.decodeFile(avatarFile.toString(), FolderDrawer.imageSizeOption(avatarFile.length()))
        bitmapOrg = ThumbnailUtils.extractThumbnail(bitmapOrg, 256, 256);
        bitmapOrg = ImageTool.rotateImage(avatarFile.toString(), bitmapOrg)
        val baos = ByteArrayOutputStream()
        bitmapOrg.compress(Bitmap.CompressFormat.JPEG, 100, baos)
        val baByte: ByteArray = baos.toByteArray()
        // Base64.DEFAULT inserts line breaks into the encoded JPEG.
        val imageString: String = Base64.encodeToString(baByte, Base64.DEFAULT)

        val avatarUpload = UserDataApiService.Companion.AvatarUpload(imageString)
        // If the upload throws, the dirty flag below stays set, so the next sync retries the
        // upload. In performSync, that exception also skips the pull.
        userDataApiService.upload(avatarUpload)
        // after successful upload clear the dirty flag in the saved data
        accountData?.copy(avatarDirty = false)?.applyTo(account, am)
    }

    interface Factory {
        fun create(account: UserAuthentication): UserDataSyncer
    }

}
