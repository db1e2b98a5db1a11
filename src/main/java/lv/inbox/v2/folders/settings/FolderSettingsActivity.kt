/*
 * Hosts the folder settings for one account, swapping a folder list and a single folder's
 * preference screen inside one container. onCreate reads the account from the launching intent and
 * shows the list. A tap on a folder reaches onFolderSelected, which pushes the preference screen
 * onto the back stack. Rename and delete callbacks set a flag, so leaving the screen then restarts
 * MainActivity in a new task instead of just going back.
 */
package lv.inbox.v2.folders.settings

import android.accounts.Account
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem

import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.ViewModelProviders

import javax.inject.Inject

import eu.inbox.mailapp.R
import lv.inbox.mailapp.MailAppApplication
import lv.inbox.mailapp.activity.main.MainActivity
import lv.inbox.mailapp.rest.model.Folder
import lv.inbox.mailapp.util.Prefs
import lv.inbox.v2.applyTheme
import lv.inbox.v2.folders.FolderActions
import lv.inbox.v2.folders.FolderViewModel

import timber.log.Timber

class FolderSettingsActivity : AppCompatActivity(), FolderSettingsListFragment.OnFolderSelectedListener,
    SelectedFolderPreferences.OnFolderChanged {

    private val log = Timber.tag("FolderSettingsActivity")

    /**
     * Null until onCreate reads the extra, and stays null if the intent carries no Account; then
     * neither fragment is ever shown.
     */
    private var account: Account? = null
    /**
     * Set by both the rename and the delete callback, and read only in onBackPressed.
     */
    private var folderHasBeenRenamed = false

    /**
     * Computed on first read and then cached, so it is built from whatever account holds at that
     * moment, and it is null when that is null.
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

    @Inject lateinit var prefs: Prefs

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Injection has to come first because prefs is lateinit. The theme must be applied before
        // setContentView so the layout inflates with it.
        MailAppApplication.getComponent(this).inject(this)
        applyTheme(prefs.theme)

        setContentView(R.layout.activity_folder_settings)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.setDefaultDisplayHomeAsUpEnabled(true)

        // getExtra gives null when the extra is missing or is not an Account.
        account = getExtra<Account>(ARG_ACCOUNT)

        showFolderList()
    }

    override fun onBackPressed() {
        // After a rename or delete, MainActivity is rebuilt rather than returned to.
        if (folderHasBeenRenamed) {
            val intent = Intent(this, MainActivity::class.java).apply {
                // CLEAR_TASK takes effect only together with NEW_TASK; as a pair they replace the
                // whole task with a new MainActivity.
                addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK)
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            }
            startActivity(intent)
        } else {
            super.onBackPressed()
        }
    }

    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        menuInflater.inflate(R.menu.folder_settings_menu, menu)
        return super.onCreateOptionsMenu(menu)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean = when (item.itemId) {
        // Up is sent through onBackPressed, so it pops the preference screen or restarts after a
        // rename, just like Back.
        android.R.id.home -> {
            onBackPressed()
            true
        }
        R.id.menu_create_folder -> {
            // model may be null here when no account was supplied; it is passed on unchanged.
            FolderActions.showCreateFolderDialog(this, model)
            true
        }
        else -> {
            log.d("Unhandled menu click")
            super.onOptionsItemSelected(item)
        }
    }

    /**
     * Replaces without adding to the back stack, so the list is the container's base screen.
     */
    fun showFolderList() {
        setTitle(R.string.select_folder)
        account?.let { user ->
            val listFragment = FolderSettingsListFragmentBuilder.newFolderSettingsListFragment(user)
            supportFragmentManager
                .beginTransaction()
                .replace(R.id.folder_settings_fragment, listFragment)
                .commit()
        }
    }

    /**
     * Added to the back stack so that Back pops this screen and shows the list again.
     */
    fun showFolderPreferences(folder: Folder) {
        account?.let { user ->
            setTitle(folder.getName(this))
            val listFragment =
                SelectedFolderPreferencesBuilder.newSelectedFolderPreferences(user, folder.fullname)
            supportFragmentManager
                .beginTransaction()
                .replace(R.id.folder_settings_fragment, listFragment)
                .addToBackStack(null)
                .commit()
        }
    }

    override fun onFolderSelected(folder: Folder) {
        showFolderPreferences(folder)
    }

    /**
     * A deletion triggers the same restart on exit as a rename.
     */
    override fun onDeleted(folder: String) {
        folderHasBeenRenamed = true
    }

    override fun onFolderRenamed(oldName: String, newName: String) {
        folderHasBeenRenamed = true
    }

    companion object {
        val ARG_ACCOUNT = "account"

        /**
         * The as? cast returns null instead of throwing when the extra is absent or has another
         * type.
         */
        inline fun <reified T> Activity.getExtra(extra: String) = intent.extras?.get(extra) as? T

        fun newIntent(context: Context, user: Account) = Intent(context, FolderSettingsActivity::class.java).apply {
            putExtra(ARG_ACCOUNT, user)
        }
    }
}
