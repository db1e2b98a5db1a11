/*
 * Decodes IMAP folder names by walking the string once, copying plain characters and replacing
 * each '&' shift sequence with the text it encodes.
 */
package lv.inbox.mailapp.util;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;

import android.util.Base64;

/**
 * Folder names as IMAP sends them: modified UTF-7 (RFC 3501 5.1.3), where "&...-" holds UTF-16
 * in a base64 with ',' for '/', and "&-" is a plain '&'.
 */
public class FolderNameCodec {

    /**
     * Null stays null; a malformed shift sequence is kept as it is.
     */
    public static String decode(String name) {
        if (name == null) return null;
        StringBuilder out = new StringBuilder();
        int i = 0;
        while (i < name.length()) {
            char c = name.charAt(i);
            // A '&' with no later '-' is copied as an ordinary character, so a name that ends
            // mid-shift keeps its tail as written.
            int end = c == '&' ? name.indexOf('-', i + 1) : -1;
            if (end < 0) {
                out.append(c);
                i++;
                continue;
            }
            if (end == i + 1) {
                out.append('&');
            } else {
                String b64 = name.substring(i + 1, end).replace(',', '/');
                try {
                    byte[] utf16 = Base64.decode(b64, Base64.NO_PADDING | Base64.NO_WRAP);
                    // Masking with ~1 drops an odd trailing byte so that only whole UTF-16 units
                    // are read: 5 decoded bytes become 4, which gives two chars.
                    out.append(new String(utf16, 0, utf16.length & ~1, StandardCharsets.UTF_16BE));
                } catch (IllegalArgumentException e) {
                    out.append(name, i, end + 1);
                }
            }
            i = end + 1;
        }
        return out.toString();
    }
}
