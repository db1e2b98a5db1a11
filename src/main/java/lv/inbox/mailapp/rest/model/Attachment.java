/*
 * Holds one attachment's metadata and carries attachment arrays through fragment arguments.
 * serialize writes each attachment into a Bundle under fixed keys, and unserialize reads them back
 * into new objects. getNameFs derives a name that can be used to save the file.
 */
package lv.inbox.mailapp.rest.model;

import android.os.Bundle;
import android.os.Parcelable;

import java.io.Serializable;

/**
 * An attachment of a server message, filled by Gson. href is the download URL and still carries
 * the access token in its query.
 */
public class Attachment implements Serializable {
    /**
     * Keys shared by serialize and unserialize; both must use the same set.
     */
    private static final String KEY_ID = "id", KEY_NAME = "name", KEY_MIME = "mime", KEY_HREF = "href", KEY_SIZE = "size";

    public int id;
    public String name;
    public String mime;
    public String href;
    private long size;

    public Attachment() {
    }

    public Attachment(int id, String name, String mime, String href, long size) {
        this.id = id;
        this.name = name;
        this.mime = mime;
        this.href = href;
        this.size = size;
    }

    public long size() {
        return size;
    }

    /**
     * The name with path separators and characters file systems reject replaced by '_'.
     */
    public String getNameFs() {
        // Example: a/b:c.txt becomes a_b_c.txt. Control characters 0 to 31 are replaced too, and a
        // null name counts as empty.
        String fs = name == null ? "" : name.replaceAll("[\\\\/:*?\"<>|\\x00-\\x1f]", "_").trim();
        // Names that trim to nothing, or are . or .., would point at a directory, so they fall
        // back to attachment.
        return fs.isEmpty() || fs.equals(".") || fs.equals("..") ? "attachment" : fs;
    }

    /**
     * For fragment arguments; each attachment becomes a Bundle.
     */
    public static Parcelable[] serialize(Attachment[] attachments) {
        Parcelable[] out = new Parcelable[attachments.length];
        for (int i = 0; i < attachments.length; i++) {
            Attachment a = attachments[i];
            Bundle b = new Bundle();
            b.putInt(KEY_ID, a.id);
            b.putString(KEY_NAME, a.name);
            b.putString(KEY_MIME, a.mime);
            b.putString(KEY_HREF, a.href);
            b.putLong(KEY_SIZE, a.size);
            out[i] = b;
        }
        return out;
    }

    public static Attachment[] unserialize(Parcelable[] parcelables) {
        if (parcelables == null) return new Attachment[0];
        Attachment[] out = new Attachment[parcelables.length];
        for (int i = 0; i < parcelables.length; i++) {
            // Each element must be a Bundle written by serialize; any other Parcelable throws
            // ClassCastException, and missing keys read as 0 or null.
            Bundle b = (Bundle) parcelables[i];
            out[i] = new Attachment(b.getInt(KEY_ID), b.getString(KEY_NAME), b.getString(KEY_MIME),
                    b.getString(KEY_HREF), b.getLong(KEY_SIZE));
        }
        return out;
    }
}
