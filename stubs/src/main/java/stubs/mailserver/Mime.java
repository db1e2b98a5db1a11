// Stand-in mail service, mail formats: not a real MIME library; parses the address strings and the
// multipart/form-data bodies the app sends, and writes a message back as RFC 822 text.
package stubs.mailserver;

import java.io.ByteArrayOutputStream;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class Mime {

    /**
     * Matches only an unquoted local part followed by a dotted domain or the bare host localhost.
     * Quoted local parts and bracketed address literals, which the mail address format allows, are
     * rejected, so parseAddress returns null for them.
     */
    private static final Pattern EMAIL = Pattern.compile("[^\\s@<>()\",;:]+@[A-Za-z0-9.-]+\\.[A-Za-z0-9-]+|[^\\s@<>()\",;:]+@localhost");
    private static final Pattern WORD = Pattern.compile("=\\?([^?]+)\\?([BbQq])\\?([^?]*)\\?=");
    private static final Set<String> SYSTEM_FLAGS = Set.of("SEEN", "FLAGGED", "ANSWERED", "DELETED", "DRAFT", "RECENT");

    /** "\Seen", "seen" and "SEEN" are one flag; FORWARDED as sent by the app is the $Forwarded keyword. */
    static String flag(String f) {
        String s = f.startsWith("\\") ? f.substring(1) : f;
        String up = s.toUpperCase(Locale.ROOT);
        if (SYSTEM_FLAGS.contains(up)) return up;
        if (up.equals("FORWARDED") || up.equals("$FORWARDED")) return "$Forwarded";
        return s;
    }

    static String date(long ms) {
        SimpleDateFormat f = new SimpleDateFormat("EEE, d MMM yyyy HH:mm:ss Z", Locale.ENGLISH);
        f.setTimeZone(TimeZone.getTimeZone("UTC"));
        return f.format(new Date(ms));
    }

    static boolean isEmail(String s) {
        return s != null && EMAIL.matcher(s).matches();
    }

    /** One address, "Name <a@b>", "\"Name\" <a@b>", "=?UTF-8?B?..?= <a@b>" or "a@b"; null when malformed. */
    static Store.Addr parseAddress(String s) {
        // Only a single mailbox is understood. A group such as "Team: a@b;" or an address with a
        // parenthesised comment such as "a@b (Name)" fails the EMAIL match and gives null, where a
        // full address parser would accept both.
        s = s.trim();
        int lt = s.lastIndexOf('<');
        String addr, personal = null;
        if (lt >= 0 && s.endsWith(">")) {
            addr = s.substring(lt + 1, s.length() - 1).trim();
            personal = decodeWords(s.substring(0, lt).trim());
            if (personal.length() > 1 && personal.startsWith("\"") && personal.endsWith("\"")) {
                personal = personal.substring(1, personal.length() - 1).replace("\\\"", "\"");
            }
            if (personal.isEmpty()) personal = null;
        } else {
            addr = s;
        }
        return isEmail(addr) ? new Store.Addr(personal, addr) : null;
    }

    /** A comma-separated list; malformed entries are dropped. */
    static Store.Addr[] parseAddresses(String s) {
        List<Store.Addr> out = new ArrayList<>();
        for (String part : splitList(s)) {
            Store.Addr a = parseAddress(part);
            if (a != null) out.add(a);
        }
        return out.toArray(new Store.Addr[0]);
    }

    static List<String> splitList(String s) {
        List<String> out = new ArrayList<>();
        if (s == null) return out;
        StringBuilder cur = new StringBuilder();
        boolean quoted = false;
        int angle = 0;
        for (char c : s.toCharArray()) {
            if (c == '"') quoted = !quoted;
            else if (c == '<' && !quoted) angle++;
            else if (c == '>' && !quoted) angle--;
            if (c == ',' && !quoted && angle == 0) {
                if (!cur.toString().isBlank()) out.add(cur.toString());
                cur.setLength(0);
            } else {
                cur.append(c);
            }
        }
        if (!cur.toString().isBlank()) out.add(cur.toString());
        return out;
    }

    /** Decodes RFC 2047 encoded words (B and Q). */
    static String decodeWords(String s) {
        Matcher m = WORD.matcher(s.replaceAll("\\?=\\s+=\\?", "?==?"));
        StringBuilder b = new StringBuilder();
        while (m.find()) {
            Charset cs;
            try {
                cs = Charset.forName(m.group(1));
            } catch (Exception e) {
                cs = StandardCharsets.UTF_8;
            }
            byte[] bytes;
            if (m.group(2).equalsIgnoreCase("B")) {
                bytes = Base64.getMimeDecoder().decode(m.group(3));
            } else {
                ByteArrayOutputStream o = new ByteArrayOutputStream();
                String t = m.group(3);
                for (int i = 0; i < t.length(); i++) {
                    char c = t.charAt(i);
                    if (c == '_') o.write(' ');
                    else if (c == '=' && i + 2 < t.length()) {
                        o.write(Integer.parseInt(t.substring(i + 1, i + 3), 16));
                        i += 2;
                    } else o.write(c);
                }
                bytes = o.toByteArray();
            }
            m.appendReplacement(b, Matcher.quoteReplacement(new String(bytes, cs)));
        }
        m.appendTail(b);
        return b.toString();
    }

    static String encodeWord(String s) {
        if (s.chars().allMatch(c -> c >= 32 && c < 127)) return s;
        return "=?UTF-8?B?" + Base64.getEncoder().encodeToString(s.getBytes(StandardCharsets.UTF_8)) + "?=";
    }

    static String headerAddrs(Store.Addr[] list) {
        StringBuilder b = new StringBuilder();
        for (Store.Addr a : list) {
            if (b.length() > 0) b.append(", ");
            if (a.personal != null) {
                String p = encodeWord(a.personal);
                b.append(p.equals(a.personal) ? "\"" + p.replace("\"", "\\\"") + "\"" : p).append(" <").append(a.address).append(">");
            } else b.append(a.address);
        }
        return b.toString();
    }

    /** The message as RFC 822 text: multipart/mixed when it has attachments. */
    static String raw(Store.Msg m) {
        StringBuilder b = new StringBuilder();
        b.append("Return-Path: <").append(m.from.length > 0 ? m.from[0].address : "").append(">\r\n");
        b.append("Message-ID: ").append(m.messageId).append("\r\n");
        b.append("Date: ").append(date(m.date)).append("\r\n");
        b.append("From: ").append(headerAddrs(m.from)).append("\r\n");
        if (m.to.length > 0) b.append("To: ").append(headerAddrs(m.to)).append("\r\n");
        if (m.cc.length > 0) b.append("Cc: ").append(headerAddrs(m.cc)).append("\r\n");
        if (m.bcc.length > 0) b.append("Bcc: ").append(headerAddrs(m.bcc)).append("\r\n");
        if (m.replyTo.length > 0) b.append("Reply-To: ").append(headerAddrs(m.replyTo)).append("\r\n");
        b.append("Subject: ").append(encodeWord(m.subject)).append("\r\n");
        if (m.unsubscribe != null) b.append("List-Unsubscribe: <").append(m.unsubscribe).append(">\r\n");
        b.append("MIME-Version: 1.0\r\n");
        String text = "Content-Type: text/" + (m.html ? "html" : "plain") + "; charset=UTF-8\r\n"
                + "Content-Transfer-Encoding: base64\r\n\r\n"
                + Base64.getMimeEncoder().encodeToString(m.body.getBytes(StandardCharsets.UTF_8)) + "\r\n";
        if (m.atts.isEmpty()) return b.append(text).toString();
        String boundary = "=_part_" + Long.toHexString(m.messageId.hashCode() & 0xffffffffL) + "_" + m.uid;
        b.append("Content-Type: multipart/mixed; boundary=\"").append(boundary).append("\"\r\n\r\n");
        b.append("--").append(boundary).append("\r\n").append(text);
        for (Store.Att a : m.atts) {
            b.append("--").append(boundary).append("\r\n");
            b.append("Content-Type: ").append(a.mime).append("; name=\"").append(encodeWord(a.name)).append("\"\r\n");
            b.append("Content-Disposition: attachment; filename=\"").append(encodeWord(a.name)).append("\"\r\n");
            b.append("Content-Transfer-Encoding: base64\r\n\r\n");
            b.append(Base64.getMimeEncoder().encodeToString(a.data)).append("\r\n");
        }
        return b.append("--").append(boundary).append("--\r\n").toString();
    }

    /** One part of a multipart/form-data body; filename is null for plain fields. */
    static final class Part {
        final String name, filename, contentType;
        final byte[] data;

        Part(String name, String filename, String contentType, byte[] data) {
            this.name = name;
            this.filename = filename;
            this.contentType = contentType;
            this.data = data;
        }

        String text() {
            return new String(data, StandardCharsets.UTF_8);
        }
    }

    static List<Part> multipart(String contentType, byte[] body) {
        // Reads the boundary from any "boundary=" parameter and never checks that the type is
        // multipart/form-data, so a multipart/mixed header is accepted too.
        Matcher bm = Pattern.compile("boundary=\"?([^\";]+)\"?").matcher(contentType == null ? "" : contentType);
        if (!bm.find()) throw new MailServer.HttpError(400, "not multipart/form-data");
        byte[] delim = ("--" + bm.group(1)).getBytes(StandardCharsets.ISO_8859_1);
        List<Part> parts = new ArrayList<>();
        int pos = indexOf(body, delim, 0);
        while (pos >= 0) {
            int start = pos + delim.length;
            if (start + 1 < body.length && body[start] == '-' && body[start + 1] == '-') break;
            start += 2; // CRLF after the delimiter
            int next = indexOf(body, delim, start);
            if (next < 0) break;
            int end = next - 2; // CRLF before the next delimiter
            // Part headers are split on CRLF only and folded header lines are not joined, so a
            // continuation line without a colon is dropped rather than appended to the header
            // above it.
            int headEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
            if (headEnd < 0 || headEnd > end) throw new MailServer.HttpError(400, "bad multipart part");
            Map<String, String> headers = new LinkedHashMap<>();
            for (String line : new String(body, start, headEnd - start, StandardCharsets.UTF_8).split("\r\n")) {
                int c = line.indexOf(':');
                if (c > 0) headers.put(line.substring(0, c).trim().toLowerCase(Locale.ROOT), line.substring(c + 1).trim());
            }
            String disp = headers.getOrDefault("content-disposition", "");
            byte[] data = java.util.Arrays.copyOfRange(body, headEnd + 4, Math.max(headEnd + 4, end));
            parts.add(new Part(param(disp, "name"), param(disp, "filename"), headers.get("content-type"), data));
            pos = next;
        }
        return parts;
    }

    private static String param(String header, String name) {
        // Only plain name="..." and name=value forms are read. The extended filename*= form does
        // not match this pattern, so such a name comes back null unless a plain filename parameter
        // is also present.
        Matcher m = Pattern.compile("(?:^|;)\\s*" + name + "=\"((?:[^\"\\\\]|\\\\.)*)\"").matcher(header);
        if (m.find()) return m.group(1).replace("\\\"", "\"");
        m = Pattern.compile("(?:^|;)\\s*" + name + "=([^;\\s]+)").matcher(header);
        return m.find() ? m.group(1) : null;
    }

    private static int indexOf(byte[] hay, byte[] needle, int from) {
        outer:
        for (int i = Math.max(from, 0); i <= hay.length - needle.length; i++) {
            for (int j = 0; j < needle.length; j++) if (hay[i + j] != needle[j]) continue outer;
            return i;
        }
        return -1;
    }

    static String htmlToText(String html) {
        // Tags are removed with a regular expression and only five named entities are decoded.
        // Numeric character references and all other entities stay as written, and the text inside
        // script or style elements is kept, unlike a real HTML-to-text conversion.
        return html.replaceAll("(?i)<br\\s*/?>|</p>|</div>", "\n").replaceAll("<[^>]*>", "")
                .replace("&nbsp;", " ").replace("&lt;", "<").replace("&gt;", ">").replace("&quot;", "\"")
                .replace("&amp;", "&");
    }

    static String escapeHtml(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    /** Percent-decodes one path segment ('+' stays a plus). */
    static String pathDecode(String s) {
        ByteArrayOutputStream o = new ByteArrayOutputStream();
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c == '%' && i + 2 < s.length()) {
                o.write(Integer.parseInt(s.substring(i + 1, i + 3), 16));
                i += 2;
            } else {
                o.write(c); // the raw path is ASCII
            }
        }
        return o.toString(StandardCharsets.UTF_8);
    }

    static String pathEncode(String s) {
        StringBuilder b = new StringBuilder();
        for (byte x : s.getBytes(StandardCharsets.UTF_8)) {
            int c = x & 0xff;
            if (Character.isLetterOrDigit(c) && c < 128 || "-._~@".indexOf(c) >= 0) b.append((char) c);
            else b.append(String.format("%%%02X", c));
        }
        return b.toString();
    }
}
