/*
 * Wraps the DAO so callers pass only an account name and an imported id. New rows start dirty,
 * findDirty queries for dirty true, and unDirty sets the flag back to false.
 */
package lv.inbox.v2.sync.contacts.data

class ImportedContactRepository(private val dao: ImportedContactDao) {
    fun addDirty(acccount: String, importedId: Long) {
        dao.addNew(ImportedContact(null, acccount, importedId, true))
    }

    fun findDirty(acccount: String): List<Long> = dao.findDirty(acccount, true)

    fun unDirty(acccount: String, importedId: Long) {
        dao.updateDirty(acccount, importedId, false)
    }

}
