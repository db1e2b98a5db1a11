package lv.inbox.v2.folders

/**
 * Row read by AllRecentsMapper: recent count of one folder.
 */
data class AccountRecentEntityValue(val folder: String, val recent: Long)
