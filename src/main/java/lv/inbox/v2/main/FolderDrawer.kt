/*
 * Builds the drawer once in the init block, with one profile per account plus an add-account entry
 * in the header and a sticky footer of three fixed entries. Click listeners route each tap to the
 * activity's callbacks. The folder list arrives later through onFolderList, which replaces the
 * list items and reselects the folder last clicked. onRecents and onProfileImagePicked change the
 * existing profile items in place and push them to the header. Folders are told apart by their
 * Folder tag, profiles by their Account tag, and the fixed entries by identifiers from 100000 up.
 */
package lv.inbox.v2.main

import android.accounts.Account
import android.accounts.AccountManager
import android.app.Activity
import android.graphics.BitmapFactory
import android.os.Bundle
import android.view.View
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.widget.RelativeLayout
import androidx.drawerlayout.widget.DrawerLayout
import com.mikepenz.materialdrawer.holder.ImageHolder
import com.mikepenz.materialdrawer.holder.StringHolder
import com.mikepenz.materialdrawer.model.PrimaryDrawerItem
import com.mikepenz.materialdrawer.model.ProfileDrawerItem
import com.mikepenz.materialdrawer.model.ProfileSettingDrawerItem
import com.mikepenz.materialdrawer.model.interfaces.IDrawerItem
import com.mikepenz.materialdrawer.model.interfaces.IProfile
import com.mikepenz.materialdrawer.util.addStickyDrawerItems
import com.mikepenz.materialdrawer.util.setItems
import com.mikepenz.materialdrawer.widget.AccountHeaderView
import com.mikepenz.materialdrawer.widget.MaterialDrawerSliderView
import java.io.File
import lv.inbox.android.avatar.LetterTileProvider
import lv.inbox.mailapp.R
import lv.inbox.mailapp.rest.model.Folder as RemoteFolder
import lv.inbox.v2.folders.data.Folder
import lv.inbox.v2.folders.data.FolderRepository
import lv.inbox.v2.folders.data.icons
import lv.inbox.v2.folders.data.translated
import lv.inbox.v2.rest.UserDataApiService
import lv.inbox.v2.themedResource
import timber.log.Timber

/**
 * Fills the navigation drawer: the accounts as profiles in the header, the current account's
 * folders, and the folder settings / settings / logout footer. Every choice is handed to the
 * callbacks the activity gives.
 */
class FolderDrawer(
    savedInstanceState: Bundle?,
    private val am: AccountManager,
    private val letterTileProvider: LetterTileProvider,
    drawerLayout: DrawerLayout,
    private val slider: MaterialDrawerSliderView,
    private val activity: Activity,
    private val account: Account,
    private var selectedFolder: String?,
    private val accounts: Array<Account>,
    private val onFolderClick: (View, RemoteFolder) -> Boolean,
    private val onFolderLongClick: (View, RemoteFolder) -> Boolean,
    private val onAddAccount: () -> Boolean,
    private val onProfileSelected: (Account) -> Boolean,
    private val onLogout: (Account) -> Boolean,
    private val onFolderSettings: (Account) -> Boolean,
    private val onPreferences: (Account) -> Boolean,
    private val onPickAvatar: (Account, IProfile) -> Boolean
) {
    private val log = Timber.tag("FolderDrawer")
    private val header = AccountHeaderView(activity)
    /**
     * Each profile gets PROFILE_ID plus its account's index, so the third account gets 1002. It
     * keeps the Account as its tag, which the header listeners and onRecents cast back.
     */
    private val profiles = accounts.mapIndexed { i, a -> profileFor(a, PROFILE_ID + i) }
    private var folders: List<Folder> = emptyList()

    init {
        header.attachToSliderView(slider)
        header.addProfiles(*profiles.toTypedArray(), ProfileSettingDrawerItem().apply {
            identifier = ADD_ACCOUNT_ID
            name = StringHolder(R.string.drawer_add_account)
            isSelectable = false
        })
        // Matches by Account equality; if no profile matches, none is made active here. The false
        // argument keeps the header listener from firing for this setup call.
        profiles.firstOrNull { it.tag == account }?.let { header.setActiveProfile(it, false) }
        // The add-account check comes first because that item has no Account tag to cast. Tapping
        // the profile already active returns false without a callback.
        header.onAccountHeaderListener = { _, profile, current ->
            when {
                profile.identifier == ADD_ACCOUNT_ID -> onAddAccount()
                current -> false
                else -> onProfileSelected(profile.tag as Account)
            }
        }
        header.onAccountHeaderProfileImageListener = { _, profile, current ->
            if (current) onPickAvatar(profile.tag as Account, profile) else false
        }
        header.withSavedInstance(savedInstanceState)

        // The list sits in the SwipeRefreshLayout of material_drawer_recycler_view.xml, while the
        // sticky footer places the list above itself through its RelativeLayout params: the list
        // takes such params, and the refresh layout, the slider's child, the rule set on them.
        val list = slider.recyclerView
        list.layoutParams = RelativeLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT)
        // These footer items place the list above themselves through the RelativeLayout params set
        // on the list just before. The next statement copies those params, rules included, onto
        // the list's parent, so it must stay after this call.
        slider.addStickyDrawerItems(
            footerItem(FOLDER_SETTINGS_ID, R.string.drawer_folder_settings),
            footerItem(SETTINGS_ID, R.string.settings),
            footerItem(LOGOUT_ID, R.string.drawer_logout)
        )
        (list.parent as View).layoutParams = RelativeLayout.LayoutParams(list.layoutParams as RelativeLayout.LayoutParams)
        slider.onDrawerItemClickListener = { view, item, _ -> onItemClick(view, item) }
        // Only folder items react to a long press; footer and other items return false. A null
        // view is replaced by the slider, so the callback always gets a View.
        slider.onDrawerItemLongClickListener = { view, item, _ ->
            folderOf(item)?.let { onFolderLongClick(view ?: slider, FolderRepository.fromDBObject(it)) } ?: false
        }
        slider.setSavedInstance(savedInstanceState)
    }

    /**
     * Recent counts by account name, shown as badges on the profiles.
     */
    fun onRecents(recents: Map<String, Long>) {
        for (profile in profiles) {
            // A missing account name counts as 0, and 0 or less clears the badge rather than
            // showing "0".
            val recent = recents[(profile.tag as Account).name] ?: 0L
            profile.badge = if (recent > 0) StringHolder(recent.toString()) else null
            header.updateProfile(profile)
        }
    }

    fun onFolderList(folders: List<Folder>) {
        this.folders = folders
        slider.setItems(*folders.mapIndexed { i, folder ->
            PrimaryDrawerItem().apply {
                // The identifier is the folder's index in this list, which is what setSelection
                // below looks up.
                identifier = i.toLong()
                tag = folder
                name = StringHolder(folder.translated(activity))
                // icons.getValue throws NoSuchElementException for a full name it has no entry
                // for, so every folder passed in needs one.
                icon = ImageHolder(activity.themedResource(icons.getValue(folder.fullname)))
                badge = if (folder.recent > 0) StringHolder(folder.recent.toString()) else null
            }
        }.toTypedArray())
        // The folder clicked last survives a new list. With folders INBOX, Sent, Trash and
        // selectedFolder "Sent", index 1 is selected without firing the click listener. If the
        // name is gone, nothing is selected here.
        val selected = folders.indexOfFirst { it.fullname == selectedFolder }
        if (selected >= 0) slider.setSelection(selected.toLong(), false)
    }

    /**
     * Keeps the picked image as the account's avatar and marks it for upload by UserDataSyncer.
     */
    fun onProfileImagePicked(path: String, account: Account?) {
        val target = account ?: this.account
        val avatar = UserDataApiService.Companion.UserData.avatarFile(activity, target)
        // true overwrites an avatar file already there.
        File(path).copyTo(avatar, true)
        am.setUserData(target, UserDataApiService.KEY_AVATAR_DIRTY, true.toString())
        log.d("avatar of ${target.name} set from $path")
        // The header shows the new file at once, through the same decode used at start-up.
        profiles.firstOrNull { it.tag == target }?.let {
            it.icon = avatarOrTile(target)
            header.updateProfile(it)
        }
    }

    /**
     * Folder items are handled first and record selectedFolder, so a later onFolderList reselects
     * that folder. Anything else is matched on the fixed footer identifiers, and unknown items
     * return false.
     */
    private fun onItemClick(view: View?, item: IDrawerItem<*>): Boolean {
        folderOf(item)?.let {
            selectedFolder = it.fullname
            return onFolderClick(view ?: slider, FolderRepository.fromDBObject(it))
        }
        return when (item.identifier) {
            FOLDER_SETTINGS_ID -> onFolderSettings(account)
            SETTINGS_ID -> onPreferences(account)
            LOGOUT_ID -> onLogout(account)
            else -> false
        }
    }

    /**
     * Null unless the item is a PrimaryDrawerItem tagged with a Folder, which is how footer items
     * fall through to the identifier check.
     */
    private fun folderOf(item: IDrawerItem<*>) = (item as? PrimaryDrawerItem)?.tag as? Folder

    private fun footerItem(id: Long, text: Int) = PrimaryDrawerItem().apply {
        identifier = id
        name = StringHolder(text)
        isSelectable = false
    }

    private fun profileFor(account: Account, id: Long) = ProfileDrawerItem().apply {
        identifier = id
        tag = account
        name = StringHolder(account.name)
        icon = avatarOrTile(account)
    }

    private fun avatarOrTile(account: Account): ImageHolder {
        val avatar = UserDataApiService.Companion.UserData.avatarFile(activity, account)
        val bitmap = if (avatar.exists())
            BitmapFactory.decodeFile(avatar.path, imageSizeOption(avatar.length())) else null
        // decodeFile returns null for a file it cannot decode, and a missing file is never
        // decoded. Both cases end in the letter tile built from the account name.
        return if (bitmap != null) ImageHolder(bitmap)
        else ImageHolder(letterTileProvider.getLetterTile(account.name, account.name))
    }

    companion object {
        private const val PROFILE_ID = 1000L
        private const val ADD_ACCOUNT_ID = 100000L
        private const val FOLDER_SETTINGS_ID = 100001L
        private const val SETTINGS_ID = 100002L
        private const val LOGOUT_ID = 100003L

        /** Avatar files larger than this are decoded at a lower resolution. */
        private const val MAX_AVATAR_BYTES = 256 * 1024L

        /**
         * Halves the decoded size until the file's bytes per decoded pixel area fit the limit,
         * which keeps large camera pictures from filling the memory.
         */
        fun imageSizeOption(fileLength: Long): BitmapFactory.Options {
            var sample = 1
            // A 1048576-byte file stops at 2, since 1048576 / 4 equals the 262144 limit and is not
            // above it. A 3000000-byte file needs 4 (3000000, then 750000, then 187500), and an
            // empty file keeps 1.
            while (fileLength / (sample.toLong() * sample) > MAX_AVATAR_BYTES) sample *= 2
            return BitmapFactory.Options().apply { inSampleSize = sample }
        }
    }
}
