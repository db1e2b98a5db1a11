// Stand-in mail service, contacts and profile API: not the real service; an address book per user
// whose every change gets a sequence id, served as a snapshot and as a change stream (one JSON
// object per line).
package stubs.mailserver;

import com.google.gson.JsonObject;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Map;

import stubs.mailserver.MailServer.HttpError;
import stubs.mailserver.MailServer.Req;
import stubs.mailserver.MailServer.Resp;

final class ContactsApi {

    private static final String NDJSON = "application/x-ndjson; charset=utf-8";

    Resp route(Req r) {
        Store.User u = r.auth();
        Store.Contacts c = u.contacts;
        if (r.is("GET", "contacts", "profiles")) {
            if (c.lastProfile == null) throw new HttpError(404, "no profile uploaded");
            return Resp.json(c.lastProfile);
        }
        if (r.is("POST", "contacts", "profiles")) {
            JsonObject p = r.jsonObject();
            c.lastProfile = p;
            c.profiles.put(Store.str(p, "deviceId"), p);
            return Resp.empty();
        }
        if (r.is("GET", "contacts", "profiles", "device", "*")) {
            JsonObject p = c.profiles.get(r.arg(0));
            if (p == null) throw new HttpError(404, "no profile for device");
            return Resp.json(p);
        }
        if (r.is("GET", "contacts", "snapshot")) {
            StringBuilder b = new StringBuilder();
            b.append(line("seq", c.seq));
            for (JsonObject g : c.groups.values()) b.append(wrap("group", g));
            for (JsonObject o : c.contacts.values()) b.append(wrap("contact", o));
            b.append("{\"eof\":true}\n");
            return new Resp(200, NDJSON, b.toString().getBytes(StandardCharsets.UTF_8));
        }
        if (r.is("GET", "contacts", "sync", "*")) {
            long since = Long.parseLong(r.arg(0));
            StringBuilder b = new StringBuilder();
            if (since > c.seq) {
                // the client knows a future this server never had (restarted): start over
                b.append("{\"operation\":\"ReSync\",\"seq\":").append(c.seq).append("}\n");
            } else {
                for (JsonObject e : c.log) if (e.get("seq").getAsLong() > since) b.append(MailServer.GSON.toJson(e)).append('\n');
            }
            return new Resp(200, NDJSON, b.toString().getBytes(StandardCharsets.UTF_8));
        }
        if (r.is("DELETE", "contacts")) {
            c.contacts.clear();
            c.groups.clear();
            c.pics.clear();
            long seq = c.record("ReSync", null, null, null, null);
            return Resp.json(Map.of("seqId", seq));
        }
        if (r.is("POST", "contacts")) {
            JsonObject in = r.jsonObject();
            String id = "c" + c.nextId++;
            JsonObject stored = store(c, id, in);
            long seq = c.record("Add", "contactId", id, "contact", stored);
            JsonObject result = new JsonObject();
            result.add("contact", stored);
            JsonObject o = new JsonObject();
            o.add("result", result);
            o.addProperty("seqId", seq);
            return Resp.json(o);
        }
        if (r.is("PUT", "contacts", "*")) {
            JsonObject o = new JsonObject();
            if (!c.contacts.containsKey(r.arg(0))) {
                // seqId 0 tells the app the remote contact is gone
                o.addProperty("seqId", 0);
                return Resp.json(o);
            }
            JsonObject stored = store(c, r.arg(0), r.jsonObject());
            o.addProperty("seqId", c.record("Update", "contactId", r.arg(0), "contact", stored));
            o.add("request", stored);
            return Resp.json(o);
        }
        if (r.is("DELETE", "contacts", "*")) {
            if (c.contacts.remove(r.arg(0)) == null) throw new HttpError(404, "no such contact");
            c.pics.remove(r.arg(0));
            return Resp.json(Map.of("seqId", c.record("Remove", "contactId", r.arg(0), null, null)));
        }
        if (r.is("GET", "contacts", "*", "picture")) {
            if (!c.contacts.containsKey(r.arg(0))) throw new HttpError(404, "no such contact");
            byte[] pic = c.pics.get(r.arg(0));
            if (pic == null) throw new HttpError(404, "contact has no picture");
            String type = MailServer.imageType(pic);
            if ("image/png".equals(type) && r.q("w") != null) {
                // generated pictures are redrawn at the asked size; uploaded ones are sent as they are
                pic = Png.identicon(r.arg(0), Integer.parseInt(r.q("w")));
            }
            return new Resp(200, type == null ? "application/octet-stream" : type, pic);
        }
        throw new HttpError(404, "no route for " + r.method + " /" + String.join("/", r.seg));
    }

    /** Keeps the contact without its photo (served by /picture) and without the client's row id. */
    private static JsonObject store(Store.Contacts c, String id, JsonObject in) {
        JsonObject o = in.deepCopy();
        o.remove("localID");
        o.addProperty("id", id);
        if (o.has("photo") && !o.get("photo").isJsonNull() && !o.get("photo").getAsString().isEmpty()) {
            try {
                c.pics.put(id, Base64.getMimeDecoder().decode(o.get("photo").getAsString()));
            } catch (IllegalArgumentException e) {
                throw new HttpError(400, "photo is not base64");
            }
        }
        o.remove("photo");
        o.addProperty("hasPic", c.pics.containsKey(id));
        c.contacts.put(id, o);
        return o;
    }

    private static String wrap(String key, JsonObject o) {
        JsonObject w = new JsonObject();
        w.add(key, o);
        return MailServer.GSON.toJson(w) + "\n";
    }

    private static String line(String key, long v) {
        return "{\"" + key + "\":" + v + "}\n";
    }
}
