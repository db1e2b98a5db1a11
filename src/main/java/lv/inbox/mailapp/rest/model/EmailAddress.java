/*
 * Immutable name-and-address pair with three renderings. toMailAddress gives the quoted form,
 * toMailPrintableAddress gives the display form with the address, and toString gives the name
 * alone when there is one. A name made only of whitespace counts as no name in all three.
 */
package lv.inbox.mailapp.rest.model;

import java.io.Serializable;

import javax.mail.inbox.Address;
import javax.mail.inbox.InternetAddress;

/**
 * A sender or recipient of an envelope, as the server sends it; personal may be null.
 */
public class EmailAddress implements Serializable {
    private final String personal;
    private final String address;

    public EmailAddress(String personal, String address) {
        this.personal = personal;
        this.address = address;
    }

    /**
     * The first address of an address list, or null when none parses.
     */
    public static EmailAddress from(String addresses) {
        // Only the first parsed address is kept; the rest of the list is dropped.
        Address[] parsed = InternetAddress.parse(addresses);
        if (parsed.length == 0) return null;
        return new EmailAddress(parsed[0].getPersonal(), parsed[0].getAddress());
    }

    public String getPersonal() {
        return personal;
    }

    public String getAddress() {
        return address;
    }

    /**
     * RFC 822 form with the name always quoted, so lists of these joined by ',' parse back.
     */
    public String toMailAddress() {
        if (!hasPersonal()) return address;
        // Backslashes are doubled before quotes are escaped; otherwise the escaping backslashes
        // would be doubled again. Ann "A" becomes "Ann \"A\"" <address>.
        return "\"" + personal.replace("\\", "\\\\").replace("\"", "\\\"") + "\" <" + address + ">";
    }

    /**
     * The form shown to people: Name <a@b>, or the bare address.
     */
    public String toMailPrintableAddress() {
        if (!hasPersonal()) return address;
        return personal + " <" + address + ">";
    }

    private boolean hasPersonal() {
        return personal != null && !personal.trim().isEmpty();
    }

    @Override
    public String toString() {
        return hasPersonal() ? personal : address;
    }
}
