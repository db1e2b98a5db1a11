/*
 * Shows an account's folders in a one-column list and reports taps to the hosting activity.
 * onCreate fills in the account argument and the injected Application, which the lazy view model
 * needs. onCreateView then builds the adapter, feeds it the model's folder LiveData and wires up
 * clicks. A click stores the folder's full name, which the adapter reads back through
 * selectedFolder(), and passes the folder to the host's OnFolderSelectedListener.
 */
package lv.inbox.v2.folders.settings

import android.accounts.Account
import android.app.Application
import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import androidx.recyclerview.widget.DefaultItemAnimator
import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.StaggeredGridLayoutManager

import com.hannesdorfmann.fragmentargs.annotation.Arg
import com.hannesdorfmann.fragmentargs.annotation.FragmentWithArgs

import javax.inject.Inject

import eu.inbox.mailapp.R
import lv.inbox.mailapp.MailAppApplication
import lv.inbox.mailapp.rest.model.Folder
import lv.inbox.v2.folders.FolderListFragment
import lv.inbox.v2.folders.FolderRecyclerViewAdapter
import lv.inbox.v2.folders.FolderRecyclerViewAdapter.Companion.PushDisabledVisibility.Visible
import lv.inbox.v2.folders.FolderViewModel

import timber.log.Timber

@FragmentWithArgs
class FolderSettingsListFragment : Fragment(), FolderRecyclerViewAdapter.SelectedFolderProvider {

    /**
     * The adapter calls this to find the last tapped folder; it is null until the first click.
     */
    override fun selectedFolder() = selectedFolder

    /**
     * Filled from the fragment's arguments by injectArguments in onCreate.
     */
    @Arg var account: Account? = null

    @Inject lateinit var application: Application

    private val log = Timber.tag(FolderListFragment.TAG)

    private var selectedFolder: String? = null
    private var listener: OnFolderSelectedListener? = null
    private var adapter: FolderRecyclerViewAdapter? = null

    /**
     * The factory uses the injected application, so this must first be read after onCreate has
     * run.
     */
    val model by lazy {
        val account = account
        if (account != null) {
            ViewModelProviders.of(this, FolderViewModel.Factory(application, account))
                .get(FolderViewModel::class.java)
        } else {
            null
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Arguments and injection both have to be in place before onCreateView touches model.
        FolderSettingsListFragmentBuilder.injectArguments(this)
        MailAppApplication.getComponent(context).inject(this)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View
        = inflater.inflate(R.layout.fragment_folder_settings_list, container, false).apply {
            // The adapter is null when no activity is attached. The RecyclerView then gets no
            // adapter and the observer does nothing.
            adapter = activity?.let {
                FolderRecyclerViewAdapter(Visible, false, R.layout.folder_list_item, it, this@FolderSettingsListFragment, layoutInflater)
            }

            // Observation is bound to the fragment's lifecycle, and each emitted folder list goes
            // straight to submitList.
            model?.folders?.observe(this@FolderSettingsListFragment,
                Observer {
                    adapter?.submitList(it)
                })

            (findViewById<View>(R.id.folder_list) as RecyclerView).apply {
                adapter = this@FolderSettingsListFragment.adapter
                // A staggered grid with one span behaves as a plain vertical list.
                layoutManager = StaggeredGridLayoutManager(1, StaggeredGridLayoutManager.VERTICAL)
                itemAnimator = DefaultItemAnimator()
            }.also {
                adapter?.setOnFolderClickListener(object : FolderRecyclerViewAdapter.OnFolderClickListener {
                    override fun onItemClick(v: View, folder: Folder) {
                        log.d("Selected Folder: $folder")
                        // Clicks are ignored when the fragment has no account.
                        if (account != null) {
                            onFolderSelected(folder)
                        }
                    }
                })
            }
        }

    fun onFolderSelected(folder: Folder) {
        // Stored before the listener is told, so selectedFolder() already returns the new name
        // while the host reacts.
        selectedFolder = folder.fullname
        listener?.onFolderSelected(folder)
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // Attaching to a host that does not implement the interface throws at once, so listener is
        // non-null for as long as the fragment is attached.
        listener = if (context is OnFolderSelectedListener) {
            context
        } else {
            throw RuntimeException(context.toString() + " must implement OnFragmentInteractionListener")
        }
    }

    override fun onDetach() {
        super.onDetach()
        // Cleared on detach, so clicks arriving afterwards reach no host.
        listener = null
    }

    interface OnFolderSelectedListener {
        fun onFolderSelected(folder: Folder)
    }
}
