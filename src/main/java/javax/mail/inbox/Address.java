/*
 * Holds a mail address with an optional display name, read from header text through the platform's
 * Rfc822Tokenizer. parse is strict and checks each entry with isWellFormed, while the one-string
 * constructor is lenient. Both pass names through decode. toEncodedString writes a non-ASCII name
 * as a single UTF-8 B encoded word, which decode reads back. toUnicodeString gives the readable
 * form, which toString also returns.
 */
package javax.mail.inbox;

import android.text.util.Rfc822Token;
import android.text.util.Rfc822Tokenizer;
import android.util.Base64;

import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A mail address with an optional personal name. The two plain fields are what Gson writes and
 * reads back (outbox recipients are stored as JSON).
 */
public class Address implements Serializable {
    /**
     * Matches one encoded word. Group 1 is the charset, group 2 the B or Q encoding and group 3
     * the text, so =?UTF-8?Q?a_b?= gives UTF-8, Q and a_b.
     */
    private static final Pattern ENCODED_WORD = Pattern.compile("=\\?([^?]+)\\?([bBqQ])\\?([^?]*)\\?=");
    /**
     * Characters that make toUnicodeString quote a name. Unlike the set in isWellFormed, this one
     * includes the dot and the @.
     */
    private static final String SPECIALS = "()<>@,;:\\\".[]";

    protected String address;
    protected String personal;

    /**
     * Takes name and address out of text like {@code Name <a@b>}; text that does not parse is kept
     * whole as the address, so parse() of it reports the error later.
     */
    public Address(String address) {
        // Null input yields no tokens and falls to the else branch, which leaves address null.
        Rfc822Token[] tokens = address == null ? new Rfc822Token[0] : Rfc822Tokenizer.tokenize(address);
        // Anything other than exactly one token with an address, such as a@b, c@d, is kept whole.
        if (tokens.length == 1 && tokens[0].getAddress() != null && !tokens[0].getAddress().isEmpty()) {
            this.address = tokens[0].getAddress();
            this.personal = decode(tokens[0].getName());
        } else {
            this.address = address == null ? null : address.trim();
        }
    }

    public Address(String address, String personal) {
        this.address = address;
        this.personal = personal;
    }

    public Address(Address other) {
        this(other.address, other.personal);
    }

    /**
     * Parses a comma separated list; blank text gives no addresses. Throws when an entry has no
     * address of the form local@domain.
     */
    public static Address[] parse(String list) throws AddressException {
        if (list == null || list.trim().isEmpty()) return new Address[0];
        Rfc822Token[] tokens = Rfc822Tokenizer.tokenize(list);
        // Ann <a@b>, c@d yields two entries: a@b named Ann, and c@d with a null name.
        Address[] out = new Address[tokens.length];
        for (int i = 0; i < tokens.length; i++) {
            String addr = tokens[i].getAddress();
            // The first bad entry aborts the whole list.
            if (!isWellFormed(addr)) {
                throw new AddressException("Invalid address: " + tokens[i].toString());
            }
            out[i] = new Address(addr, decode(tokens[i].getName()));
        }
        // Non-blank text that the tokenizer turns into no tokens is also rejected.
        if (out.length == 0) throw new AddressException("Invalid address: " + list);
        return out;
    }

    private static boolean isWellFormed(String addr) {
        if (addr == null) return false;
        int at = addr.indexOf('@');
        // Needs exactly one @ with text on both sides: a@b passes, while @b, a@ and a@b@c fail.
        if (at <= 0 || at != addr.lastIndexOf('@') || at == addr.length() - 1) return false;
        for (int i = 0; i < addr.length(); i++) {
            char c = addr.charAt(i);
            // Dots and non-ASCII letters pass; whitespace, control characters and the listed
            // punctuation do not.
            if (Character.isWhitespace(c) || c < 0x20 || "()<>,;:\\\"[]".indexOf(c) >= 0) return false;
        }
        return true;
    }

    public String getAddress() {
        return address;
    }

    public String getPersonal() {
        return personal;
    }

    /**
     * For mail headers: a name outside ASCII goes as an RFC 2047 encoded word.
     */
    public String toEncodedString() {
        if (!hasPersonal()) return address;
        if (!isAscii(personal)) {
            // The name Zoë becomes =?UTF-8?B?Wm/Dqw==?= here. NO_WRAP keeps the Base64 on one line
            // so the word is not split.
            String b64 = Base64.encodeToString(personal.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP);
            return "=?UTF-8?B?" + b64 + "?= <" + address + ">";
        }
        // An ASCII name is always quoted here, so Ann gives "Ann" <a@b>.
        return quote(personal) + " <" + address + ">";
    }

    /**
     * For people: the name as it is, quoted only where the header syntax needs it.
     */
    public String toUnicodeString() {
        if (!hasPersonal()) return address;
        // Here only a name that contains a special character is quoted: Doe, Ann is quoted, Ann is
        // not.
        return quoteIfNeeded(personal) + " <" + address + ">";
    }

    @Override
    public String toString() {
        return toUnicodeString();
    }

    private boolean hasPersonal() {
        return personal != null && !personal.isEmpty();
    }

    private static boolean isAscii(String s) {
        for (int i = 0; i < s.length(); i++) {
            if (s.charAt(i) >= 0x80) return false;
        }
        return true;
    }

    private static String quoteIfNeeded(String s) {
        for (int i = 0; i < s.length(); i++) {
            if (SPECIALS.indexOf(s.charAt(i)) >= 0) return quote(s);
        }
        return s;
    }

    private static String quote(String s) {
        // Backslashes are escaped before quotes, so the backslashes added for quotes are not
        // escaped again.
        return "\"" + s.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }

    /**
     * Decodes RFC 2047 encoded words, so a name written by toEncodedString reads back as it was.
     */
    private static String decode(String name) {
        // Empty names become null, so parsing never leaves personal as an empty string.
        if (name == null || name.isEmpty()) return null;
        Matcher m = ENCODED_WORD.matcher(name);
        StringBuilder sb = new StringBuilder();
        int last = 0;
        while (m.find()) {
            String between = name.substring(last, m.start());
            // whitespace between two encoded words is dropped
            if (last == 0 || !between.trim().isEmpty()) sb.append(between);
            try {
                byte[] bytes = m.group(2).equalsIgnoreCase("B")
                        ? Base64.decode(m.group(3), Base64.DEFAULT)
                        : decodeQ(m.group(3));
                // An unknown charset, bad Base64 or bad hex lands in the catch. Those errors are
                // IllegalArgumentException subclasses or UnsupportedEncodingException.
                sb.append(new String(bytes, m.group(1)));
            } catch (IllegalArgumentException | UnsupportedEncodingException e) {
                sb.append(m.group());
            }
            last = m.end();
        }
        sb.append(name.substring(last));
        return sb.toString();
    }

    private static byte[] decodeQ(String text) {
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            // In Q text _ is a space and =XX is a hex byte, so =41 writes 0x41. A trailing =
            // without two more characters is written as it is.
            if (c == '_') {
                out.write(' ');
            } else if (c == '=' && i + 2 < text.length()) {
                out.write(Integer.parseInt(text.substring(i + 1, i + 3), 16));
                i += 2;
            } else {
                out.write(c);
            }
        }
        return out.toByteArray();
    }
}
