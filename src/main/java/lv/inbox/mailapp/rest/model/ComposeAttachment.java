/*
 * Common interface for both attachment kinds, so one list can hold them. isLocal and isRef tell
 * which methods carry data, since a reference has no URI or stream.
 */
package lv.inbox.mailapp.rest.model;

import android.content.Context;
import android.net.Uri;

import java.io.InputStream;

/**
 * An attachment of a message being written: a local file to upload, or a reference to an
 * attachment of a server message (forward, draft) that the server copies itself.
 */
public interface ComposeAttachment {
    boolean isLocal();

    boolean isRef();

    /**
     * Null for references.
     */
    Uri getUri();

    void setUri(Uri uri);

    /**
     * Folder and uid of the message a reference points into; null and -1 for local files.
     */
    String getFolder();

    int getId();

    long getMsguid();

    String getName();

    String getDisplayName();

    String getMime();

    long getSize();

    /**
     * Size once encoded into the message.
     */
    long mimeSize();

    /**
     * Null for references, which have no bytes on the device.
     */
    InputStream in();

    /**
     * Reopens what in() reads after the object was restored.
     */
    void update(Context c);
}
