/*
 * Checks the app's Room database through its folder DAO and ImportedContactRepository. onIo runs
 * each database call on the IO dispatcher and blocks for its result. valueOf reads a LiveData
 * query by observing it and idling the main looper until a value arrives. The first test uses the
 * shared getDatabase instance, so it filters its counts to its own accounts. The second builds a
 * private in-memory database and closes it.
 */
package lv.inbox.v2

import android.app.Application
import android.content.Context
import android.os.Looper
import androidx.lifecycle.LiveData
import androidx.lifecycle.Observer
import androidx.room.Room
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import lv.inbox.v2.folders.data.AcccountWithRecent
import lv.inbox.v2.folders.data.Folder
import lv.inbox.v2.sync.contacts.data.ImportedContactRepository
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class MailAppDatabaseTest {
    private val context: Context = RuntimeEnvironment.getApplication()

    // Room refuses the main thread, which is the test's thread here.
    private fun <T> onIo(block: suspend () -> T): T = runBlocking(Dispatchers.IO) { block() }

    /**
     * Waits up to 5 s for the first non-null value, then stops observing; when none came, value!!
     * throws.
     */
    private fun <T> valueOf(live: LiveData<T>): T {
        var value: T? = null
        val observer = Observer<T> { value = it }
        live.observeForever(observer)
        val deadline = System.currentTimeMillis() + 5000
        while (value == null && System.currentTimeMillis() < deadline) {
            // Idling the main looper lets the query's result reach the observer.
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
        live.removeObserver(observer)
        return value!!
    }

    /**
     * The name is the part after the last slash, or the whole name when there is none: INBOX/news
     * gives news and INBOX gives INBOX.
     */
    private fun folder(account: String, fullname: String, recent: Long) = Folder(
        account = account, name = fullname.substringAfterLast('/'), fullname = fullname,
        unread = 1, recent = recent, highestmodseq = 7, uidvalidity = 9, pushEnabled = true
    )

    @Test
    fun foldersAndRecentCountsComeBackPerAccount() {
        val dao = MailAppDatabase.getDatabase(context).folderDao()
        onIo {
            dao.addAll(listOf(folder("a", "INBOX", 2), folder("a", "INBOX/news", 3),
                folder("a", "INBOX/spam", 50), folder("b", "INBOX", 4)))
            // Changes news's unread count from 1 to 5.
            dao.updateUnreadFor("a", "INBOX/news", 5)
        }

        // Only account a's three folders come back, in the order the DAO returns them.
        assertEquals(listOf("INBOX", "INBOX/news", "INBOX/spam"), valueOf(dao.getFolders("a")).map { it.fullname })
        assertEquals(5L, onIo { dao.getFolderByName("a", "INBOX/news") }!!.unread)
        // The four names passed are left out of each account's recent sum. Account a gives 2 + 3 =
        // 5 because spam's 50 is excluded, and b gives 4.
        assertEquals(listOf(AcccountWithRecent("a", 5), AcccountWithRecent("b", 4)),
            valueOf(dao.allRecent("INBOX/draft", "INBOX/spam", "INBOX/trash", "INBOX/sent"))
                // the database outlives each test's app here: leave out other tests' accounts
                .filter { it.account in setOf("a", "b") }.sortedBy { it.account })
    }

    @Test
    fun dirtyImportedContactsAreFoundAndCleared() {
        // In memory: getDatabase keeps one instance for the whole run, built by the test above.
        val db = Room.inMemoryDatabaseBuilder(context, MailAppDatabase::class.java).build()
        val contacts = ImportedContactRepository(db.importedContactDao())
        onIo {
            // Three dirty entries, then only a's 5 is cleared.
            contacts.addDirty("a", 5)
            contacts.addDirty("a", 6)
            contacts.addDirty("b", 7)
            contacts.unDirty("a", 5)
        }

        // Only a's remaining 6 comes back: b's 7 belongs to another account and 5 was cleared.
        assertEquals(listOf(6L), onIo { contacts.findDirty("a") })
        db.close()
    }
}
