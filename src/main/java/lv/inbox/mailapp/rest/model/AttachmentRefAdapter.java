/*
 * Presents a server attachment as a reference-type ComposeAttachment. Its identity comes from the
 * wrapped Attachment plus the source folder and message uid. Every local-file method returns null
 * or does nothing, because there are no bytes on the device to read.
 */
package lv.inbox.mailapp.rest.model;

import android.content.Context;
import android.net.Uri;

import java.io.InputStream;
import java.io.Serializable;

/**
 * An attachment of a server message carried into a forward or a continued draft. Nothing is
 * uploaded: the send names it by id and the server copies it from the source message.
 */
public class AttachmentRefAdapter implements ComposeAttachment, Serializable {
    private final Attachment attachment;
    private final String folder;
    private final long msguid;

    public AttachmentRefAdapter(Attachment attachment, String folder, long msguid) {
        this.attachment = attachment;
        this.folder = folder;
        this.msguid = msguid;
    }

    @Override
    public boolean isLocal() {
        return false;
    }

    @Override
    public boolean isRef() {
        return true;
    }

    /**
     * Callers must check isRef before relying on getUri or in(), which return null here.
     */
    @Override
    public Uri getUri() {
        return null;
    }

    @Override
    public void setUri(Uri uri) {
    }

    @Override
    public String getFolder() {
        return folder;
    }

    @Override
    public int getId() {
        return attachment.id;
    }

    @Override
    public long getMsguid() {
        return msguid;
    }

    @Override
    public String getName() {
        return attachment.name;
    }

    @Override
    public String getDisplayName() {
        return attachment.name;
    }

    @Override
    public String getMime() {
        return attachment.mime;
    }

    @Override
    public long getSize() {
        return attachment.size();
    }

    /**
     * Example: 1000 bytes gives 1000 + 370 = 1370; the cast truncates, so 10 bytes gives 13.
     */
    @Override
    public long mimeSize() {
        // Base64 grows the data by about a third, as IsFileComposeAttachmentAdapter reckons.
        return getSize() + (long) (getSize() * 0.37);
    }

    @Override
    public InputStream in() {
        return null;
    }

    /**
     * Nothing is held open, so restoring the object needs no reopening.
     */
    @Override
    public void update(Context c) {
    }
}
