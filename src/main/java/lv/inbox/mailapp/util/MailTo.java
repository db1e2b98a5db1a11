/*
 * Reads a mailto URI into to and cc address lists plus a subject and body, and keeps the URI's
 * text for toString. The only way to build one is parse. It cuts the encoded scheme-specific part
 * at the first '?', reads the part before it as to addresses, and then walks the '&'-separated
 * name=value fields. The getters copy the lists into new arrays, and subject and body stay null
 * when no field set them.
 */
package lv.inbox.mailapp.util;

import android.net.Uri;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.mail.inbox.Address;
import javax.mail.inbox.InternetAddress;

/**
 * A mailto: URI (RFC 6068) read into addresses, subject and body. Addresses that don't parse are
 * left out.
 */
public class MailTo {
    private final String uri;
    private final List<Address> to = new ArrayList<>();
    private final List<Address> cc = new ArrayList<>();
    private String subject;
    private String body;

    private MailTo(String uri) {
        this.uri = uri;
    }

    public static boolean isMailTo(Uri uri) {
        return uri != null && "mailto".equalsIgnoreCase(uri.getScheme());
    }

    public static MailTo parse(Uri uri) {
        MailTo mailTo = new MailTo(uri.toString());
        // Split before decoding, so an escaped '?', '&' or '=' stays part of its value.
        String part = uri.getEncodedSchemeSpecificPart();
        // A URI with no scheme-specific part is read as empty text instead of null.
        if (part == null) part = "";
        int q = part.indexOf('?');
        mailTo.to.addAll(Arrays.asList(InternetAddress.parse(Uri.decode(q < 0 ? part : part.substring(0, q)))));
        if (q >= 0) {
            for (String field : part.substring(q + 1).split("&")) {
                int eq = field.indexOf('=');
                // Skips fields with no '=' (eq is -1) and fields with an empty name (eq is 0); an
                // empty value after '=' is kept as an empty string.
                if (eq <= 0) continue;
                // Names match without regard to case, so 'Subject' and 'SUBJECT' both set the
                // subject.
                String name = Uri.decode(field.substring(0, eq)).toLowerCase();
                String value = Uri.decode(field.substring(eq + 1));
                // Repeated to and cc fields add to their lists, a repeated subject or body keeps
                // the last value, and other names such as bcc are ignored.
                switch (name) {
                    case "to":
                        mailTo.to.addAll(Arrays.asList(InternetAddress.parse(value)));
                        break;
                    case "cc":
                        mailTo.cc.addAll(Arrays.asList(InternetAddress.parse(value)));
                        break;
                    case "subject":
                        mailTo.subject = value;
                        break;
                    case "body":
                        mailTo.body = value;
                        break;
                    default:
                        break;
                }
            }
        }
        return mailTo;
    }

    public Address[] getTo() {
        return to.toArray(new Address[0]);
    }

    public Address[] getCc() {
        return cc.toArray(new Address[0]);
    }

    public String getSubject() {
        return subject;
    }

    public String getBody() {
        return body;
    }

    @Override
    public String toString() {
        return uri;
    }
}
