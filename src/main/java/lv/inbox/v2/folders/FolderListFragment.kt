/*
 * Shows one mail account's folders in a pull-to-refresh list and hands folder choices to the
 * hosting activity. The account arrives as a fragment argument, and a per-account FolderViewModel
 * is built lazily from it. The fragment observes the model's folder list and loading flag to feed
 * the adapter and drive the refresh spinner. Resume and swipe both ask MailSyncRequester for a
 * forced folder-list sync. A long press opens a context menu chosen by folder kind, whose actions
 * go to FolderActions or the view model. The activity is cast to SelectedFolderProvider and
 * FolderSelectedListener.
 */
package lv.inbox.v2.folders

import android.accounts.Account
import android.accounts.AccountManager
import android.app.Activity
import android.app.Application
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.PopupMenu
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.DefaultItemAnimator
import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.StaggeredGridLayoutManager
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import com.hannesdorfmann.fragmentargs.annotation.Arg
import com.hannesdorfmann.fragmentargs.annotation.FragmentWithArgs

import javax.inject.Inject

import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.launch

import lv.inbox.mailapp.MailAppApplication
import lv.inbox.mailapp.activity.outbox.OutboxActivity
import lv.inbox.mailapp.rest.model.Folder
import lv.inbox.mailapp.sync.MailSyncRequester
import lv.inbox.mailapp.util.Prefs
import lv.inbox.mailapp.widget.FullScreenLoadingProgress
import lv.inbox.mailapp.widget.InboxFragment
import lv.inbox.v2.folders.settings.FolderSettingsActivity

import eu.inbox.mailapp.R

import timber.log.Timber

@FragmentWithArgs
class FolderListFragment : InboxFragment() {
    @Inject
    lateinit var application: Application

    @Inject
    lateinit var syncRequester: MailSyncRequester

    @Inject
    lateinit var am: AccountManager

    /**
     * Filled from the arguments bundle by injectArguments in onCreate. While it is null, the model
     * is null and the sync, settings, rename, delete and mark-read actions do nothing.
     */
    @Arg
    var account: Account? = null
    val log = Timber.tag(TAG)

    /**
     * Built on first access, so the injected application must already be set. ViewModelProviders
     * scopes the model to this fragment, and the model is null when there is no account.
     */
    private val model: FolderViewModel? by lazy {
        account?.let {
            ViewModelProviders.of(this,
                    FolderViewModel.Factory(application, it)
            ).get(FolderViewModel::class.java)
        }
    }
    private lateinit var swipeRefresh: SwipeRefreshLayout
    private lateinit var layoutManager: RecyclerView.LayoutManager
    private lateinit var cursorAdapter: FolderRecyclerViewAdapter
    private lateinit var selectedFolderProvider: FolderRecyclerViewAdapter.SelectedFolderProvider

    override fun onResume() {
        super.onResume()
        // Forces a folder-list sync every time the fragment comes back to the foreground, not only
        // on first display.
        requestFolderSync(true)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setHasOptionsMenu(true)
        retainInstance = true
        // Must run before anything reads account or model, since the lazy model captures the
        // account at its first access.
        FolderListFragmentBuilder.injectArguments(this)

        // Injection has to come before the first use of model, because its factory needs the
        // injected application.
        MailAppApplication.getComponent(context).inject(this)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        log.d(TAG, "OnCreate")

        // Throws ClassCastException if the hosting activity does not implement
        // SelectedFolderProvider.
        selectedFolderProvider = activity as FolderRecyclerViewAdapter.SelectedFolderProvider
        cursorAdapter = FolderRecyclerViewAdapter(FolderRecyclerViewAdapter.Companion.PushDisabledVisibility.Gone, true,
                R.layout.folder_list_item, activity as Activity,
                activity as FolderRecyclerViewAdapter.SelectedFolderProvider,
                getLayoutInflater(savedInstanceState))

        // This observer is bound to the view lifecycle, so it goes away with the view. The
        // isLoading observer below is bound to the fragment itself.
        model?.folders?.observe(viewLifecycleOwner, Observer {
            log.i("Folder list for ${account?.name}: $it")
            cursorAdapter.submitList(it)
            // The spinner is hidden once a list arrives, whatever the loading flag currently says.
            loading.hide()
        })
        model?.isLoading?.observe(this, Observer {
            if(it) {
                loading.show()
            } else {
                loading.hide()
            }
        })

        val view: View = inflater.inflate(R.layout.folder_list, container, false)

        // The cast requires the root of folder_list to be a SwipeRefreshLayout.
        swipeRefresh = (view as SwipeRefreshLayout).apply {
            setOnRefreshListener(object : SwipeRefreshLayout.OnRefreshListener {
                override fun onRefresh() {
                    log.d(TAG, "On Refresh")
                    requestFolderSync(true)
                }

            })

            // The !! fails at once if the layout lacks this id. The click does nothing unless both
            // a context and an account exist.
            findViewById<View>(R.id.folder_settings_item)!!.setOnClickListener {
                this@FolderListFragment.context?.let { ctx ->
                    account?.let { account ->
                        startActivity(FolderSettingsActivity.newIntent(ctx, account))
                    }
                }
            }
        }

        (swipeRefresh.findViewById<View>(R.id.listView) as RecyclerView).apply {
            adapter = cursorAdapter

            // A staggered grid with a span count of 1 lays items out as a plain vertical list.
            this@FolderListFragment.layoutManager = StaggeredGridLayoutManager(1, StaggeredGridLayoutManager.VERTICAL)
            setLayoutManager(this@FolderListFragment.layoutManager)

            itemAnimator = DefaultItemAnimator()
        }

        cursorAdapter.setOnFolderClickListener(object : FolderRecyclerViewAdapter.OnFolderClickListener {
            override fun onItemClick(v: View, folder: Folder) {
                log.d(TAG, "Selected Folder: $folder")
                showFolderByName(folder.fullname)
            }

        })

        cursorAdapter.setOnFolderLongClickListener(object : FolderRecyclerViewAdapter.OnFolderClickListener {
            override fun onItemClick(v: View, folder: Folder) {
                // If the folder being renamed or deleted is the one selected in the activity, this
                // switches to INBOX. For example, deleting "Work" while "Work" is shown opens
                // INBOX. Deleting "Old" while "Work" is shown changes nothing.
                fun gotoInboxWhenCurrentAbsent() {
                    if (selectedFolderProvider.selectedFolder() == folder.fullname) {
                        showFolderByName("INBOX")
                    }
                }

                context?.let {
                    PopupMenu(it, v).apply {
                        // INBOX is tested first, so it gets its own menu even if it is also
                        // flagged as a default folder.
                        if (folder.fullname == "INBOX") {
                            inflate(R.menu.folder_list_context_inbox)
                        } else if (folder.isDefaultFolder) {
                            inflate(R.menu.folder_list_context_default)
                        } else {
                            inflate(R.menu.folder_list_context_user)
                        }

                        setOnMenuItemClickListener { item: MenuItem ->
                            when (item.itemId) {
                                R.id.create_folder -> {
                                    FolderActions.showCreateFolderDialog(activity, model)
                                    true
                                }
                                R.id.rename_folder -> {
                                    activity?.let {
                                        model?.let { model ->
                                            FolderActions.showRenameFolderDialog(
                                                it, model, folder.fullname
                                            ) {
                                                // The INBOX fallback is passed as the dialog's
                                                // completion callback, so it runs only when
                                                // FolderActions invokes it.
                                                gotoInboxWhenCurrentAbsent()
                                            }
                                        }
                                    }
                                    true
                                }
                                R.id.delete_folder -> {
                                    activity?.let {
                                        model?.deleteFolder(it, folder.fullname)
                                        // This runs right after deleteFolder is called, without
                                        // waiting for the deletion to finish.
                                        gotoInboxWhenCurrentAbsent()
                                    }
                                    true
                                }
                                R.id.mark_all_as_read -> {
                                    log.d(TAG, "MARKING ALL AS READ")
                                    account?.let {
                                        markAllAsRead(it, folder.fullname)
                                    }
                                    true
                                }
                                R.id.resync -> {
                                    context?.let { ctx ->
                                        lifecycleScope.launch(exceptionHandler) {
                                            log.d(TAG, "fullResync:requestSync")
                                            model?.folderResync(ctx, folder.fullname)
                                        }
                                    }
                                    true
                                }
                                else -> {
                                    // Returning false leaves unknown menu items unhandled.
                                    false
                                }
                            }
                        }

                    }.show()
                }

            }

        })

        return swipeRefresh
    }

    /**
     * Logs failures from coroutines launched with it, instead of letting them crash the app.
     */
    val exceptionHandler = CoroutineExceptionHandler { _, exception ->
        log.e("Error", exception)
    }

    /**
     * Created while the fragment is being constructed, so context may still be null here. The
     * overrides only toggle the swipe spinner, and calling them before onCreateView sets
     * swipeRefresh throws an uninitialized-property error.
     */
    private val loading = object : FullScreenLoadingProgress(context) {
        override fun show() {
            swipeRefresh.isRefreshing = true
        }

        override fun hide() {
            swipeRefresh.isRefreshing = false
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            R.id.folder_list_menu_create_folder -> {
                log.d(TAG, "Creating folder")
                FolderActions.showCreateFolderDialog(activity, model)
                true
            }
            else -> {
                super.onOptionsItemSelected(item)
            }
        }
    }

    /**
     * Starts the model's mark-read and then shows an information dialog at once, without waiting
     * for the result. The account parameter shadows the field.
     */
    private fun markAllAsRead(account: Account?, folder: String) {
        activity?.let {
            account?.let { model?.markAllAsRead(it, folder) }
            AlertDialog.Builder(it)
                    .setMessage(R.string.action_will_run_in_background_and_will_take_some_time)
                    .setPositiveButton(R.string.ok) { di, dialogId ->
                        di.dismiss()
                    }.show()
        }
    }

    /**
     * Does nothing without an account. Otherwise the force flag and the content authority from
     * appConf are passed to the sync requester.
     */
    fun requestFolderSync(force: Boolean) {
        account?.let {
            syncRequester.requestFolderListSync(it,
                    appConf.getContentAuthority(), force, context)
        }
    }

    private fun showFolderByName(fullname: String) {
        // The outbox pseudo-folder opens OutboxActivity for the active user instead of going
        // through the listener. The account!! throws if no account was given.
        if (fullname == "SPECIAL/outbox") {
            val intent = Intent(activity, OutboxActivity::class.java)
            intent.putExtra(Prefs.ACTIVE_USER, account!!.name)
            startActivity(intent)
        } else {
            // A null activity makes this a no-op. An activity without the interface gets its
            // ClassCastException rethrown with a clearer message.
            try {
                (activity as FolderSelectedListener?)?.onFolderSelected(fullname, account)
            } catch (e: ClassCastException) {
                throw RuntimeException("Parent activity must implement FolderSelectedListener", e)
            }
        }
    }


    override fun onDestroyView() {
        super.onDestroyView()
    }


    /**
     * Implemented by the hosting activity to receive the full name of the tapped folder and the
     * fragment's account.
     */
    interface FolderSelectedListener {
        fun onFolderSelected(folder: String, account: Account?)
    }

    companion object {
        val TAG = "FolderListFragment"
        /**
         * Derived from the hash of the class's full name, so the value is fixed for a given class
         * name.
         */
        val FOLDER_LIST_LOADER_ID = FolderListFragment::class.java.name.hashCode()
        /**
         * Both keys are prefixed with the class's full name, which keeps them distinct from keys
         * defined elsewhere.
         */
        val SELECTED_FOLDER_HREF = FolderListFragment::class.java.name + ".SELECTED_FOLDER_HREF"
        val SELECTED_FOLDER_NAME = FolderListFragment::class.java.name + ".SELECTED_FOLDER_NAME"
    }
}
