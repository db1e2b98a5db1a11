/*
 * Binds Folder rows from the local database into list items. Updates are diffed by account and
 * full name, so only changed rows are rebound. Each bind sets the icon, the translated name, the
 * unread count, the push-off marker and the selected state. It also wires click and long-click to
 * the listeners, which get the folder converted through FolderRepository.fromDBObject when the row
 * is tapped.
 */
package lv.inbox.v2.folders

import android.app.Activity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.annotation.LayoutRes
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView
import lv.inbox.mailapp.R
import lv.inbox.v2.folders.data.Folder
import lv.inbox.v2.folders.data.FolderRepository
import lv.inbox.v2.folders.data.icons
import lv.inbox.v2.folders.data.translated
import lv.inbox.v2.themedResource

/**
 * Folder rows for the folder list, the move-to dialog and the folder settings list. Listeners get
 * the REST folder, which the screens pass on to the older code.
 */
class FolderRecyclerViewAdapter(
    private val pushDisabledVisibility: PushDisabledVisibility,
    private val showUnread: Boolean,
    @LayoutRes private val itemLayout: Int,
    private val activity: Activity,
    private val selectedFolderProvider: SelectedFolderProvider,
    private val inflater: LayoutInflater
) : ListAdapter<Folder, FolderRecyclerViewAdapter.ViewHolder>(DIFF) {

    /**
     * Click and long-click share this interface, and v is the tapped row view.
     */
    interface OnFolderClickListener {
        fun onItemClick(v: View, folder: lv.inbox.mailapp.rest.model.Folder)
    }

    interface SelectedFolderProvider {
        fun selectedFolder(): String?
    }

    /**
     * Both listeners start null, and while the click listener is null a tap does nothing.
     */
    private var onClick: OnFolderClickListener? = null
    private var onLongClick: OnFolderClickListener? = null

    fun setOnFolderClickListener(listener: OnFolderClickListener) {
        onClick = listener
    }

    fun setOnFolderLongClickListener(listener: OnFolderClickListener) {
        onLongClick = listener
    }

    /**
     * The five views are looked up once per holder. Because of the !! checks, itemLayout must
     * contain all five ids, or creating a holder throws.
     */
    class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val item: View = view.findViewById(R.id.folder_item)!!
        val icon: ImageView = view.findViewById(R.id.folder_icon)!!
        val name: TextView = view.findViewById(R.id.folder_name)!!
        val pushDisabled: View = view.findViewById(R.id.folder_push_disabled)!!
        val unread: TextView = view.findViewById(R.id.folder_unread_count)!!
    }

    /**
     * attachToRoot is false because RecyclerView adds the row to the parent itself.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
        ViewHolder(inflater.inflate(itemLayout, parent, false))

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val folder = getItem(position)
        // icons.getValue throws NoSuchElementException when a full name has no entry in icons, so
        // every folder bound here needs one.
        holder.icon.setImageResource(activity.themedResource(icons.getValue(folder.fullname)))
        holder.name.text = folder.translated(activity)
        // Shows empty text rather than "0" when unread display is off or the count is zero. For
        // example, with showUnread true, unread 4 shows "4" and unread 0 shows nothing.
        holder.unread.text = if (showUnread && folder.unread > 0) folder.unread.toString() else ""
        holder.pushDisabled.visibility =
            if (pushDisabledVisibility == PushDisabledVisibility.Visible && !folder.pushEnabled) View.VISIBLE else View.GONE
        // The selected name is read again on every bind. After it changes, a row shows the new
        // selection only once it is rebound.
        holder.item.isSelected = folder.fullname == selectedFolderProvider.selectedFolder()
        // The listener fields are read when the row is tapped, not when it is bound, so a listener
        // set after binding still takes effect.
        holder.item.setOnClickListener { v ->
            onClick?.onItemClick(v, FolderRepository.fromDBObject(folder))
        }
        // Returns false when no long-click listener is set, which leaves the long press
        // unconsumed. With a listener set it returns true.
        holder.item.setOnLongClickListener { v ->
            onLongClick?.let {
                it.onItemClick(v, FolderRepository.fromDBObject(folder))
                true
            } ?: false
        }
    }

    companion object {
        enum class PushDisabledVisibility { Gone, Visible }

        /**
         * Rows count as the same item when both account and full name match. They are rebound only
         * when Folder equality reports that their contents differ.
         */
        private val DIFF = object : DiffUtil.ItemCallback<Folder>() {
            override fun areItemsTheSame(oldItem: Folder, newItem: Folder) =
                oldItem.account == newItem.account && oldItem.fullname == newItem.fullname

            override fun areContentsTheSame(oldItem: Folder, newItem: Folder) = oldItem == newItem
        }
    }
}
