/*
 * Extends Envelope with a message body: the attachments and emls arrays, body text, HTML and
 * plain-text availability, a blocked-images flag and a text type. Every Envelope field goes to the
 * superclass constructor, which also receives a fixed false as its last argument.
 */
package lv.inbox.mailapp.rest.model;

import java.io.Serializable;

public class Message extends Envelope implements Serializable {
    private final Attachment attachments[], emls[];
    private final Boolean hasHtml, hasPlain;
    private final String messageText;
    private final boolean hasBlockedImages;
    private final String texttype;

    public Message() {
        // Empty address and attachment arrays, zero ids and size, null strings and false flags;
        // texttype is null, so isHtml throws on such a message.
        this(0, 0, new EmailAddress[0], new EmailAddress[0], new EmailAddress[0],
                new EmailAddress[0], new EmailAddress[0], new Attachment[0], new Attachment[0],
                null, null, null, null, null,
                0, new String[0], null, false, false, false, null, false, null, null);

    }

    public Message(int id, long msguid, EmailAddress from[], EmailAddress to[], EmailAddress cc[],
                   EmailAddress bcc[], EmailAddress reply_to[], Attachment attachments[],Attachment emls[],
                   String folder, String date, String subject, String messageId, String inReplyTo, int size,
                   String flags[], String references, boolean seen, Boolean hasHtml, Boolean hasPlain,
                   String messageText, boolean hasBlockedImages, String priority, String texttype) {
        super(id, msguid, from, to, cc, bcc, reply_to, folder, date, subject, messageId,
                inReplyTo, size, flags, references, seen, priority, false);
        this.attachments = attachments;
        this.emls = emls;
        this.hasHtml = hasHtml;
        this.hasPlain = hasPlain;
        this.messageText = messageText;
        this.hasBlockedImages = hasBlockedImages;
        this.texttype = texttype;
    }

    public boolean hasBlockedImages() {
        return hasBlockedImages;
    }

    public String getMessageText() {
        return messageText;
    }

    public Attachment[] getAttachments() {
        return attachments;
    }

    public boolean isHtml() {
        // Case-sensitive: only the exact string "HTML" counts; "html" gives false, and a null
        // texttype throws NullPointerException.
        return texttype.equals("HTML");
    }

    @Override
    public String toString() {
        // Example: uid 42 with subject "Hi" prints "42: Hi".
        return getMsguid() + ": " + getSubject();
    }
}
