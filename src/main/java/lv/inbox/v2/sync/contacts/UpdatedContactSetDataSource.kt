/*
 * Tracks, per account name, which contact ids still need handling. add marks an id dirty in the
 * imported_contact table, findNewByAccount returns the ids that are still dirty, and setDone
 * clears the flag once an id is handled.
 */
package lv.inbox.v2.sync.contacts

import android.accounts.Account
import android.content.Context
import lv.inbox.v2.MailAppDatabase
import lv.inbox.v2.sync.contacts.data.ImportedContactRepository
import timber.log.Timber

class UpdatedContactSetDataSource(context: Context) {

    private val db : ImportedContactRepository =
        ImportedContactRepository(MailAppDatabase.getDatabase(context).importedContactDao())

    private val log = Timber.tag(UpdatedContactSetDataSource::class.java.name)

    /**
     * Returns this so several adds can be chained in one expression.
     */
    fun add(id: Long, account: Account) : UpdatedContactSetDataSource {
        db.addDirty(account.name, id)
        return this
    }

    fun findNewByAccount(account: Account): LongArray {
        log.d("findKeys $account")
        val ls = db.findDirty(account.name)
                .toLongArray()
        log.d("findKeys $account, found ${ls.size}")
        return ls
    }

    fun setDone(account: Account, id: Long) {
        log.d("del ${account.name}, id:$id")
        db.unDirty(account.name, id)
    }
}
