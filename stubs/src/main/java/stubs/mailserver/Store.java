// Stand-in mail service state: not the real service; users, folders, messages, tokens and contacts
// kept in memory, seeded from seed.json. Every access holds the Store's lock.
package stubs.mailserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

final class Store {

    static final String INBOX = "INBOX", DRAFT = "INBOX/draft", SENT = "INBOX/sent",
            TRASH = "INBOX/trash", SPAM = "INBOX/spam";
    static final Set<String> SPECIAL = Set.of(INBOX, DRAFT, SENT, TRASH, SPAM);

    static final class Addr {
        final String personal, address;

        Addr(String personal, String address) {
            this.personal = personal;
            this.address = address;
        }

        @Override
        public String toString() {
            return personal == null || personal.isEmpty() ? address : personal + " <" + address + ">";
        }
    }

    static final class Att {
        final int id;
        final String name, mime;
        final byte[] data;

        Att(int id, String name, String mime, byte[] data) {
            this.id = id;
            this.name = name;
            this.mime = mime;
            this.data = data;
        }
    }

    static final class Msg {
        long uid, modseq, date, received;
        /**
         * Flags hold the bare uppercase names produced by Mime.flag ("SEEN", not IMAP's "\Seen"),
         * plus keywords such as "$Forwarded". Folder.unread and Search test for these exact
         * strings.
         */
        final Set<String> flags = new LinkedHashSet<>();
        Addr[] from = {}, to = {}, cc = {}, bcc = {}, replyTo = {};
        String subject = "", body = "", messageId, unsubscribe;
        boolean html;
        final List<Att> atts = new ArrayList<>();

        Msg copy() {
            Msg m = new Msg();
            m.date = date;
            m.received = received;
            m.flags.addAll(flags);
            m.from = from;
            m.to = to;
            m.cc = cc;
            m.bcc = bcc;
            m.replyTo = replyTo;
            m.subject = subject;
            m.body = body;
            m.messageId = messageId;
            m.unsubscribe = unsubscribe;
            m.html = html;
            m.atts.addAll(atts);
            return m;
        }

        long size() {
            // This is an estimate rather than the octet length of raw(m), which an IMAP server
            // reports as the message size. It counts subject characters, the body's UTF-8 bytes
            // and a fixed 400 for headers. For example, an empty message with one 300-byte
            // attachment gives 400 + 300*4/3 = 800.
            long s = subject.length() + body.getBytes(StandardCharsets.UTF_8).length + 400;
            for (Att a : atts) s += a.data.length * 4L / 3;
            return s;
        }
    }

    static final class Folder {
        String name;
        final long uidvalidity;
        long uidnext = 1, modseq = 1;
        final TreeMap<Long, Msg> msgs = new TreeMap<>();
        /** uid, modseq of each expunged message, for _qsync */
        final List<long[]> vanished = new ArrayList<>();
        final Set<Long> recent = new HashSet<>();

        Folder(String name, long uidvalidity) {
            this.name = name;
            this.uidvalidity = uidvalidity;
        }

        long append(Msg m, boolean isRecent) {
            m.uid = uidnext++;
            m.modseq = ++modseq;
            msgs.put(m.uid, m);
            if (isRecent) recent.add(m.uid);
            return m.uid;
        }

        Msg expunge(long uid) {
            Msg m = msgs.remove(uid);
            if (m != null) {
                recent.remove(uid);
                vanished.add(new long[]{uid, ++modseq});
            }
            return m;
        }

        /** Returns true when the flag set changed; the change gets a new modseq. */
        boolean setFlag(Msg m, String flag, boolean set) {
            boolean changed = set ? m.flags.add(flag) : m.flags.remove(flag);
            if (changed) m.modseq = ++modseq;
            return changed;
        }

        long unread() {
            return msgs.values().stream().filter(m -> !m.flags.contains("SEEN")).count();
        }
    }

    static final class Contacts {
        long seq;
        int nextId = 1;
        final Map<String, JsonObject> contacts = new LinkedHashMap<>();
        final Map<String, JsonObject> groups = new LinkedHashMap<>();
        final Map<String, byte[]> pics = new HashMap<>();
        /** One SyncResponse object per change, each with its seq. */
        final List<JsonObject> log = new ArrayList<>();
        final Map<String, JsonObject> profiles = new LinkedHashMap<>();
        JsonObject lastProfile;

        long record(String operation, String key, String id, String objKey, JsonObject obj) {
            JsonObject e = new JsonObject();
            e.addProperty("operation", operation);
            if (id != null) e.addProperty(key, id);
            if (obj != null) e.add(objKey, obj.deepCopy());
            e.addProperty("seq", ++seq);
            log.add(e);
            return seq;
        }
    }

    static final class User {
        long id, domainId, quotaTotal, avatarUpdated;
        String email, password, forename, surname, domainName;
        boolean plus;
        JsonObject identity = new JsonObject();
        final Map<String, Folder> folders = new LinkedHashMap<>();
        byte[] avatar;
        final Set<String> blocked = new LinkedHashSet<>();
        final Set<String> unsubscribed = new LinkedHashSet<>();
        final Contacts contacts = new Contacts();
        /** deviceId -> folder full names with push notifications off */
        final Map<String, Set<String>> blacklist = new HashMap<>();

        String fullName() {
            return (forename + " " + surname).trim();
        }

        Folder folder(String name) {
            Folder f = folders.get(name);
            if (f == null) throw new MailServer.HttpError(404, "no such folder: " + name);
            return f;
        }
    }

    static final class Session {
        final User user;
        final String refresh;
        boolean revoked;

        Session(User user, String refresh) {
            this.user = user;
            this.refresh = refresh;
        }
    }

    static final class Grant {
        final Session session;
        final long expires;

        Grant(Session session, long expires) {
            this.session = session;
            this.expires = expires;
        }
    }

    final Map<String, User> users = new LinkedHashMap<>();
    final Map<String, Grant> accessTokens = new HashMap<>();
    final Map<String, Session> refreshTokens = new HashMap<>();
    /** code -> {user email, client id, expiry ms} */
    final Map<String, String[]> codes = new HashMap<>();
    final Map<String, JsonObject> pushTokens = new LinkedHashMap<>();
    final List<String[]> outbound = new ArrayList<>();
    long maxMessageSize = 25L * 1024 * 1024;
    long minVersionCode;
    int tokenLifetime = 3600;
    private final SecureRandom random = new SecureRandom();
    private long nextUidValidity = Instant.now().getEpochSecond();

    String newToken() {
        byte[] b = new byte[24];
        random.nextBytes(b);
        return Base64.getUrlEncoder().withoutPadding().encodeToString(b);
    }

    User user(String email) {
        return email == null ? null : users.get(email.toLowerCase(Locale.ROOT));
    }

    Folder createFolder(User u, String name) {
        Folder f = new Folder(name, nextUidValidity++);
        u.folders.put(name, f);
        return f;
    }

    /** Issues a new session (refresh token) and its first access token. */
    String[] issue(User u) {
        Session s = new Session(u, newToken());
        refreshTokens.put(s.refresh, s);
        return new String[]{accessFor(s), s.refresh};
    }

    String accessFor(Session s) {
        String t = newToken();
        accessTokens.put(t, new Grant(s, System.currentTimeMillis() + tokenLifetime * 1000L));
        return t;
    }

    User authenticate(String token) {
        Grant g = token == null ? null : accessTokens.get(token);
        if (g == null || g.session.revoked || g.expires < System.currentTimeMillis()) return null;
        return g.session.user;
    }

    /** Delivers a copy to a local user's INBOX, or to spam when the sender is blocked. */
    long deliver(User to, Msg m) {
        Msg c = m.copy();
        c.bcc = new Addr[0];
        c.flags.clear();
        c.received = System.currentTimeMillis();
        boolean blocked = m.from.length > 0 && to.blocked.contains(m.from[0].address.toLowerCase(Locale.ROOT));
        return to.folder(blocked ? SPAM : INBOX).append(c, true);
    }

    static Store load(InputStream in) {
        Store s = new Store();
        JsonObject seed = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
        if (seed.has("minVersionCode")) s.minVersionCode = seed.get("minVersionCode").getAsLong();
        if (seed.has("maxMessageSize")) s.maxMessageSize = seed.get("maxMessageSize").getAsLong();
        for (JsonElement ue : seed.getAsJsonArray("users")) {
            JsonObject j = ue.getAsJsonObject();
            User u = new User();
            u.id = j.get("id").getAsLong();
            u.email = j.get("email").getAsString().toLowerCase(Locale.ROOT);
            u.password = j.get("password").getAsString();
            u.forename = str(j, "forename");
            u.surname = str(j, "surname");
            u.domainName = u.email.substring(u.email.indexOf('@') + 1);
            u.domainId = j.has("domainId") ? j.get("domainId").getAsLong() : 1;
            u.plus = j.has("plus") && j.get("plus").getAsBoolean();
            u.quotaTotal = j.has("quotaTotal") ? j.get("quotaTotal").getAsLong() : 1L << 30;
            u.avatarUpdated = System.currentTimeMillis();
            if (j.has("identity")) u.identity = j.getAsJsonObject("identity");
            for (JsonElement f : j.getAsJsonArray("folders")) s.createFolder(u, f.getAsString());
            s.users.put(u.email, u);
            if (j.has("groups")) for (JsonElement g : j.getAsJsonArray("groups")) {
                JsonObject go = g.getAsJsonObject().deepCopy();
                String id = "g" + u.contacts.nextId++;
                go.addProperty("id", id);
                u.contacts.groups.put(id, go);
            }
            // the seed names a contact's groups by title; the app keeps them by group id
            Map<String, String> groupIds = new HashMap<>();
            for (JsonObject go : u.contacts.groups.values()) groupIds.put(go.get("title").getAsString(), go.get("id").getAsString());
            if (j.has("contacts")) for (JsonElement c : j.getAsJsonArray("contacts")) {
                JsonObject co = c.getAsJsonObject().deepCopy();
                String id = "c" + u.contacts.nextId++;
                co.addProperty("id", id);
                if (co.has("groups")) {
                    JsonArray ids = new JsonArray();
                    for (JsonElement g : co.getAsJsonArray("groups")) ids.add(groupIds.getOrDefault(g.getAsString(), g.getAsString()));
                    co.add("groups", ids);
                }
                if (co.has("pic") && co.remove("pic").getAsBoolean()) {
                    co.addProperty("hasPic", true);
                    u.contacts.pics.put(id, Png.identicon(id, 96));
                }
                u.contacts.contacts.put(id, co);
            }
            u.contacts.seq = 1;
        }
        for (JsonElement ue : seed.getAsJsonArray("users")) {
            JsonObject j = ue.getAsJsonObject();
            User u = s.user(j.get("email").getAsString());
            if (!j.has("messages")) continue;
            for (JsonElement me : j.getAsJsonArray("messages")) {
                JsonObject mj = me.getAsJsonObject();
                Msg m = new Msg();
                m.from = Mime.parseAddresses(str(mj, "from"));
                m.to = Mime.parseAddresses(mj.has("to") ? join(mj.getAsJsonArray("to")) : u.email);
                m.cc = Mime.parseAddresses(mj.has("cc") ? join(mj.getAsJsonArray("cc")) : "");
                m.subject = str(mj, "subject");
                m.html = mj.has("html");
                m.body = m.html ? str(mj, "html") : str(mj, "text");
                m.date = m.received = Instant.parse(mj.get("date").getAsString()).toEpochMilli();
                m.messageId = "<" + s.newToken() + "@" + u.domainName + ">";
                m.unsubscribe = mj.has("unsubscribe") ? mj.get("unsubscribe").getAsString() : null;
                if (mj.has("flags")) for (JsonElement f : mj.getAsJsonArray("flags")) m.flags.add(Mime.flag(f.getAsString()));
                if (mj.has("attachments")) for (JsonElement ae : mj.getAsJsonArray("attachments")) {
                    JsonObject a = ae.getAsJsonObject();
                    byte[] data = a.has("base64") ? Base64.getDecoder().decode(a.get("base64").getAsString())
                            : str(a, "text").getBytes(StandardCharsets.UTF_8);
                    m.atts.add(new Att(m.atts.size() + 1, str(a, "name"), str(a, "mime"), data));
                }
                u.folder(mj.get("folder").getAsString()).append(m, mj.has("recent") && mj.get("recent").getAsBoolean());
            }
        }
        return s;
    }

    static String str(JsonObject j, String k) {
        return j.has(k) && !j.get(k).isJsonNull() ? j.get(k).getAsString() : "";
    }

    private static String join(JsonArray a) {
        StringBuilder b = new StringBuilder();
        for (JsonElement e : a) b.append(b.length() > 0 ? ", " : "").append(e.getAsString());
        return b.toString();
    }
}
