// Stand-in for the mail service the app talks to (OAuth login, mail API, push tokens, contacts and
// profile, identity, user data, version check, avatars): not the real service. A small HTTP server
// on 127.0.0.1 keeping its state in memory, seeded from seed.json; routes are listed in
// package-info.java.
package stubs.mailserver;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Runs an HTTP server on the loopback address, with eight worker threads, that answers OAuth
 * login, mail, push-token, contacts, account, avatar and version requests from in-memory state
 * loaded once from a JSON seed. Each exchange is wrapped in a Req, which splits the raw path into
 * decoded segments and parses the query. It is then routed by its first segment while holding the
 * lock on the shared store, so requests run one at a time against the state. An HttpError becomes
 * a JSON body of the form {error, code} with its status, and any other runtime failure becomes a
 * 500. The public test methods lock the same store and return copies of its collections, so tests
 * can seed and inspect state while requests are in flight. Login cookies live only in this object,
 * so a restarted server forgets signed-in browsers.
 */
public final class MailServer {

    public static final int DEFAULT_PORT = 8765;
    static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();

    static final class HttpError extends RuntimeException {
        final int code;

        HttpError(int code, String message) {
            super(message);
            this.code = code;
        }
    }

    static final class Resp {
        final int code;
        final String type;
        final byte[] data;
        final Map<String, String> headers = new LinkedHashMap<>();

        Resp(int code, String type, byte[] data) {
            this.code = code;
            this.type = type;
            this.data = data;
        }

        static Resp json(Object o) {
            return json(200, o);
        }

        static Resp json(int code, Object o) {
            String s = o instanceof JsonElement ? GSON.toJson((JsonElement) o) : GSON.toJson(o);
            return new Resp(code, "application/json; charset=utf-8", s.getBytes(StandardCharsets.UTF_8));
        }

        static Resp empty() {
            return new Resp(200, null, new byte[0]);
        }

        static Resp text(String type, String s) {
            return new Resp(200, type + "; charset=utf-8", s.getBytes(StandardCharsets.UTF_8));
        }

        static Resp redirect(String url) {
            Resp r = new Resp(302, null, new byte[0]);
            r.headers.put("Location", url);
            return r;
        }

        Resp header(String k, String v) {
            headers.put(k, v);
            return this;
        }
    }

    /** One request: raw path split into decoded segments, query, body, and the token's user. */
    final class Req {
        final HttpExchange ex;
        final String method;
        final List<String> seg = new ArrayList<>();
        final Map<String, String> query;
        final List<String> args = new ArrayList<>();
        final String base;
        Store.User user;
        private byte[] body;
        boolean tooLarge;

        Req(HttpExchange ex) {
            this.ex = ex;
            this.method = ex.getRequestMethod().toUpperCase(Locale.ROOT);
            for (String s : ex.getRequestURI().getRawPath().split("/")) if (!s.isEmpty()) seg.add(Mime.pathDecode(s));
            this.query = form(ex.getRequestURI().getRawQuery());
            String host = ex.getRequestHeaders().getFirst("Host");
            this.base = "http://" + (host != null ? host : "127.0.0.1:" + port());
        }

        /** Matches method and path; "*" segments are collected in args. */
        boolean is(String m, String... pattern) {
            if (!method.equals(m) || pattern.length != seg.size()) return false;
            args.clear();
            for (int i = 0; i < pattern.length; i++) {
                if (pattern[i].equals("*")) args.add(seg.get(i));
                else if (!pattern[i].equals(seg.get(i))) return false;
            }
            return true;
        }

        String arg(int i) {
            return args.get(i);
        }

        String q(String k) {
            return query.get(k);
        }

        String header(String k) {
            return ex.getRequestHeaders().getFirst(k);
        }

        byte[] body() {
            if (body == null) body = read(Long.MAX_VALUE);
            return body;
        }

        /** Reads at most limit bytes, drains the rest and marks the request too large. */
        byte[] read(long limit) {
            try {
                InputStream in = ex.getRequestBody();
                ByteArrayOutputStream o = new ByteArrayOutputStream();
                byte[] buf = new byte[65536];
                long total = 0;
                for (int n; (n = in.read(buf)) > 0; ) {
                    total += n;
                    if (total <= limit) o.write(buf, 0, n);
                }
                tooLarge = total > limit;
                body = o.toByteArray();
                return body;
            } catch (IOException e) {
                throw new HttpError(400, "unreadable body");
            }
        }

        String bodyText() {
            return new String(body(), StandardCharsets.UTF_8);
        }

        JsonElement json() {
            try {
                return JsonParser.parseString(bodyText());
            } catch (Exception e) {
                throw new HttpError(400, "body is not JSON");
            }
        }

        JsonObject jsonObject() {
            JsonElement e = json();
            if (!e.isJsonObject()) throw new HttpError(400, "body is not a JSON object");
            return e.getAsJsonObject();
        }

        /** Bearer header or access_token query parameter; 401 when missing, unknown, expired or revoked. */
        Store.User auth() {
            String h = header("Authorization");
            String token = h != null && h.regionMatches(true, 0, "Bearer ", 0, 7) ? h.substring(7).trim() : q("access_token");
            user = store.authenticate(token);
            if (user == null) throw new HttpError(401, "invalid or missing access token");
            return user;
        }
    }

    final Store store;
    private final HttpServer http;
    private final ExecutorService pool;
    private final MailApi mail;
    private final ContactsApi contacts;
    /** login cookie -> user email, so a signed-in browser gets a code without the form */
    private final Map<String, String> loginCookies = new HashMap<>();

    private MailServer(Store store, int port) throws IOException {
        this.store = store;
        this.mail = new MailApi(this);
        this.contacts = new ContactsApi();
        this.http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 50);
        this.pool = Executors.newFixedThreadPool(8);
        http.setExecutor(pool);
        http.createContext("/", this::handle);
        http.start();
    }

    /** Starts on 127.0.0.1 (port 0 picks a free one) with the bundled seed. */
    public static MailServer start(int port) throws IOException {
        try (InputStream in = MailServer.class.getResourceAsStream("/stubs/mailserver/seed.json")) {
            return start(port, in);
        }
    }

    public static MailServer start(int port, InputStream seed) throws IOException {
        return new MailServer(Store.load(seed), port);
    }

    public int port() {
        return http.getAddress().getPort();
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + port();
    }

    public void stop() {
        http.stop(0);
        pool.shutdownNow();
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT;
        MailServer s;
        if (args.length > 1) {
            try (InputStream in = new FileInputStream(args[1])) {
                s = start(port, in);
            }
        } else {
            s = start(port);
        }
        System.out.println("Stand-in mail server on " + s.baseUrl() + " (users: " + s.store.users.keySet() + ")");
    }

    // ---- state access for tests ----

    /** Appends a message to a user's folder as new mail; returns its uid. */
    public long addMessage(String user, String folder, String from, String subject, String html) {
        synchronized (store) {
            Store.User u = existing(user);
            Store.Msg m = new Store.Msg();
            m.from = Mime.parseAddresses(from);
            m.to = new Store.Addr[]{new Store.Addr(u.fullName(), u.email)};
            m.subject = subject;
            m.body = html;
            m.html = true;
            m.date = m.received = System.currentTimeMillis();
            m.messageId = "<" + store.newToken() + "@" + u.domainName + ">";
            return u.folder(folder).append(m, true);
        }
    }

    /** The folder's messages as the Envelope JSON the mail API sends, in uid order. */
    public JsonArray folder(String user, String folder) {
        synchronized (store) {
            Store.User u = existing(user);
            Store.Folder f = u.folder(folder);
            JsonArray a = new JsonArray();
            for (Store.Msg m : f.msgs.values()) a.add(mail.envelope(baseUrl(), u, f, m));
            return a;
        }
    }

    public Set<String> folders(String user) {
        synchronized (store) {
            return new LinkedHashSet<>(existing(user).folders.keySet());
        }
    }

    /** The folders a user has taken off push notifications on a device. */
    public Set<String> blacklist(String user, String deviceId) {
        synchronized (store) {
            return new LinkedHashSet<>(existing(user).blacklist.getOrDefault(deviceId, Set.of()));
        }
    }

    /** Signs a user in without the login page: {access_token, refresh_token}. */
    public String[] issueTokens(String user) {
        synchronized (store) {
            return store.issue(existing(user));
        }
    }

    /** Registered push tokens, keyed by device id. */
    public Map<String, JsonObject> pushTokens() {
        synchronized (store) {
            Map<String, JsonObject> m = new LinkedHashMap<>();
            store.pushTokens.forEach((k, v) -> m.put(k, v.deepCopy()));
            return m;
        }
    }

    /** The picture a user uploaded as avatar, or null. */
    public byte[] avatar(String user) {
        synchronized (store) {
            return existing(user).avatar;
        }
    }

    /** Mail sent to addresses that are no local user: {from, recipient, subject}. */
    public List<String[]> outbound() {
        synchronized (store) {
            return new ArrayList<>(store.outbound);
        }
    }

    public JsonArray contacts(String user) {
        synchronized (store) {
            JsonArray a = new JsonArray();
            existing(user).contacts.contacts.values().forEach(c -> a.add(c.deepCopy()));
            return a;
        }
    }

    public void setMaxMessageSize(long bytes) {
        synchronized (store) {
            store.maxMessageSize = bytes;
        }
    }

    public void setMinVersionCode(long code) {
        synchronized (store) {
            store.minVersionCode = code;
        }
    }

    public void setTokenLifetime(int seconds) {
        synchronized (store) {
            store.tokenLifetime = seconds;
        }
    }

    private Store.User existing(String user) {
        Store.User u = store.user(user);
        if (u == null) throw new IllegalArgumentException("no such user: " + user);
        return u;
    }

    // ---- HTTP ----

    private void handle(HttpExchange ex) throws IOException {
        Resp resp;
        try {
            Req r = new Req(ex);
            synchronized (store) {
                resp = route(r);
            }
        } catch (HttpError e) {
            JsonObject o = new JsonObject();
            o.addProperty("error", e.getMessage());
            o.addProperty("code", e.code);
            resp = Resp.json(e.code, o);
        } catch (RuntimeException e) {
            e.printStackTrace();
            resp = Resp.json(500, Map.of("error", String.valueOf(e)));
        }
        try {
            ex.getRequestBody().readAllBytes(); // drain what the route didn't read
            if (resp.type != null) ex.getResponseHeaders().set("Content-Type", resp.type);
            resp.headers.forEach((k, v) -> ex.getResponseHeaders().add(k, v));
            boolean noBody = resp.data.length == 0 || ex.getRequestMethod().equals("HEAD");
            ex.sendResponseHeaders(resp.code, noBody ? -1 : resp.data.length);
            if (!noBody) try (OutputStream o = ex.getResponseBody()) {
                o.write(resp.data);
            }
        } finally {
            ex.close();
        }
    }

    private Resp route(Req r) {
        if (r.seg.isEmpty()) return Resp.text("text/plain", "stand-in mail server\n");
        switch (r.seg.get(0)) {
            case "oauth2":
            case "social":
                return oauth(r);
            case "api":
                return account(r);
            case "mailbox":
            case "message":
            case "v2":
                return mail.route(r);
            case "tokens":
                return tokens(r);
            case "contacts":
                return contacts.route(r);
            case "avatar":
                if (r.is("GET", "avatar", "*")) return gravatar(r);
                break;
            case "version":
                if (r.is("GET", "version", "android")) return version(r);
                break;
            default:
                break;
        }
        throw new HttpError(404, "no route for " + r.method + " /" + String.join("/", r.seg));
    }

    // ---- OAuth login ----

    private Resp oauth(Req r) {
        if (r.is("GET", "oauth2", "authorize")) {
            String cookie = cookie(r, "sid");
            String email = cookie == null ? null : loginCookies.get(cookie);
            if (email != null && store.user(email) != null) return codeRedirect(r, r.query, store.user(email));
            return loginForm(r.query, null);
        }
        if (r.is("POST", "oauth2", "authorize")) {
            Map<String, String> f = form(r.bodyText());
            Store.User u = store.user(f.get("username"));
            if (u == null || !u.password.equals(f.get("password"))) {
                Resp page = loginForm(f, "Wrong username or password.");
                return new Resp(200, page.type, page.data);
            }
            String sid = store.newToken();
            loginCookies.put(sid, u.email);
            return codeRedirect(r, f, u).header("Set-Cookie", "sid=" + sid + "; Path=/; HttpOnly");
        }
        if (r.is("GET", "oauth2", "done")) {
            return Resp.text("text/html", "<!DOCTYPE html><html><body><p>Signed in.</p></body></html>");
        }
        if (r.is("POST", "oauth2", "token")) return token(form(r.bodyText()));
        if (r.is("GET", "social", "google", "callback")) {
            return loginForm(r.query, "Google sign-in is not available here; sign in with your password.");
        }
        throw new HttpError(404, "no route");
    }

    private Resp loginForm(Map<String, String> p, String error) {
        StringBuilder h = new StringBuilder("<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>Sign in</title></head><body>");
        h.append("<h1>Sign in</h1>");
        if (error != null) h.append("<p id=\"error\" class=\"error\">").append(Mime.escapeHtml(error)).append("</p>");
        h.append("<form id=\"login\" method=\"post\" action=\"/oauth2/authorize\">");
        for (String k : List.of("client_id", "response_type", "state", "scope", "native_view", "service", "deviceID", "redirect_uri")) {
            String v = p.get(k);
            if (v != null) h.append("<input type=\"hidden\" name=\"").append(k).append("\" value=\"").append(Mime.escapeHtml(v)).append("\">");
        }
        String user = p.get("username");
        h.append("<label>E-mail <input type=\"email\" name=\"username\" value=\"").append(user == null ? "" : Mime.escapeHtml(user)).append("\"></label>");
        h.append("<label>Password <input type=\"password\" name=\"password\"></label>");
        h.append("<button type=\"submit\">Sign in</button></form></body></html>");
        return Resp.text("text/html", h.toString());
    }

    /** state comes before code: the app takes everything after "code=" as the code. */
    private Resp codeRedirect(Req r, Map<String, String> p, Store.User u) {
        String code = store.newToken();
        store.codes.put(code, new String[]{u.email, p.getOrDefault("client_id", ""), String.valueOf(System.currentTimeMillis() + 600_000)});
        String target = p.get("redirect_uri");
        if (target == null || target.isEmpty()) target = r.base + "/oauth2/done";
        return Resp.redirect(target + (target.contains("?") ? "&" : "?") + "state=" + enc(p.getOrDefault("state", "")) + "&code=" + code);
    }

    private Resp token(Map<String, String> f) {
        String grant = f.getOrDefault("grant_type", "");
        Store.Session session;
        String access;
        if (grant.equals("authorization_code")) {
            String[] c = store.codes.remove(f.getOrDefault("code", ""));
            // Unlike an OAuth 2.0 authorization server, this exchange never compares redirect_uri
            // with the one used at authorize time and asks for no client secret. A client_id is
            // checked only when both the code and the request carry one.
            if (c == null || Long.parseLong(c[2]) < System.currentTimeMillis()) return oauthError("invalid_grant");
            if (f.get("client_id") != null && !c[1].isEmpty() && !c[1].equals(f.get("client_id"))) return oauthError("invalid_client");
            String[] t = store.issue(store.user(c[0]));
            access = t[0];
            session = store.refreshTokens.get(t[1]);
        } else if (grant.equals("refresh_token")) {
            session = store.refreshTokens.get(f.getOrDefault("refresh_token", ""));
            if (session == null || session.revoked) return oauthError("invalid_grant");
            access = store.accessFor(session);
        } else {
            return oauthError("unsupported_grant_type");
        }
        JsonObject o = new JsonObject();
        o.addProperty("access_token", access);
        o.addProperty("token_type", "bearer");
        o.addProperty("expires_in", store.tokenLifetime);
        o.addProperty("refresh_token", session.refresh);
        o.addProperty("scope", "mail");
        return Resp.json(o);
    }

    private static Resp oauthError(String error) {
        return Resp.json(400, Map.of("error", error));
    }

    // ---- identity, user data, avatar ----

    private Resp account(Req r) {
        if (r.is("GET", "api", "pub", "user", "logout")) {
            r.auth();
            String token = r.q("access_token");
            if (token == null) token = r.header("Authorization").substring(7).trim();
            Store.Session s = store.accessTokens.get(token).session;
            s.revoked = true;
            store.accessTokens.values().removeIf(g -> g.session == s);
            store.refreshTokens.remove(s.refresh);
            return Resp.json(Map.of("result", "logged out"));
        }
        Store.User u = r.auth();
        if (r.is("GET", "api", "1", "user", "identity", "identity")) {
            JsonObject o = new JsonObject();
            o.addProperty("id", u.email);
            o.addProperty("fullname", u.fullName());
            o.addProperty("replyto_addr", u.email);
            o.addProperty("sig_dashes", "1");
            o.addProperty("sig_first", "0");
            o.addProperty("save_sent_mail", "1");
            o.addProperty("sent_mail_folder", Store.SENT);
            o.addProperty("sig_on_reply", 1);
            o.addProperty("scope", "mail");
            u.identity.entrySet().forEach(e -> o.add(e.getKey(), e.getValue()));
            return Resp.json(o);
        }
        if (r.is("GET", "api", "pub", "user", "data")) {
            JsonObject o = new JsonObject();
            o.addProperty("id", u.id);
            o.addProperty("username", u.email);
            o.addProperty("domainName", u.domainName);
            o.addProperty("domainId", u.domainId);
            o.addProperty("forename", u.forename);
            o.addProperty("surname", u.surname);
            o.addProperty("avatarUrl", r.base + "/api/pub/user/avatar/" + u.id);
            o.addProperty("avatarDirty", false);
            o.addProperty("lastSync", u.avatarUpdated);
            return Resp.json(o);
        }
        if (r.is("PUT", "api", "pub", "user", "avatar")) {
            JsonObject o = r.jsonObject();
            byte[] img;
            try {
                img = Base64.getMimeDecoder().decode(Store.str(o, "image"));
            } catch (IllegalArgumentException e) {
                throw new HttpError(400, "image is not base64");
            }
            if (imageType(img) == null) throw new HttpError(400, "image is not a JPEG or PNG");
            u.avatar = img;
            u.avatarUpdated = System.currentTimeMillis();
            return Resp.empty();
        }
        if (r.is("GET", "api", "pub", "user", "avatar", "*")) {
            Store.User owner = store.users.values().stream().filter(x -> String.valueOf(x.id).equals(r.arg(0)))
                    .findFirst().orElseThrow(() -> new HttpError(404, "no such user"));
            return avatarOf(owner, 256);
        }
        throw new HttpError(404, "no route");
    }

    private Resp avatarOf(Store.User u, int size) {
        if (u.avatar != null) return new Resp(200, imageType(u.avatar), u.avatar);
        return new Resp(200, "image/png", Png.identicon(u.email, size));
    }

    static String imageType(byte[] b) {
        if (b.length > 3 && (b[0] & 0xff) == 0xff && (b[1] & 0xff) == 0xd8) return "image/jpeg";
        if (b.length > 8 && (b[0] & 0xff) == 0x89 && b[1] == 'P' && b[2] == 'N' && b[3] == 'G') return "image/png";
        return null;
    }

    /** Gravatar-style: /avatar/{md5 of the address}?d=style&s=px, no auth. */
    private Resp gravatar(Req r) {
        String hash = r.arg(0).toLowerCase(Locale.ROOT);
        int size = r.q("s") != null ? Integer.parseInt(r.q("s")) : 80;
        for (Store.User u : store.users.values()) {
            if (Png.md5Hex(u.email).equals(hash) && u.avatar != null) return avatarOf(u, size);
        }
        if ("404".equals(r.q("d"))) throw new HttpError(404, "no avatar");
        return new Resp(200, "image/png", Png.identicon(hash, size));
    }

    // ---- version check ----

    private Resp version(Req r) {
        long code = 0;
        if (r.q("versionCode") != null) {
            code = Long.parseLong(r.q("versionCode"));
        } else if (r.header("User-Agent") != null) {
            Matcher m = Pattern.compile("/(\\d+)\\s*$").matcher(r.header("User-Agent"));
            if (m.find()) code = Long.parseLong(m.group(1));
        }
        boolean valid = code >= store.minVersionCode;
        JsonObject o = new JsonObject();
        o.addProperty("valid", valid);
        o.addProperty("isValid", valid);
        o.addProperty("versionCode", code);
        o.addProperty("minVersionCode", store.minVersionCode);
        return Resp.json(o);
    }

    // ---- push tokens and folder blacklist ----

    private Resp tokens(Req r) {
        // A device drops its own registration by id, with or without a valid token: on account
        // removal the app sends the token it cached in Prefs, which may be missing or already revoked
        // by the logout running beside it, and it drops local data only when this call succeeds.
        if (r.is("DELETE", "tokens", "deviceid", "*")) {
            store.pushTokens.remove(r.arg(0));
            return Resp.empty();
        }
        Store.User u = r.auth();
        if (r.is("POST", "tokens")) {
            JsonObject o = r.jsonObject();
            if (Store.str(o, "token").isEmpty() || Store.str(o, "deviceId").isEmpty()) throw new HttpError(400, "token and deviceId are required");
            JsonElement p = o.get("provider");
            String provider = p == null || p.isJsonNull() ? "GOOGLE" : p.isJsonObject() ? Store.str(p.getAsJsonObject(), "name") : p.getAsString();
            JsonObject t = o.deepCopy();
            t.addProperty("provider", provider);
            t.addProperty("registeredBy", u.email);
            store.pushTokens.put(Store.str(o, "deviceId"), t);
            return Resp.empty();
        }
        if (r.is("GET", "tokens", "blacklist", "devices", "*")) {
            JsonObject folders = new JsonObject();
            for (String f : u.blacklist.getOrDefault(r.arg(0), Set.of())) {
                JsonObject fo = new JsonObject();
                fo.addProperty("name", f);
                folders.add(f, fo);
            }
            JsonObject o = new JsonObject();
            o.addProperty("email", u.email);
            o.addProperty("deviceId", r.arg(0));
            o.add("folders", folders);
            return Resp.json(o);
        }
        if (r.is("POST", "tokens", "blacklist", "devices", "*")) {
            String folder = Store.str(r.jsonObject(), "folder");
            u.folder(folder);
            u.blacklist.computeIfAbsent(r.arg(0), k -> new LinkedHashSet<>()).add(folder);
            return Resp.empty();
        }
        if (r.is("DELETE", "tokens", "blacklist", "devices", "*", "*")) {
            Set<String> s = u.blacklist.get(r.arg(0));
            if (s == null || !s.remove(r.arg(1))) throw new HttpError(404, "folder not blacklisted");
            return Resp.empty();
        }
        if (r.is("DELETE", "tokens", "blacklist", "devices", "*")) {
            u.blacklist.remove(r.arg(0));
            return Resp.empty();
        }
        throw new HttpError(404, "no route");
    }

    // ---- helpers ----

    static Map<String, String> form(String s) {
        Map<String, String> m = new LinkedHashMap<>();
        if (s == null || s.isEmpty()) return m;
        for (String kv : s.split("&")) {
            int i = kv.indexOf('=');
            String k = i < 0 ? kv : kv.substring(0, i), v = i < 0 ? "" : kv.substring(i + 1);
            m.put(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
        }
        return m;
    }

    static String enc(String s) {
        return URLEncoder.encode(s, StandardCharsets.UTF_8);
    }

    private static String cookie(Req r, String name) {
        List<String> all = r.ex.getRequestHeaders().get("Cookie");
        if (all == null) return null;
        for (String h : all) for (String c : h.split(";")) {
            String[] kv = c.trim().split("=", 2);
            if (kv.length == 2 && kv[0].equals(name)) return kv[1];
        }
        return null;
    }
}
