/*
 * Exposes one mail account's folder list to the UI and runs folder operations for it. The init
 * block injects dependencies from the application component before the folder and recent-count
 * LiveData are built, so declaration order matters. Server-side folder edits run in viewModelScope
 * and go through authenticatedCall, which fetches an account token, builds a REST service and
 * toggles isLoading around the call. When that call returns a non-null result, authenticatedCall
 * also asks for a forced folder list sync. Cache clearing, resync and mark-as-read work against
 * local data sources and then hand off to the sync adapter or sync requester.
 */
package lv.inbox.v2.folders

import android.accounts.Account
import android.accounts.AccountManager
import android.app.Activity
import android.app.Application
import android.content.Context
import android.os.Bundle

import androidx.arch.core.util.Function
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Transformations
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.map
import androidx.lifecycle.viewModelScope

import javax.inject.Inject

import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Job
import kotlinx.coroutines.async
import kotlinx.coroutines.launch

import lv.inbox.mailapp.MailAppApplication
import lv.inbox.mailapp.coroutines.getAuthToken
import lv.inbox.mailapp.dal.contact.ContactHelper
import lv.inbox.mailapp.dal.outbox.OutboxDataSource
import lv.inbox.mailapp.sync.MailSyncAdapter
import lv.inbox.mailapp.sync.MailSyncRequester
import lv.inbox.mailapp.util.AppConf
import lv.inbox.mailapp.util.SimpleCache
import lv.inbox.v2.compat.CoroutineContactDataSource
import lv.inbox.v2.compat.CoroutineEnvelopeDataSource
import lv.inbox.v2.compat.CoroutineOpLogDataSource
import lv.inbox.v2.folders.data.Folder
import lv.inbox.v2.folders.data.FolderRepository
import lv.inbox.v2.folders.data.FolderSync
import lv.inbox.v2.rest.MapiService
import lv.inbox.v2.rest.NotificationService
import lv.inbox.v2.rest.ServiceBuilder
import lv.inbox.v2.rest.UserAuthentication

import retrofit2.Response

import timber.log.Timber

class FolderViewModel(application: Application, val account: Account): AndroidViewModel(application) {
	/**
	 * Injected fields are set by the inject call in init, so property initializers declared above
	 * init must not read them, while those declared below it may.
	 */
	@Inject
	lateinit var am: AccountManager
	@Inject
	lateinit var rxenvelopeFactory: CoroutineEnvelopeDataSource.Factory
	@Inject
	lateinit var oplogFactory: CoroutineOpLogDataSource.Factory
	@Inject
	lateinit var folderSync: FolderSync
	@Inject
	lateinit var foldersRepository: FolderRepository
	@Inject
	lateinit var serviceBuilderFactory: ServiceBuilder.Factory
	@Inject
	lateinit var syncRequester: MailSyncRequester
	@Inject
	lateinit var outboxDs: OutboxDataSource


	/**
	 * Application context, used for sync requests and AppConf lookups that need no Activity.
	 */
	private val context = application.applicationContext;
	internal val log = Timber.tag("FolderViewModel")

	/**
	 * Handles failures of coroutines started with launch; for the async builders below, failures
	 * stay in the returned Deferred and are rethrown by await.
	 */
	val exceptionHandler = CoroutineExceptionHandler { coroutineContext, throwable ->
		Timber.e( throwable)
	}

	val folders: LiveData<List<Folder>>
	val nonVasteFolders: LiveData<List<Folder>>

	/**
	 * Runs before allRecents, hasRecent and isLoading are initialized, so foldersRepository is
	 * already injected when those initializers read it.
	 */
	init {
		MailAppApplication.getComponent(application).inject(this);
		folders = foldersRepository.dao.getFolders(account.name);
		// Recomputed on every emission of folders, leaving out waste folders.
		nonVasteFolders = folders.map{folders: List<Folder> ->  this.nonVasteFolders(folders)}

	}

	/**
	 * Creation contract that takes the account the model is bound to.
	 */
	interface JFactory {
		fun create(account: Account): FolderViewModel
	}

	fun requestFolderSync(force: Boolean = false) {
		syncRequester.requestFolderListSync(account, "eu.inbox.provider", force, context)
	}

	/**
	 * Builds the contact and SimpleCache stores for this account and clears them in
	 * viewModelScope; callers can await the Deferred to order later work after the clear.
	 */
	fun clearCacheAsync(context: Context): Deferred<Unit> {
		val contactprovider = ContactHelper.getContactprovider(context, account)
		val imapcache = CoroutineContactDataSource(contactprovider)
		val simplecache = SimpleCache(context, FolderListFragment.TAG, account.name)
		var job = viewModelScope.async { clearCacheBody(imapcache, simplecache) };
		return job
	}

	/**
	 * Suspends until the cache clear finishes, so the sync request for folderName is issued only
	 * after clearing completes.
	 */
	suspend fun folderResync(context: Context, folderName: String) {
		clearCacheAsync(context).await();
		log.d(FolderListFragment.TAG, "fullResync:requestSync");
		val extras = Bundle()
		extras.putString("FOLDER_KEY", folderName)
		extras.putInt("SYNC_KEY", 512)
		MailSyncAdapter.requestSync(account, "eu.inbox.provider", extras, context)
	}

	val isLoading = MutableLiveData<Boolean>(false);


	/**
	 * Java-friendly lookup: the repository result, possibly null, is passed to f inside the
	 * coroutine, and the Deferred yields f's return value.
	 */
	fun javaFolderByName(folderFullName: String, f: (Folder?)->Void?): Deferred<Void?> {
		return viewModelScope.async(exceptionHandler) {
			val folder: Folder? = foldersRepository.folderByName(account.name, folderFullName)
			f(folder)
		}
	}

	fun purgeFolder(activity: Activity, folderFullName: String): Deferred<Any?> {
		var job = viewModelScope.async(exceptionHandler) { purgeFolderBody(folderFullName, activity) }
		return job
	}

	fun purgeOutbox() {
		viewModelScope.launch {
			purgeOutboxBody()
		}
	}

	/**
	 * Passes this model itself to deleteFolderCall; the Deferred carries its Response or null.
	 */
	fun deleteFolder(activity: Activity, folderFullName: String): Deferred<Response<Unit>?> {
		var job = viewModelScope.async(exceptionHandler) { deleteFolderCall(this@FolderViewModel, activity, folderFullName) }
		return job;
	}

	/**
	 * Returns a Job, so callers can join or cancel the creation but receive no result.
	 */
	fun createFolder(activity: Activity, folderFullName: String): Job {
		return viewModelScope.launch(exceptionHandler) {
			createFolderCall(this@FolderViewModel, activity, folderFullName)
		}
	}

	fun renameFolder(activity: Activity, folderName: String, toFolder: String) {
		viewModelScope.launch(exceptionHandler) {
			renameFolderBody(activity, folderName, toFolder)
		}
	}

	/**
	 * The data sources use this model's account, while the sync-to-server request targets the it
	 * argument. Within one coroutine, unread message ids in fullname are collected, flagged
	 * through the op log, and only then is the push requested.
	 */
	fun markAllAsRead(it: Account, fullname: String) {
		val sdb = rxenvelopeFactory.create(account.name);
		val oplogds = oplogFactory.create(account);
		val datasource = sdb;
		viewModelScope.launch(exceptionHandler) {
			val rv = datasource.getAllUnreadMaguidsInFolder(fullname);
			oplogds.flagMessage(rv, 2, true);
			syncRequester.requestSyncToServer(it, "eu.inbox.provider", fullname, context);
		}
	}


	/**
	 * Keeps input order, and an empty list yields an empty list. For example, if isWasteFolder is
	 * true only for the second of two folders, only the first is returned.
	 */
	fun nonVasteFolders(folders: List<Folder>): List<Folder> {
		var rv = ArrayList<Folder>()
		for (f in folders) {
			if (!lv.inbox.mailapp.rest.model.Folder.isWasteFolder(f.fullname))
				rv.add(f);
		}
		return rv;
	}

	/**
	 * Recent counts for the four listed folders, turned into a map by FolderRecentsMapper.
	 */
	val allRecents: LiveData<Map<String, Long>> = Transformations.map(foldersRepository.dao.allRecent(
				"INBOX/draft",
				"INBOX/spam",
				"INBOX/trash",
				"INBOX/sent"
		), FolderRecentsMapper())

	/**
	 * Looks up this account's name in that map, with a missing key counting as 0, so an empty map
	 * gives false and a value of 3 gives true.
	 */
	val hasRecent: LiveData<Boolean> =
		Transformations.map(allRecents) { m: Map<String, Long> -> (m.get(account.name) ?: 0) > 0L }

	/**
	 * Ignores modelClass and always builds a FolderViewModel from the stored application and
	 * account.
	 */
	class Factory(private val application: Application, private val account: Account): ViewModelProvider.Factory {
        override fun <T : ViewModel?> create(modelClass: Class<T>): T {
            return FolderViewModel(application, account) as T
        }
	}

	/**
	 * isLoading is written with setValue, so this must run on the main thread, as viewModelScope's
	 * default dispatcher does. Without a token, f is skipped and null is returned. The finally
	 * block resets isLoading even when authentication or f throws.
	 */
	@Suppress("SpellCheckingInspection")
	suspend fun <S, A> authenticatedCall(activity: Activity, serviceClass: Class<S>, endpoint: String, f: suspend (service: S, auth: UserAuthentication) -> A): A? {
		isLoading.value = true;
		try {
		val ua = authenticate(activity)
		val service = serviceBuilderFactory.create(endpoint, ua).build(serviceClass);
		val rv = if (ua != null) { f(service, ua) } else null;
		if (rv != null) {
			syncRequester.requestFolderListSync(account, "eu.inbox.provider", true, context)
		}
		return rv;
		} finally {
			isLoading.value = false;
		}
	}

	/**
	 * Shortcut for authenticatedCall against MapiService at the configured MAPI endpoint.
	 */
	@Suppress("SpellCheckingInspection")
	suspend fun <A> mapiCall(activity: Activity, f: suspend (service: MapiService, auth: UserAuthentication) -> A): A? {
		return authenticatedCall(activity, MapiService::class.java, AppConf.get(context).getMapiEndpoint(), f)
	}

	/**
	 * Any non-String result of getAuthToken, null included, maps to null, which makes
	 * authenticatedCall skip its call.
	 */
	@Suppress("SpellCheckingInspection")
	suspend fun authenticate(activity: Activity): UserAuthentication? {
		val extras = Bundle.EMPTY;
		val token = am.getAuthToken(activity, account, "eu.inbox.account", extras);
		if (token is String) {
			return UserAuthentication(account, token)
		} else return null;
	}

	/**
	 * Delegates to the five-argument enableNotificationsFor overload with the built service and
	 * credentials, and does not use its return value.
	 */
	suspend fun enableNotificationsFor(activity: Activity, folderName: String, enabled: Boolean) {
		log.d("enableNotificationsFor ${folderName} ${enabled}");
		authenticatedCall(activity, NotificationService::class.java, AppConf.get(context).getMapiEndpoint(),
				{ svc, ua -> enableNotificationsFor(enabled, activity, folderName, svc, ua) });
	}

	/**
	 * The forced folder sync is requested after the call completes, whether or not a token was
	 * obtained; if the call throws, the request is skipped and the exception goes to
	 * exceptionHandler.
	 */
	fun enableNotificationsForRun(activity: Activity, folderName: String, enabled: Boolean) {
		viewModelScope.launch(exceptionHandler) {
			enableNotificationsFor(activity, folderName, enabled)
			requestFolderSync(true);
		}
	}
}

/**
 * Builds a folder-to-recent map in which a later entry for the same folder overwrites an earlier
 * one; a null element throws NullPointerException at entry!!.
 */
private class AllRecentsMapper : Function<List<AccountRecentEntityValue?>, Map<String, Long>> {
	override fun apply(input: List<AccountRecentEntityValue?>): Map<String, Long> {
		val rv: MutableMap<String, Long> = HashMap()
		for (entry in input) {
			rv[entry!!.folder] = entry.recent
		}
		return rv
	}
}
