/*
 * Room generates the SQL for these calls on imported_contact, whose rows are matched by account
 * and importedId. updateDirty sets a row's dirty flag, and findDirty reads back the importedIds
 * that carry a given flag; an update that matches no row changes nothing.
 */
package lv.inbox.v2.sync.contacts.data

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query

@Dao
interface ImportedContactDao {
    /**
     * IGNORE keeps an existing row for the same account and imported id untouched.
     */
    @Insert(onConflict = OnConflictStrategy.IGNORE)
    fun addNew(contact: ImportedContact)

    @Query("UPDATE imported_contact SET dirty = :dirty WHERE account = :account AND importedId = :importedId")
    fun updateDirty(account: String, importedId: Long, dirty: Boolean)

    @Query("SELECT importedId from imported_contact WHERE account = :account and dirty = :dirty")
    fun findDirty(account: String, dirty: Boolean): List<Long>
}
