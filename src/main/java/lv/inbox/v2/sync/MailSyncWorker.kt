/*
 * Runs a mail sync through WorkManager rather than the platform sync framework. requestSync packs
 * the account and the sync bundle into the work input as marshalled parcels and enqueues a
 * one-time request. doWork unpacks them and hands them to MailSyncAdapter.onPerformSync, together
 * with a fresh SyncResult and a provider client acquired when the worker is built. The provider
 * client is released when doWork ends, whether the sync succeeded or threw.
 */
package lv.inbox.v2.sync

import android.accounts.Account
import android.content.ContentProviderClient
import android.content.Context
import android.content.SyncResult
import android.os.Bundle

import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.WorkManager
import androidx.work.Worker
import androidx.work.WorkerParameters
import androidx.work.Data

import lv.inbox.mailapp.sync.MailSyncAdapter

import timber.log.Timber

class MailSyncWorker(appContext: Context, workerParams: WorkerParameters):
    Worker(appContext, workerParams) {

    companion object {
        private val log = Timber.tag("MailSyncWorker")
        const val KEY_PARCEL = "key"
        const val KEY_ACCOUNT = "account"

        @JvmStatic
        fun requestSync(ctx: Context?, bundle: Bundle?, account: Account?) {
            // A missing argument skips the sync with a warning instead of enqueuing work that
            // could not run.
            if (ctx == null || bundle == null || account == null) {
                log.w("Skipping sync, null param provided account=$account, bundle=$bundle, ctx=$ctx")
                return
            }

            log.d("Requesting sync $account, bundle=$bundle")

            val data = Data.Builder()
                .putParcelable(KEY_ACCOUNT, account)
                .putParcelable(KEY_PARCEL, bundle)
                .build()

            val work = OneTimeWorkRequestBuilder<MailSyncWorker>()
                .setInputData(data)
                .build()
            WorkManager.getInstance(ctx).enqueue(work)
        }
    }

    /**
     * Null when no provider with this authority is available; doWork then skips the sync but still
     * reports success.
     */
    private val contentProviderClient: ContentProviderClient? =
        applicationContext.contentResolver.acquireContentProviderClient("eu.inbox.provider")

    override fun doWork(): Result {

        val bundle: Bundle? = inputData.getParcelable(KEY_PARCEL)
        val account: Account? = inputData.getParcelable(KEY_ACCOUNT)
        val syncResult = SyncResult()
        val mailSyncAdapter = MailSyncAdapter(applicationContext, true, false)

        try {
            log.d("Execing sync")
            contentProviderClient?.let {
                mailSyncAdapter.onPerformSync(account, bundle, "eu.inbox.provider", it, syncResult)
            }
        } catch (e: Exception) {
            log.e("Failed to sync $e")
            // Any exception from the adapter ends the work as failed, and WorkManager does not
            // retry it.
            return Result.failure()
        } finally {
            contentProviderClient?.release()
        }

        return Result.success()
    }

}
