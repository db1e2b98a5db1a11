package lv.inbox.v2.folders.data

object FolderOps {
    fun isSpecial(fullname: String) =
        fullname.startsWith("SPECIAL")

    fun isDefault(fullname: String) =
        folders.containsKey(fullname)

    /**
     * A user folder is neither a key of folders nor SPECIAL-prefixed.
     */
    fun isUserFolder(fullname: String) =
        !isDefault(fullname) && !isSpecial(fullname)

    private val trashDraftSent = setOf(
        "INBOX/draft",
        "INBOX/trash",
        "INBOX/sent"
    )

    fun isTrashDraftSent(fullname: String) = trashDraftSent.contains(fullname)

    /**
     * The outbox also counts as special, since it carries the SPECIAL prefix.
     */
    fun isOutbox(folderFullName: String): Boolean {
        return folderFullName == "SPECIAL/outbox"
    }
}
