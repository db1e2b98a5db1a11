// Stand-in mail service, mail API: not the real service; folders, messages, flags, moves, search,
// _qsync deltas, send and drafts over the in-memory Store.
package stubs.mailserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import stubs.mailserver.MailServer.HttpError;
import stubs.mailserver.MailServer.Req;
import stubs.mailserver.MailServer.Resp;

final class MailApi {

    private static final Pattern REMOTE_IMG = Pattern.compile("(?i)(<img\\b[^>]*?\\ssrc\\s*=\\s*[\"'])(https?://[^\"']*)([\"'])");
    private final MailServer server;

    MailApi(MailServer server) {
        this.server = server;
    }

    Resp route(Req r) {
        Store.User u = r.auth();
        if (r.is("GET", "mailbox", "*", "info")) {
            long used = 0;
            for (Store.Folder f : u.folders.values()) for (Store.Msg m : f.msgs.values()) used += m.size();
            JsonObject quota = new JsonObject();
            quota.addProperty("used", used);
            quota.addProperty("total", u.quotaTotal);
            JsonObject o = new JsonObject();
            o.addProperty("email", u.email);
            o.add("quota", quota);
            o.addProperty("plus", u.plus);
            return Resp.json(o);
        }
        if (r.is("GET", "mailbox", "*", "folders")) {
            JsonArray a = new JsonArray();
            for (Store.Folder f : u.folders.values()) a.add(folderJson(r.base, u, f));
            return Resp.json(a);
        }
        if (r.is("GET", "mailbox", "*", "folders", "*")) return Resp.json(folderJson(r.base, u, u.folder(r.arg(1))));
        if (r.is("PUT", "mailbox", "*", "folders", "*")) return putFolder(r, u, r.arg(1));
        if (r.is("DELETE", "mailbox", "*", "folders", "*")) {
            String name = r.arg(1);
            u.folder(name);
            if (Store.SPECIAL.contains(name)) throw new HttpError(400, "system folder can't be deleted: " + name);
            u.folders.keySet().removeIf(k -> k.equals(name) || k.startsWith(name + "/"));
            return Resp.empty();
        }
        if (r.is("DELETE", "mailbox", "*", "folders", "*", "messages")) {
            Store.Folder f = u.folder(r.arg(1));
            // without msguids the whole folder is purged (MapiService.purgeFolder)
            for (long uid : r.q("msguids") == null ? new ArrayList<>(f.msgs.keySet()) : uidSet(r.q("msguids"))) f.expunge(uid);
            return Resp.empty();
        }
        if (r.is("POST", "mailbox", "*", "folders", "*", "messages", "_move")) {
            JsonObject o = r.jsonObject();
            String to = Store.str(o, "toFolder");
            if (to.isEmpty()) to = Store.str(o, "folder");
            move(u, u.folder(r.arg(1)), u.folder(to), longs(o.get("msguids")));
            return Resp.empty();
        }
        if (r.is("GET", "mailbox", "*", "folders", "*", "messages", "*")) return message(r, u);
        if (r.is("GET", "mailbox", "*", "folders", "*", "messages", "*", "raw")) {
            return Resp.text("message/rfc822", Mime.raw(msg(u.folder(r.arg(1)), r.arg(2))));
        }
        if (r.is("GET", "mailbox", "*", "folders", "*", "messages", "*", "attachments", "*")) {
            Store.Msg m = msg(u.folder(r.arg(1)), r.arg(2));
            Store.Att a = m.atts.stream().filter(x -> String.valueOf(x.id).equals(r.arg(3))).findFirst()
                    .orElseThrow(() -> new HttpError(404, "no such attachment"));
            return new Resp(200, a.mime, a.data)
                    .header("Content-Disposition", "attachment; filename=\"" + a.name.replace("\"", "") + "\"");
        }
        if (r.is("POST", "mailbox", "*", "folders", "*", "msguids")) {
            Store.Folder f = u.folder(r.arg(1));
            List<Store.Msg> list = new ArrayList<>();
            for (long uid : longs(r.jsonObject().get("msguids"))) {
                Store.Msg m = f.msgs.get(uid);
                if (m != null) list.add(m);
            }
            return Resp.json(messageList(r.base, u, f, list, list.size()));
        }
        if (r.is("GET", "mailbox", "*", "folders", "*", "msguids")) {
            Store.Folder f = u.folder(r.arg(1));
            JsonObject o = new JsonObject();
            o.addProperty("fetch", true);
            JsonArray a = new JsonArray();
            // newest first: the app stores the set reversed and fills its newest rows first
            f.msgs.descendingKeySet().forEach(a::add);
            o.add("msguids", a);
            o.add("state", state(f));
            return Resp.json(o);
        }
        if (r.is("PUT", "mailbox", "*", "folders", "*", "messages")) {
            Store.Folder f = u.folder(r.arg(1));
            JsonObject o = r.jsonObject();
            JsonObject fl;
            try {
                fl = o.getAsJsonObject("update").getAsJsonObject("flag");
            } catch (RuntimeException e) {
                throw new HttpError(400, "update.flag is required");
            }
            String flag = Mime.flag(Store.str(fl, "flag"));
            boolean set = fl.get("set").getAsBoolean();
            for (long uid : longs(o.get("msguids"))) {
                Store.Msg m = f.msgs.get(uid);
                if (m != null) f.setFlag(m, flag, set);
            }
            return Resp.empty();
        }
        if (r.is("DELETE", "mailbox", "*", "folders", "*", "_recent")) {
            u.folder(r.arg(1)).recent.clear();
            return Resp.empty();
        }
        if (r.is("GET", "mailbox", "*", "folders", "*", "messages")) return search(r, u);
        if (r.is("POST", "mailbox", "*", "folders", "*", "messages")) return saveDraft(r, u, u.folder(r.arg(1)));
        if (r.is("GET", "mailbox", "*", "folders", "*", "_qsync")) return qsync(r, u.folder(r.arg(1)));
        if (r.is("POST", "mailbox", "batch")) {
            for (JsonElement e : r.json().getAsJsonArray()) {
                JsonObject b = e.getAsJsonObject();
                Store.Folder f = u.folder(Store.str(b, "folder"));
                // an entry without msguids empties the folder (PurgeBatch)
                List<Long> uids = b.has("msguids") ? longs(b.get("msguids")) : new ArrayList<>(f.msgs.keySet());
                for (long uid : uids) f.expunge(uid);
            }
            return Resp.empty();
        }
        if (r.is("POST", "v2", "mailbox", "*", "folders", "*", "messages", "*", "*")) return action(r, u);
        if (r.is("POST", "message", "send")) return send(r, u);
        throw new HttpError(404, "no route for " + r.method + " /" + String.join("/", r.seg));
    }

    private Resp putFolder(Req r, Store.User u, String name) {
        String body = r.bodyText().trim();
        if (body.isEmpty()) {
            if (u.folders.containsKey(name)) throw new HttpError(409, "folder exists: " + name);
            if (name.isBlank() || name.endsWith("/")) throw new HttpError(400, "bad folder name");
            server.store.createFolder(u, name);
            return Resp.empty();
        }
        String to = Store.str(r.jsonObject(), "name");
        u.folder(name);
        if (Store.SPECIAL.contains(name)) throw new HttpError(400, "system folder can't be renamed: " + name);
        if (to.isBlank() || u.folders.containsKey(to)) throw new HttpError(409, "bad or existing folder name: " + to);
        Map<String, Store.Folder> renamed = new java.util.LinkedHashMap<>();
        u.folders.forEach((k, f) -> {
            String nk = k.equals(name) ? to : k.startsWith(name + "/") ? to + k.substring(name.length()) : k;
            f.name = nk;
            renamed.put(nk, f);
        });
        u.folders.clear();
        u.folders.putAll(renamed);
        return Resp.empty();
    }

    private void move(Store.User u, Store.Folder from, Store.Folder to, List<Long> uids) {
        if (from == to) throw new HttpError(400, "source and target are the same folder");
        for (long uid : uids) {
            Store.Msg m = from.expunge(uid);
            if (m != null) to.append(m.copy(), false);
        }
    }

    private Resp message(Req r, Store.User u) {
        Store.Folder f = u.folder(r.arg(1));
        Store.Msg m = msg(f, r.arg(2));
        if (!"true".equals(r.q("peek"))) f.setFlag(m, "SEEN", true);
        String type = r.q("txttype") == null ? "html" : r.q("txttype").toLowerCase(Locale.ROOT);
        String text;
        boolean blocked = false;
        if (type.equals("html")) {
            text = m.html ? m.body : "<div>" + Mime.escapeHtml(m.body).replace("\n", "<br>") + "</div>";
            if (!"true".equals(r.q("remote_images"))) {
                Matcher im = REMOTE_IMG.matcher(text);
                StringBuilder b = new StringBuilder();
                while (im.find()) {
                    if (im.group(2).startsWith(r.base)) continue;
                    blocked = true;
                    im.appendReplacement(b, Matcher.quoteReplacement(im.group(1) + im.group(3) + " data-blocked-src=\"" + im.group(2) + "\""));
                }
                im.appendTail(b);
                text = b.toString();
            }
        } else {
            text = m.html ? Mime.htmlToText(m.body) : m.body;
        }
        long maxlen = r.q("maxlen") == null ? 0 : Long.parseLong(r.q("maxlen"));
        if (maxlen > 0 && text.length() > maxlen) text = text.substring(0, (int) maxlen);
        JsonObject o = envelope(r.base, u, f, m);
        JsonArray atts = new JsonArray(), emls = new JsonArray();
        for (Store.Att a : m.atts) {
            JsonObject ao = new JsonObject();
            ao.addProperty("id", a.id);
            ao.addProperty("name", a.name);
            ao.addProperty("mime", a.mime);
            ao.addProperty("size", a.data.length);
            ao.addProperty("href", o.get("href").getAsString() + "/attachments/" + a.id);
            (a.mime.equalsIgnoreCase("message/rfc822") ? emls : atts).add(ao);
        }
        o.add("attachments", atts);
        o.add("emls", emls);
        o.addProperty("hasHtml", m.html);
        o.addProperty("hasPlain", !m.html);
        o.addProperty("messageText", text);
        o.addProperty("hasBlockedImages", blocked);
        o.addProperty("texttype", type.equals("html") ? "HTML" : "PLAIN");
        return Resp.json(o);
    }

    private Resp search(Req r, Store.User u) {
        Store.Folder f = u.folder(r.arg(1));
        List<String> terms = List.of("UNDELETED"), sort = List.of("(REVERSE ARRIVAL)");
        if (r.q("query") != null) {
            JsonObject q = MailServer.GSON.fromJson(r.q("query"), JsonObject.class);
            if (q.has("searchTerms")) terms = strings(q.getAsJsonArray("searchTerms"));
            if (q.has("sortTerms")) sort = strings(q.getAsJsonArray("sortTerms"));
        }
        Predicate<Store.Msg> p = Search.parse(terms);
        List<Store.Msg> found = f.msgs.values().stream().filter(p).sorted(Search.sort(sort)).collect(Collectors.toList());
        int limit = r.q("limit") == null ? 25 : Integer.parseInt(r.q("limit"));
        return Resp.json(messageList(r.base, u, f, found.subList(0, Math.min(limit, found.size())), found.size()));
    }

    /** Everything changed since highestmodseq (new mail included), and uids expunged since then. */
    private Resp qsync(Req r, Store.Folder f) {
        long since = r.q("highestmodseq") == null ? 0 : Long.parseLong(r.q("highestmodseq"));
        long uidvalidity = r.q("uidvalidity") == null ? f.uidvalidity : Long.parseLong(r.q("uidvalidity"));
        JsonArray changes = new JsonArray(), vanished = new JsonArray();
        if (uidvalidity == f.uidvalidity) {
            for (Store.Msg m : f.msgs.descendingMap().values()) {
                if (m.modseq <= since) continue;
                JsonObject c = new JsonObject();
                c.addProperty("msguid", m.uid);
                JsonArray flags = new JsonArray();
                m.flags.forEach(flags::add);
                c.add("flags", flags);
                changes.add(c);
            }
            for (long[] v : f.vanished) if (v[1] > since) vanished.add(v[0]);
        }
        JsonObject van = new JsonObject();
        van.add("msguids", vanished);
        JsonObject delta = new JsonObject();
        delta.add("flagChanges", changes);
        delta.add("vanished", van);
        JsonObject o = new JsonObject();
        o.add("state", state(f));
        o.add("delta", delta);
        return Resp.json(o);
    }

    private Resp action(Req r, Store.User u) {
        Store.Folder f = u.folder(r.arg(1));
        Store.Msg m = msg(f, r.arg(2));
        String sender = m.from.length > 0 ? m.from[0].address.toLowerCase(Locale.ROOT) : null;
        switch (r.arg(3)) {
            case "unsubscribe": {
                if (m.unsubscribe == null) throw new HttpError(404, "message offers no unsubscribe");
                u.unsubscribed.add(m.unsubscribe);
                return Resp.json(Map.of("url", m.unsubscribe));
            }
            case "blockSender":
                if (sender == null) throw new HttpError(400, "message has no sender");
                u.blocked.add(sender);
                return Resp.empty();
            case "report":
                if (sender != null) u.blocked.add(sender);
                if (f != u.folder(Store.SPAM)) move(u, f, u.folder(Store.SPAM), List.of(m.uid));
                return Resp.empty();
            case "notSpam":
                if (sender != null) u.blocked.remove(sender);
                if (f != u.folder(Store.INBOX)) move(u, f, u.folder(Store.INBOX), List.of(m.uid));
                return Resp.empty();
            default:
                throw new HttpError(404, "no such action: " + r.arg(3));
        }
    }

    // ---- send and drafts ----

    /** The multipart body MailerRequestBuilder writes, as a message from u. */
    private Store.Msg compose(Req r, Store.User u, List<Mime.Part> parts, List<String> bad) {
        Store.Msg m = new Store.Msg();
        Map<String, List<Store.Addr>> rcpt = Map.of("to", new ArrayList<>(), "cc", new ArrayList<>(), "bcc", new ArrayList<>());
        TreeMap<Integer, String> refs = new TreeMap<>();
        String personal = u.fullName(), refFolder = null, refUid = null;
        for (Mime.Part p : parts) {
            Matcher im = Pattern.compile("(to|cc|bcc)\\[(\\d+)]").matcher(p.name == null ? "" : p.name);
            if (p.filename != null) {
                String mime = p.contentType == null ? "application/octet-stream" : p.contentType.split(";")[0].trim();
                m.atts.add(new Store.Att(m.atts.size() + 1, p.filename, mime, p.data));
            } else if (im.matches()) {
                Store.Addr a = Mime.parseAddress(p.text());
                if (a == null) bad.add(p.text());
                else rcpt.get(im.group(1)).add(a);
            } else if (p.name == null) {
                continue;
            } else if (p.name.equals("subject")) m.subject = p.text();
            else if (p.name.equals("message")) m.body = p.text();
            else if (p.name.equals("texttype")) m.html = p.text().equalsIgnoreCase("HTML");
            else if (p.name.equals("personal-from")) personal = p.text();
            else if (p.name.equals("flag")) m.flags.add(Mime.flag(p.text()));
            else if (p.name.equals("ref-message.folder")) refFolder = p.text();
            else if (p.name.equals("ref-message.msguid")) refUid = p.text();
            else if (p.name.startsWith("ref-message.attachment-refs[")) {
                refs.put(Integer.parseInt(p.name.replaceAll("\\D", "")), p.text());
            }
        }
        m.to = rcpt.get("to").toArray(new Store.Addr[0]);
        m.cc = rcpt.get("cc").toArray(new Store.Addr[0]);
        m.bcc = rcpt.get("bcc").toArray(new Store.Addr[0]);
        m.from = new Store.Addr[]{new Store.Addr(personal, u.email)};
        m.date = m.received = System.currentTimeMillis();
        m.messageId = "<" + server.store.newToken() + "@" + u.domainName + ">";
        if (refFolder != null && refUid != null) {
            Store.Folder rf = u.folder(refFolder);
            Store.Msg ref = msg(rf, refUid);
            for (String id : refs.values()) {
                Store.Att a = ref.atts.stream().filter(x -> String.valueOf(x.id).equals(id)).findFirst()
                        .orElseThrow(() -> new HttpError(400, "no attachment " + id + " in the referenced message"));
                m.atts.add(new Store.Att(m.atts.size() + 1, a.name, a.mime, a.data));
            }
            // the answered/forwarded mark belongs on the message replied to
            for (String fl : List.copyOf(m.flags)) {
                if (fl.equals("ANSWERED") || fl.equals("$Forwarded")) {
                    rf.setFlag(ref, fl, true);
                    m.flags.remove(fl);
                }
            }
        }
        return m;
    }

    private List<Mime.Part> parts(Req r) {
        r.read(server.store.maxMessageSize);
        if (r.tooLarge) throw new HttpError(413, "message larger than " + server.store.maxMessageSize + " bytes");
        return Mime.multipart(r.header("Content-Type"), r.body());
    }

    private Resp send(Req r, Store.User u) {
        List<String> bad = new ArrayList<>();
        Store.Msg m = compose(r, u, parts(r), bad);
        if (!bad.isEmpty()) throw new HttpError(400, "invalid recipient: " + String.join(", ", bad));
        Set<String> rcpts = new LinkedHashSet<>();
        for (Store.Addr[] list : new Store.Addr[][]{m.to, m.cc, m.bcc}) for (Store.Addr a : list) rcpts.add(a.address.toLowerCase(Locale.ROOT));
        if (rcpts.isEmpty()) throw new HttpError(400, "no recipient");
        m.flags.clear();
        m.flags.add("SEEN");
        long uid = u.folder(Store.SENT).append(m, false);
        JsonArray delivered = new JsonArray(), relayed = new JsonArray();
        for (String a : rcpts) {
            Store.User local = server.store.user(a);
            if (local != null) {
                server.store.deliver(local, m);
                delivered.add(a);
            } else {
                server.store.outbound.add(new String[]{u.email, a, m.subject});
                relayed.add(a);
            }
        }
        JsonObject o = new JsonObject();
        o.addProperty("msguid", uid);
        o.add("delivered", delivered);
        o.add("relayed", relayed);
        return Resp.json(o);
    }

    private Resp saveDraft(Req r, Store.User u, Store.Folder f) {
        Store.Msg m = compose(r, u, parts(r), new ArrayList<>());
        m.flags.add("DRAFT");
        JsonObject o = new JsonObject();
        o.addProperty("msguid", f.append(m, false));
        return Resp.json(o);
    }

    // ---- JSON ----

    JsonObject folderJson(String base, Store.User u, Store.Folder f) {
        JsonObject o = new JsonObject();
        o.addProperty("name", f.name.substring(f.name.lastIndexOf('/') + 1));
        o.addProperty("id", f.name);
        o.addProperty("fullname", f.name);
        o.addProperty("href", base + "/mailbox/" + u.email + "/folders/" + Mime.pathEncode(f.name));
        o.addProperty("unread", f.unread());
        o.addProperty("recent", f.recent.size());
        o.add("state", state(f));
        return o;
    }

    static JsonObject state(Store.Folder f) {
        JsonObject s = new JsonObject();
        s.addProperty("highestmodseq", f.modseq);
        s.addProperty("uidvalidity", f.uidvalidity);
        return s;
    }

    JsonObject envelope(String base, Store.User u, Store.Folder f, Store.Msg m) {
        JsonObject o = new JsonObject();
        o.addProperty("msgno", f.msgs.headMap(m.uid, true).size());
        o.addProperty("msguid", m.uid);
        o.add("from", addrs(m.from));
        o.add("to", addrs(m.to));
        o.add("replyTo", addrs(m.replyTo.length > 0 ? m.replyTo : m.from));
        o.addProperty("subject", m.subject);
        o.add("cc", addrs(m.cc));
        o.add("bcc", addrs(m.bcc));
        o.addProperty("date", Mime.date(m.date));
        o.addProperty("datetime", Mime.date(m.date));
        o.addProperty("recievedDate", Mime.date(m.received));
        o.addProperty("recievedDateTime", Mime.date(m.received));
        o.addProperty("size", m.size());
        JsonArray flags = new JsonArray();
        m.flags.forEach(flags::add);
        o.add("flags", flags);
        o.addProperty("folder", f.name);
        o.addProperty("hasAttachments", !m.atts.isEmpty());
        o.addProperty("href", base + "/mailbox/" + u.email + "/folders/" + Mime.pathEncode(f.name) + "/messages/" + m.uid);
        o.addProperty("authFail", false);
        return o;
    }

    private JsonObject messageList(String base, Store.User u, Store.Folder f, List<Store.Msg> list, int total) {
        JsonArray a = new JsonArray();
        for (Store.Msg m : list) a.add(envelope(base, u, f, m));
        JsonObject o = new JsonObject();
        o.add("messages", a);
        o.addProperty("total", total);
        o.add("state", state(f));
        return o;
    }

    private static JsonArray addrs(Store.Addr[] list) {
        JsonArray a = new JsonArray();
        for (Store.Addr x : list) {
            JsonObject o = new JsonObject();
            if (x.personal != null) o.addProperty("personal", x.personal);
            o.addProperty("address", x.address);
            a.add(o);
        }
        return a;
    }

    private static Store.Msg msg(Store.Folder f, String uid) {
        Store.Msg m;
        try {
            m = f.msgs.get(Long.parseLong(uid));
        } catch (NumberFormatException e) {
            throw new HttpError(400, "bad msguid: " + uid);
        }
        if (m == null) throw new HttpError(404, "no message " + uid + " in " + f.name);
        return m;
    }

    /** "1,2,5:7" or "1 2" */
    private static List<Long> uidSet(String s) {
        List<Long> out = new ArrayList<>();
        for (String p : s.trim().split("[,\\s]+")) {
            if (p.isEmpty()) continue;
            try {
                if (p.contains(":")) {
                    String[] ab = p.split(":");
                    for (long i = Long.parseLong(ab[0]); i <= Long.parseLong(ab[1]); i++) out.add(i);
                } else out.add(Long.parseLong(p));
            } catch (NumberFormatException e) {
                throw new HttpError(400, "bad msguids: " + s);
            }
        }
        return out;
    }

    private static List<Long> longs(JsonElement e) {
        if (e == null || !e.isJsonArray()) throw new HttpError(400, "msguids must be an array");
        List<Long> out = new ArrayList<>();
        for (JsonElement x : e.getAsJsonArray()) out.add(x.getAsLong());
        return out;
    }

    private static List<String> strings(JsonArray a) {
        List<String> out = new ArrayList<>();
        for (JsonElement e : a) out.add(e.getAsString());
        return out;
    }
}
