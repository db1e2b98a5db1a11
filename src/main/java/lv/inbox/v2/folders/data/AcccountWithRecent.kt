/*
 * Holds one account's summed recent count from FolderDao.allRecent.
 */
package lv.inbox.v2.folders.data

data class AcccountWithRecent(
    val account: String,
    val num_recent: Long
)
