/*
 * Models one mail folder as an immutable value and holds the fixed names of the built-in folders.
 * Two static lookup tables, each built on first use, map those names to localized string resources
 * and to theme icon attributes. getName, isDefaultFolder, getIconRes and isVaste feed this
 * folder's name or full path into those tables or into the name checks. A built-in folder is known
 * by its short name, that name in lowercase, or a full path under the INBOX or SPECIAL namespace.
 */
package lv.inbox.mailapp.rest.model;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

import lv.inbox.mailapp.R;

public class Folder {

    public static class FolderUpdate {
        public final String name;

        public FolderUpdate(String name) {
            this.name = name;
        }
    }

    /**
     * All fields are final, so a Folder never changes after construction; the no-argument
     * constructor leaves every reference null.
     */
    private final String name, id, fullname, href;
    private final long unread, recent;
    private final FolderState state;

    /**
     * Short names of the built-in folders; each is a key of the translation map both as written
     * and in lowercase.
     */
    public static final String
            SPECIAL_NS = "SPECIAL",
            DEFAULT_NS = "INBOX",
            MAILBOX_INBOX = "INBOX",
            MAILBOX_DRAFT = "Draft",
            MAILBOX_SENT = "Sent",
            MAILBOX_SPAM = "Spam",
            MAILBOX_TRASH = "Trash",
            MAILBOX_OUTBOX = "Outbox",
            MAILBOX_LISTS = "Lists",
            MAILBOX_SOCIAL = "Social";
    /**
     * Full server paths of the built-in folders; all but the queue path are keys of both lookup
     * maps.
     */
    public static final String FULL_MAILBOX_INBOX = "INBOX",
            FULL_MAILBOX_DRAFT = "INBOX/draft",
            FULL_MAILBOX_SENT = "INBOX/sent",
            FULL_MAILBOX_SPAM = "INBOX/spam",
            FULL_MAILBOX_TRASH = "INBOX/trash",
            FULL_MAILBOX_OUTBOX = "SPECIAL/outbox",
            FULL_MAILBOX_QUEUE = "INBOX/queue",
            FULL_MAILBOX_LISTS = "INBOX/lists",
            FULL_MAILBOX_SOCIAL = "INBOX/social";

    /**
     * Shared outbox instance with zero unread; getOutBox builds one with a live count.
     */
    public static final Folder FOLDER_OUTBOX = Folder.getOutBox(0);

    /**
     * Returns true if the folder is the spam or the trash folder
     */
    public static boolean isWasteFolder(String fld) {
        // Exact, case-sensitive match on full paths, so "INBOX/spam" counts but "Spam" or
        // "inbox/spam" does not; a null argument throws NullPointerException.
        return fld.equals(FULL_MAILBOX_SPAM) || fld.equals(FULL_MAILBOX_TRASH);
    }

    public static Folder getOutBox(int unreadCount) {
        // Id and full name are both the SPECIAL/outbox path, href is empty and recent is zero, so
        // isSpecialFolder holds for the result.
        return new Folder(MAILBOX_OUTBOX, FULL_MAILBOX_OUTBOX,
                FULL_MAILBOX_OUTBOX, "", unreadCount, 0, new FolderState(0, 0));
    }

    /**
     * Built on the first getMap call and reused afterwards.
     */
    private static Map<String, Integer> trmap;

    private static Map<String, Integer> getMap() {
        // Filled once with three keys per built-in folder: short name, lowercase short name and
        // full path; "INBOX" is both the short and the full inbox name, so it is one entry.
        if (trmap == null) {
            trmap = new HashMap<>();
            trmap.put(MAILBOX_DRAFT, R.string.drafts);
            trmap.put(MAILBOX_INBOX, R.string.inbox);
            trmap.put(MAILBOX_SENT, R.string.sent);
            trmap.put(MAILBOX_SPAM, R.string.spam);
            trmap.put(MAILBOX_TRASH, R.string.trash);
            trmap.put(MAILBOX_OUTBOX, R.string.outbox_queue);
            trmap.put(MAILBOX_LISTS, R.string.lists);
            trmap.put(MAILBOX_SOCIAL, R.string.social);

            trmap.put(MAILBOX_DRAFT.toLowerCase(), R.string.drafts);
            trmap.put(MAILBOX_INBOX.toLowerCase(), R.string.inbox);
            trmap.put(MAILBOX_SENT.toLowerCase(), R.string.sent);
            trmap.put(MAILBOX_SPAM.toLowerCase(), R.string.spam);
            trmap.put(MAILBOX_TRASH.toLowerCase(), R.string.trash);
            trmap.put(MAILBOX_OUTBOX.toLowerCase(), R.string.outbox_queue);
            trmap.put(MAILBOX_LISTS.toLowerCase(), R.string.lists);
            trmap.put(MAILBOX_SOCIAL.toLowerCase(), R.string.social);

            trmap.put(FULL_MAILBOX_DRAFT, R.string.drafts);
            trmap.put(FULL_MAILBOX_INBOX, R.string.inbox);
            trmap.put(FULL_MAILBOX_SENT, R.string.sent);
            trmap.put(FULL_MAILBOX_SPAM, R.string.spam);
            trmap.put(FULL_MAILBOX_TRASH, R.string.trash);
            trmap.put(FULL_MAILBOX_OUTBOX, R.string.outbox_queue);
            trmap.put(FULL_MAILBOX_LISTS, R.string.lists);
            trmap.put(FULL_MAILBOX_SOCIAL, R.string.social);
        }
        return trmap;
    }

    static public String getTranslationIdByFolder(String fld, Context c) {
        // The key is trimmed, so " Sent " resolves to R.string.sent; an unknown name such as
        // "Work" is returned as given, untrimmed.
        Integer i = getMap().get(fld.trim());
        return i != null ? c.getString(i) : fld;
    }

    public Folder() {
        this(null, null, null, null, 0, 0, null);
    }

    public Folder(String name, String id, String fullname, String href, long unread, long recent, FolderState state) {
        this.name = name;
        this.id = id;
        this.fullname = fullname;
        this.href = href;
        this.unread = unread;
        this.recent = recent;
        this.state = state;
    }

    public FolderState getState() {
        return state;
    }

    public long getUnread() {
        return unread;
    }

    public long getRecent() {
        return recent;
    }

    public String getHref() {
        return href;
    }

    public String getFullname() {
        return fullname;
    }

    public String getId() {
        return id;
    }

    public String getUntranslatedName() {
        return name;
    }

    public String getName(Context c) {
        // Throws NullPointerException when the folder was built without a name.
        return getTranslationIdByFolder(name.trim(), c);
    }

    public boolean isDefaultFolder() {
        // True for any key of the translation map, so a short name, its lowercase form or a full
        // path like "INBOX/sent" all count as default.
        return getMap().get(name.trim()) != null;
    }

    public boolean isSpecialFolder() {
        // Matches the SPECIAL namespace prefix, as in the outbox path.
        return fullname.startsWith("SPECIAL");
    }

    @Override
    public boolean equals(Object o) {
        // Two folders are equal when both full path and id match; unread counts and state are
        // ignored. The argument's full path and id must be non-null.
        if (o instanceof Folder) {
            Folder f2 = (Folder) o;
            return f2.getFullname().equals(getFullname())
                    && f2.getId().equals(getId());
        }
        return false;

    }

    @Override
    public String toString() {
        // Example: an inbox with 3 unread prints "INBOX 3".
        return getFullname() + " " + getUnread();

    }

    private static Map<String, Integer> iconMap;
    private static final String TAG = Folder.class.getName();

    /**
     * Keys are full paths only, matched exactly without trimming; values are theme attribute ids
     * rather than drawable ids.
     */
    private static Map<String, Integer> geticonMap() {
        if (iconMap == null) {
            iconMap = new HashMap<>();
            iconMap.put(FULL_MAILBOX_INBOX, R.attr.iconFolderInbox);
            iconMap.put(FULL_MAILBOX_DRAFT, R.attr.iconFolderDraft);
            iconMap.put(FULL_MAILBOX_SENT, R.attr.iconFolderSent);
            iconMap.put(FULL_MAILBOX_SPAM, R.attr.iconFolderSpam);
            iconMap.put(FULL_MAILBOX_TRASH, R.attr.iconFolderTrash);
            iconMap.put(FULL_MAILBOX_OUTBOX, R.attr.iconFolderOutbox);
            iconMap.put(FULL_MAILBOX_LISTS, R.attr.iconFolderLists);
            iconMap.put(FULL_MAILBOX_SOCIAL, R.attr.iconFolderSocial);
        }
        return iconMap;
    }

    public static
    int getIconRes(String folder) {
        Integer i = geticonMap().get(folder);
        // Any path not in the map, including the queue path and user folders, gets the generic
        // user folder attribute.
        if (i == null) return R.attr.iconUserFolder;
        return i;
    }

    public
    int getIconRes() {
        return getIconRes(getFullname());
    }

    public boolean isVaste() {
        // Checks this folder's full path, not its short name, against the spam and trash paths.
        return isWasteFolder(this.getFullname());
    }

}
