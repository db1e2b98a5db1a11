/*
 * Classifies folder full names and maps them to localized labels and icon attributes. Names that
 * are keys of the folders map count as default, names starting with SPECIAL as special, and the
 * rest as user folders. The folders map also holds bare and lowercased names, which the translated
 * extension matches against Folder.name.
 */
package lv.inbox.v2.folders.data

import android.content.Context

import lv.inbox.mailapp.R

object FolderOps {
    /**
     * Prefix test without a separator, so any name beginning with SPECIAL matches, not only
     * SPECIAL/outbox.
     */
    fun isSpecial(fullname: String) =
        fullname.startsWith("SPECIAL")

    /**
     * True only for a key of the folders map in one of its listed spellings, e.g. INBOX/sent and
     * inbox/sent but not Sent/Archive.
     */
    fun isDefault(fullname: String) =
        folders.containsKey(fullname)

    fun isUserFolder(fullname: String) =
        !isDefault(fullname) && !isSpecial(fullname)

    private val trashDraftSent = setOf(
        "INBOX/draft",
        "INBOX/trash",
        "INBOX/sent"
    )

    /**
     * Exact, case-sensitive match on three full names; spam and lowercased spellings are not
     * included.
     */
    fun isTrashDraftSent(fullname: String) = trashDraftSent.contains(fullname)

    fun isOutbox(folderFullName: String): Boolean {
        return folderFullName == "SPECIAL/outbox"
    }
}


const val DEFAULT_NS = "INBOX"
const val SPECIAL_NS = "SPECIAL"

const val FULL_MAILBOX_INBOX = "$DEFAULT_NS"
const val FULL_MAILBOX_DRAFT = "$DEFAULT_NS/draft"
const val FULL_MAILBOX_SENT = "$DEFAULT_NS/sent"
const val FULL_MAILBOX_SPAM = "$DEFAULT_NS/spam"
const val FULL_MAILBOX_TRASH = "$DEFAULT_NS/trash"

const val FULL_MAILBOX_OUTBOX = "$SPECIAL_NS/outbox"

const val FULL_MAILBOX_LISTS = "$DEFAULT_NS/lists"
const val FULL_MAILBOX_SOCIAL = "$DEFAULT_NS/social"

const val MAILBOX_INBOX = "INBOX"
const val MAILBOX_DRAFT = "Draft"
const val MAILBOX_SENT = "Sent"
const val MAILBOX_SPAM = "Spam"
const val MAILBOX_TRASH = "Trash"

const val MAILBOX_OUTBOX = "Outbox"

const val MAILBOX_LISTS = "Lists"
const val MAILBOX_SOCIAL = "Social"

private val foldersOrig = mapOf(
    MAILBOX_DRAFT to R.string.drafts,
    MAILBOX_DRAFT to R.string.drafts,
    MAILBOX_INBOX to R.string.inbox,
    MAILBOX_SENT to R.string.sent,
    MAILBOX_SPAM to R.string.spam,
    MAILBOX_TRASH to R.string.trash,
    MAILBOX_OUTBOX to R.string.outbox_queue,
    MAILBOX_LISTS to R.string.lists,
    MAILBOX_SOCIAL to R.string.social,
    MAILBOX_DRAFT.lowercase() to R.string.drafts,
    MAILBOX_INBOX.lowercase() to R.string.inbox,
    MAILBOX_SENT.lowercase() to R.string.sent,
    MAILBOX_SPAM.lowercase() to R.string.spam,
    MAILBOX_TRASH.lowercase() to R.string.trash,
    MAILBOX_OUTBOX.lowercase() to R.string.outbox_queue,
    MAILBOX_LISTS.lowercase() to R.string.lists,
    MAILBOX_SOCIAL.lowercase() to R.string.social,
    FULL_MAILBOX_DRAFT to R.string.drafts,
    FULL_MAILBOX_INBOX to R.string.inbox,
    FULL_MAILBOX_SENT to R.string.sent,
    FULL_MAILBOX_SPAM to R.string.spam,
    FULL_MAILBOX_TRASH to R.string.trash,
    FULL_MAILBOX_OUTBOX to R.string.outbox_queue,
    FULL_MAILBOX_LISTS to R.string.lists,
    FULL_MAILBOX_SOCIAL to R.string.social,
    FULL_MAILBOX_LISTS.lowercase() to R.string.lists,
    FULL_MAILBOX_SOCIAL.lowercase() to R.string.social,
)
/**
 * Adds a lowercased copy of each key, so lookups also succeed for all-lowercase input: INBOX/Draft
 * is absent but inbox/draft is present.
 */
val folders = foldersOrig + foldersOrig.mapKeys { it.key.lowercase() }

/**
 * withDefault applies only to getValue, so icons.getValue of a user folder name gives
 * iconUserFolder, while icons[name] still returns null.
 */
val icons = mapOf(
    FULL_MAILBOX_INBOX to R.attr.iconFolderInbox,
    FULL_MAILBOX_DRAFT to R.attr.iconFolderDraft,
    FULL_MAILBOX_SENT to R.attr.iconFolderSent,
    FULL_MAILBOX_SPAM to R.attr.iconFolderSpam,
    FULL_MAILBOX_TRASH to R.attr.iconFolderTrash,
    FULL_MAILBOX_OUTBOX to R.attr.iconFolderOutbox,
    FULL_MAILBOX_LISTS to R.attr.iconFolderLists,
    FULL_MAILBOX_SOCIAL to R.attr.iconFolderSocial,
).withDefault { R.attr.iconUserFolder }

val Folder.isSent: Boolean get() = fullname == FULL_MAILBOX_SENT
/**
 * Same test as FolderOps.isDefault, applied to this folder's fullname.
 */
val Folder.isDefault: Boolean get() = fullname in folders.keys

val Folder.isWaste: Boolean get() = fullname == FULL_MAILBOX_TRASH || fullname == FULL_MAILBOX_SPAM
val Folder.isSpecial: Boolean get() = fullname.startsWith("$SPECIAL_NS")

// Localized name for default folders, the raw name otherwise
fun Folder.translated(context: Context): String =
    folders[name.trim()]?.let { context.getString(it) } ?: name
