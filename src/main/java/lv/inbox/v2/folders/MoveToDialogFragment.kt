/*
 * Shows a folder picker dialog for moving messages: it reads the account, the message ids and a
 * folder name to skip from its fragment arguments, loads that account's folders through
 * FolderViewModel, and hands the chosen folder plus the ids to the host activity. The host
 * activity must implement both FolderChooserDialogListener and SelectedFolderProvider, since both
 * are cast from it. Arguments and injection happen in onCreate, before onCreateDialog first
 * touches the lazy model, whose factory needs both account and application.
 */
package lv.inbox.v2.folders

import android.accounts.Account
import android.app.Activity
import android.app.Application
import android.app.Dialog
import android.os.Bundle
import android.view.View
import android.view.ViewGroup

import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.StaggeredGridLayoutManager

import com.hannesdorfmann.fragmentargs.annotation.Arg
import com.hannesdorfmann.fragmentargs.annotation.FragmentWithArgs

import eu.inbox.mailapp.R

import javax.inject.Inject

import lv.inbox.mailapp.MailAppApplication
import lv.inbox.mailapp.widget.FullScreenLoadingProgress
import lv.inbox.v2.folders.FolderRecyclerViewAdapter.OnFolderClickListener
import lv.inbox.v2.folders.FolderRecyclerViewAdapter.SelectedFolderProvider
import lv.inbox.v2.folders.data.Folder

import timber.log.Timber

@FragmentWithArgs
class MoveToDialogFragment : DialogFragment() {
    /**
     * Full-screen spinner shown when the dialog is built and hidden by each folders emission.
     */
    private lateinit var loading: FullScreenLoadingProgress
    private lateinit var mCallback: FolderChooserDialogListener

    @Arg
    lateinit var account: Account

    @Arg
    lateinit var ids: LongArray

    @Arg
    lateinit var skipFolderName: String

    @Inject
    lateinit var application: Application

    /**
     * Built on first access, which has to come after onCreate has injected the arguments and
     * application; scoped to this fragment, so it survives configuration changes.
     */
    val model: FolderViewModel by lazy {
        ViewModelProviders.of(
            this,
            FolderViewModel.Factory(application, account)
        )
            .get(FolderViewModel::class.java)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Fills the @Arg fields from the arguments bundle; account, ids and skipFolderName stay
        // uninitialized until this runs.
        MoveToDialogFragmentBuilder.injectArguments(this)
        loading = FullScreenLoadingProgress(activity)
        MailAppApplication.getComponent(context!!).inject(this)
    }

    override fun onAttach(activity: Activity) {
        super.onAttach(activity)
        // onAttach runs before onCreate, so the callback is set before any click can arrive; a
        // host without the interface fails here with a descriptive message.
        try {
            mCallback =
                activity as FolderChooserDialogListener
        } catch (e: ClassCastException) {
            throw ClassCastException("$activity must implement FolderChooserDialogListener.")
        }
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        loading.show()
        val builder =
            AlertDialog.Builder(activity!!)
        builder.setTitle(R.string.pick_folder)
        val layoutInflater =
            activity!!.layoutInflater
        val folderAdapter =
            FolderRecyclerViewAdapter(
                FolderRecyclerViewAdapter.Companion.PushDisabledVisibility.Gone,
                false,
                R.layout.folder_list_item,
                activity!!,
                activity as SelectedFolderProvider,
                layoutInflater
            )
        val view =
            layoutInflater.inflate(R.layout.folder_list_picker_dialog, null as ViewGroup?)
        val mRecyclerView =
            view.findViewById<RecyclerView>(R.id.folder_list)!!
        val layoutManager =
            StaggeredGridLayoutManager(1, 1)
        mRecyclerView.layoutManager = layoutManager
        mRecyclerView.adapter = folderAdapter
        builder.setView(view)
        model?.folders?.observe(this@MoveToDialogFragment, Observer<List<Folder>> { data ->
            Timber.d(TAG, "Loaded folders: " + data.size)
            loading.hide()
            // Each emission rebuilds the list, e.g. INBOX, INBOX/sent and SPECIAL/outbox with
            // skipFolderName INBOX leave only INBOX/sent.
            val folders: MutableList<Folder> =
                ArrayList()
            // Hide the folder the messages come from and the special folders
            data.forEach { folder ->
                if (!folder.fullname.contentEquals(skipFolderName) && !folder.fullname.startsWith("SPECIAL")) {
                    folders.add(folder)
                }
            }
            folderAdapter.submitList(folders)
        })
        val dialog = builder.create()
        // Registered after create() so the listener can dismiss this same dialog once the host has
        // received the folder and the ids.
        folderAdapter.setOnFolderClickListener(object : OnFolderClickListener {
            override fun onItemClick(
                v: View,
                folder: lv.inbox.mailapp.rest.model.Folder
            ) {
                mCallback.onFolderSelected(folder, ids)
                dialog.dismiss()
            }
        })
        return dialog
    }

    interface FolderChooserDialogListener {
        fun onFolderSelected(
            folder: lv.inbox.mailapp.rest.model.Folder,
            checkedEnvelopes: LongArray
        )
    }

    companion object {
        val TAG = "MoveToDialogFragment"
    }
}
