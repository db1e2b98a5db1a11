/*
 * Holds one sender identity's settings as read-only strings plus an int. Only isSigFirst and
 * isEmpty interpret field values; the getters pass signature and full name through as stored.
 */
package lv.inbox.mailapp.rest.model;

import java.io.Serializable;

public class Identity implements Serializable {
    private final
    String id;
    private final
    String fullname;
    private final
    String replyto_addr;
    private final
    String signature;
    private final
    String sig_dashes;
    private final
    String sig_first;
    private final
    String save_sent_mail;
    private final
    String sent_mail_folder;
    private final
    String private_key;
    private final
    String private_key_type;
    private final int sig_on_reply;
    private final String scope;

    public Identity() {
        // All references null and sig_on_reply zero, which makes isEmpty return true.
        this(null, null, null, null, null, null, null, null, null, null, 0, null);
    }

    public Identity(String id, String fullname, String replyto_addr, String signature, String sig_dashes, String sig_first, String save_sent_mail, String sent_mail_folder, String private_key, String private_key_type, int sig_on_reply, String scope) {
        this.id = id;
        this.fullname = fullname;
        this.replyto_addr = replyto_addr;
        this.signature = signature;
        this.sig_dashes = sig_dashes;
        this.sig_first = sig_first;
        this.save_sent_mail = save_sent_mail;
        this.sent_mail_folder = sent_mail_folder;
        this.private_key = private_key;
        this.private_key_type = private_key_type;
        this.sig_on_reply = sig_on_reply;
        this.scope = scope;
    }

    public boolean isSigFirst() {
        // Returns true when sig_first is missing or exactly the string "0"; any other value, such
        // as "1", gives false.
        return sig_first == null || sig_first.equals("0");
    }

    public String getSignature() {
        return signature;
    }

    public String getFullname() {
        return fullname;
    }

    public boolean isEmpty() {
        // An identity counts as empty only when both signature and full name are null; an empty
        // string in either makes it non-empty.
        return getSignature() == null && getFullname() == null;
    }

    @Override
    public String toString() {
        // Lists only signature, full name and sig_first, leaving the key and the other fields out.
        return "sig=" + getSignature() + ", fullname=" + getFullname() + ", sig_first:" + sig_first;
    }
}
