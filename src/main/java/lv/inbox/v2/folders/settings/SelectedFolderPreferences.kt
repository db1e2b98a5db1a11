/*
 * Shows the settings screen for one mail folder of one account and wires each setting to a
 * FolderViewModel action. On creation it injects the fragment arguments, picks one of four
 * preference layouts from the folder name, and attaches handlers to whichever preferences that
 * layout contains. Every handler goes through withContext, so actions run only while an activity,
 * a model and a folder name all exist. Delete and purge ask for confirmation, run in
 * lifecycleScope and then navigate back. The notifications switch follows the model's observed
 * folder list.
 */
package lv.inbox.v2.folders.settings

import android.accounts.Account
import android.app.Activity
import android.os.Bundle
import androidx.appcompat.app.AlertDialog
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import androidx.lifecycle.lifecycleScope
import androidx.preference.Preference
import androidx.preference.PreferenceFragmentCompat
import androidx.preference.SwitchPreferenceCompat
import com.hannesdorfmann.fragmentargs.annotation.Arg
import com.hannesdorfmann.fragmentargs.annotation.FragmentWithArgs
import eu.inbox.mailapp.R
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.launch
import lv.inbox.mailapp.MailAppApplication
import lv.inbox.v2.folders.FolderActions
import lv.inbox.v2.folders.FolderViewModel
import lv.inbox.v2.folders.data.FolderOps
import timber.log.Timber

@FragmentWithArgs
@Suppress("NestedLambdaShadowedImplicitParameter")
class SelectedFolderPreferences : PreferenceFragmentCompat() {

	private val log = Timber.tag("SelectedFolderPreferences")

	@Arg
	var account: Account? = null

	@Arg
	var folderName: String? = null

	private var notificationsEnabled: SwitchPreferenceCompat? = null

	private var renameFolder: Preference? = null

	private var folderResync: Preference? = null

	private var markAllAsRead: Preference? = null

	private var deleteFolder: Preference? = null

	private var purgeAllMessages: Preference? = null

	/**
	 * Built on first access from account, so it must not be read before the arguments are
	 * injected; a null result is cached too.
	 */
	val model: FolderViewModel? by lazy {
		account
				?.let { activity?.application }
				?.let { ViewModelProviders.of(this, FolderViewModel.Factory(it, account!!)) }
				?.get(FolderViewModel::class.java)
	}

	/**
	 * Optional for the host activity; callers cast with as?, so a host without it gets no
	 * callbacks.
	 */
	interface OnFolderChanged {
		fun onFolderRenamed(oldName: String, newName: String)
		fun onDeleted(folder: String)
	}

	override fun onDestroy() {
		super.onDestroy()
		activity?.setTitle(R.string.select_folder)
	}

	override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
		// Must come first: folderName selects the layout below and account feeds model.
		SelectedFolderPreferencesBuilder.injectArguments(this)
		MailAppApplication.getComponent(context).inject(this)

		folderName
				?.apply {
					// If a name passes more than one check, the earliest branch wins. With a null
					// folderName no layout is set, so every findPreference below returns null.
					when {
						FolderOps.isTrashDraftSent(this) -> setPreferencesFromResource(R.xml.folder_preferences_trash_draft_sent, rootKey)
						FolderOps.isSpecial(this) -> setPreferencesFromResource(R.xml.folder_preferences_outbox, rootKey)
						FolderOps.isDefault(this) -> setPreferencesFromResource(R.xml.folder_preferences_default, rootKey)
						else -> setPreferencesFromResource(R.xml.folder_preferences_user, rootKey)
					}
				}

		// Layouts may omit keys, so each preference is nullable and wired with ?.
		notificationsEnabled = findPreference("notification_enabled")
		notificationsEnabled?.setOnPreferenceChangeListener { _, newValue ->
			log.d("notificationsEnabled?.setOnPreferenceChangeListener $newValue")

			withContext { activity, folderName, model ->
				(newValue as? Boolean)
						?.let { model.enableNotificationsForRun(activity, folderName, it) }
			}

			// Returning true lets the switch keep the new value; a non-Boolean value is dropped by
			// the as? cast.
			true
		}

		model?.folders?.observe(this, Observer { folders ->
			val folder = folders.find { it.fullname == folderName }
			// A folder missing from the list is shown as enabled.
			notificationsEnabled?.isChecked = folder?.pushEnabled ?: true

			log.d("Folder ${folder?.fullname} s notifications enabled ${folder?.pushEnabled ?: null}")
		})

		renameFolder = findPreference("rename_folder")
		renameFolder?.setOnPreferenceClickListener {
			withContext { activity, folderName, model ->
				val changed = activity as? OnFolderChanged

				FolderActions.showRenameFolderDialog(activity, model, folderName) { newName ->
					changed?.onFolderRenamed(folderName, newName)
				}
			}

			log.d("XXX rename_folder $folderName")
			true
		}

		folderResync = findPreference("folder_resync")
		folderResync?.setOnPreferenceClickListener {
			withContext { activity, folderName, model ->
				lifecycleScope.launch(exceptionHandler) {
					log.d("folder resync for $folderName")
					model.folderResync(activity, folderName)

					AlertDialog.Builder(activity)
							.setTitle(R.string.Resync)
							.setMessage(R.string.resync_might_take_some_time)
							.setNeutralButton(R.string.ok) { dialog, _ ->
								dialog.dismiss()
							}
							.show()
				}
			}

			true
		}

		markAllAsRead = findPreference("mark_all_as_read")
		markAllAsRead?.setOnPreferenceClickListener {
			log.d("mark all as read for $folderName")

			// Uses the fragment's account; nothing happens if it is null.
			withContext { _, folderName, model ->
				account?.let { acc ->
					model.markAllAsRead(acc, folderName)
				}
			}

			true
		}

		purgeAllMessages = findPreference("purge_all_messages")
		purgeAllMessages?.setOnPreferenceClickListener {
			log.d("purge all messages for $folderName")

			withContext { activity, folderName, model ->
				confirmAction(R.string.confirm_purge_all, activity) {
					lifecycleScope.launch(exceptionHandler) {
						log.d("Purging all messages in $folderName")
						// await() keeps the screen open until the purge finishes; if it fails, the
						// error is only logged and no back navigation happens.
						model.purgeFolder(activity, folderName).await()
						activity.onBackPressed()
					}
				}
			}

			true
		}

		deleteFolder = findPreference("delete_folder")
		deleteFolder?.setOnPreferenceClickListener {
			withContext { activity, folderName, model ->
				confirmAction(R.string.confirm_delete_folder, activity) {
					log.d("deleting folder: $folderName")

					val changed = activity as? OnFolderChanged

					lifecycleScope.launch(exceptionHandler) {
						model.deleteFolder(activity, folderName).await()
						// Listeners hear of the deletion only after it succeeds, and before
						// leaving the screen.
						changed?.onDeleted(folderName)
						activity.onBackPressed()
					}
				}
			}

			true
		}
	}

	// Runs f only when activity, model and folder name are all available
	fun withContext(f: (
			activity: Activity,
			folderName: String,
			model: FolderViewModel) -> Unit) {
		// If any of the three values is null, f is skipped silently and the click handler still
		// returns true.
		activity?.let { activity ->
			model?.let { model ->
				folderName?.let { folderName ->
					f(activity, folderName, model)
				}
			}
		}
	}

	/**
	 * andThen runs only on the positive button; the negative button just dismisses.
	 */
	fun confirmAction(confirmation: Int, activity: Activity, andThen: () -> Unit) {
		AlertDialog
				.Builder(activity)
				.setTitle(R.string.confirmation)
				.setMessage(confirmation)
				.setPositiveButton(R.string.yes) { _, _ ->
					andThen()
				}
				.setNegativeButton(R.string.no) { dialog, _ -> dialog.dismiss() }
				.show()
	}

	/**
	 * Logs uncaught failures from the coroutines launched above instead of letting them propagate.
	 */
	private val exceptionHandler = object : CoroutineExceptionHandler
	by CoroutineExceptionHandler({ _, e: Throwable -> log.e("Error", e) }) {}
}
