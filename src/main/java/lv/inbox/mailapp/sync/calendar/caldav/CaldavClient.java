/*
 * Speaks CalDAV over OkHttp for the sync code. listCalendars sends a Depth 1 PROPFIND to the
 * calendar home and keeps only calendar collections, listEvents sends a calendar-query REPORT for
 * VEVENTs, and putEvent and deleteEvent write single resources with If-Match or If-None-Match
 * preconditions. Every request is built by authorized, which adds the bearer token, and goes
 * through execute, which turns a non-2xx status into HttpException carrying the code. Multistatus
 * answers are split by multistatus into DAV:response elements, which child and text then read.
 */
package lv.inbox.mailapp.sync.calendar.caldav;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import java.io.IOException;
import java.io.StringReader;
import java.net.URI;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.xml.sax.InputSource;

/**
 * The HTTP side of calendar sync: lists the calendars under the calendar home, fetches their
 * events with ETags, and puts or deletes single events. Requests carry the account's bearer token.
 */
public class CaldavClient {

    private static final String DAV = "DAV:";
    private static final String CALDAV = "urn:ietf:params:xml:ns:caldav";
    private static final String CALSERVER = "http://calendarserver.org/ns/";
    private static final MediaType XML = MediaType.get("application/xml; charset=utf-8");
    private static final MediaType ICS = MediaType.get("text/calendar; charset=utf-8");

    /**
     * Asks for resourcetype, to tell calendars from other collections, plus displayname and the
     * calendarserver.org CTag of each member of the home.
     */
    private static final String LIST_CALENDARS = "<?xml version=\"1.0\" encoding=\"utf-8\"?>"
            + "<d:propfind xmlns:d=\"DAV:\" xmlns:cs=\"" + CALSERVER + "\"><d:prop>"
            + "<d:resourcetype/><d:displayname/><cs:getctag/></d:prop></d:propfind>";

    /**
     * The nested comp-filter matches only VCALENDAR objects holding a VEVENT, and each match
     * returns its ETag and full iCalendar text.
     */
    private static final String QUERY_EVENTS = "<?xml version=\"1.0\" encoding=\"utf-8\"?>"
            + "<c:calendar-query xmlns:d=\"DAV:\" xmlns:c=\"" + CALDAV + "\">"
            + "<d:prop><d:getetag/><c:calendar-data/></d:prop>"
            + "<c:filter><c:comp-filter name=\"VCALENDAR\"><c:comp-filter name=\"VEVENT\"/></c:comp-filter></c:filter>"
            + "</c:calendar-query>";

    public static class RemoteCalendar {
        public String href;
        public String displayName;
        public String ctag;
    }

    public static class RemoteEvent {
        public String href;
        public String etag;
        public String data;
    }

    /** An HTTP answer outside 2xx; code 412 means the ETag no longer matches. */
    public static class HttpException extends IOException {
        public final int code;

        /**
         * Only execute creates these; the message is the status code followed by the response's
         * reason phrase.
         */
        HttpException(int code, String message) {
            super(code + " " + message);
            this.code = code;
        }
    }

    private final URI home;
    private final OkHttpClient httpClient;
    private final String token;

    public CaldavClient(URI home, OkHttpClient httpClient, String token) {
        // A home without the trailing slash would resolve calendar names against its parent.
        this.home = home.getPath().endsWith("/") ? home : URI.create(home + "/");
        this.httpClient = httpClient;
        this.token = token;
    }

    public List<RemoteCalendar> listCalendars() throws Exception {
        List<RemoteCalendar> calendars = new ArrayList<>();
        // Depth 1 covers the home and its direct members; any response whose resourcetype has no
        // CalDAV calendar element, such as a non-calendar collection, is dropped.
        for (Element response : multistatus(send("PROPFIND", home.toString(), "1", LIST_CALENDARS))) {
            Element resourceType = child(response, DAV, "resourcetype");
            if (resourceType == null || resourceType.getElementsByTagNameNS(CALDAV, "calendar").getLength() == 0) {
                continue;
            }
            RemoteCalendar calendar = new RemoteCalendar();
            calendar.href = text(response, DAV, "href");
            calendar.displayName = text(response, DAV, "displayname");
            calendar.ctag = text(response, CALSERVER, "getctag");
            calendars.add(calendar);
        }
        return calendars;
    }

    public List<RemoteEvent> listEvents(String calendarHref) throws Exception {
        List<RemoteEvent> events = new ArrayList<>();
        // The calendar href is resolved against home first; responses without calendar-data are
        // left out, so callers can rely on data being non-null.
        for (Element response : multistatus(send("REPORT", resolve(calendarHref), "1", QUERY_EVENTS))) {
            RemoteEvent event = new RemoteEvent();
            event.href = text(response, DAV, "href");
            event.etag = text(response, DAV, "getetag");
            event.data = text(response, CALDAV, "calendar-data");
            if (event.data != null) {
                events.add(event);
            }
        }
        return events;
    }

    /**
     * Creates (etag null) or replaces the event at href; returns the new ETag, or null when the
     * server sends none.
     */
    public String putEvent(String href, String etag, String ics) throws IOException {
        // If-None-Match: * makes a create fail with 412 when something already exists at href, and
        // If-Match makes a replace fail with 412 when the server's ETag differs; CaldavFacade
        // handles that 412 as a conflict.
        Request.Builder request = authorized(resolve(href)).put(RequestBody.create(ics, ICS));
        if (etag == null) {
            request.header("If-None-Match", "*");
        } else {
            request.header("If-Match", etag);
        }
        try (Response response = execute(request)) {
            // A null return is stored as the local ETag, so the next pull never finds it equal and
            // reads the server copy again.
            return response.header("ETag");
        }
    }

    public void deleteEvent(String href, String etag) throws IOException {
        Request.Builder request = authorized(resolve(href)).delete();
        // Without an ETag the DELETE is unconditional; with one, a changed resource gives 412,
        // which is rethrown below.
        if (etag != null) {
            request.header("If-Match", etag);
        }
        try {
            execute(request).close();
        } catch (HttpException e) {
            // Already gone on the server: the goal is reached.
            if (e.code != 404) {
                throw e;
            }
        }
    }

    private String resolve(String href) {
        // An absolute-path href keeps home's scheme and host but replaces its path; a relative one
        // lands under home, e.g. home path /dav/home/ with href work/ gives /dav/home/work/.
        return home.resolve(href).toString();
    }

    private Request.Builder authorized(String url) {
        return new Request.Builder().url(url).header("Authorization", "Bearer " + token);
    }

    /**
     * On success the open response goes to the caller, who must close it; on failure it is closed
     * here before the throw.
     */
    private Response execute(Request.Builder request) throws IOException {
        Response response = httpClient.newCall(request.build()).execute();
        if (!response.isSuccessful()) {
            response.close();
            throw new HttpException(response.code(), response.message());
        }
        return response;
    }

    private String send(String method, String url, String depth, String body) throws IOException {
        // The body is read inside the try, so it is fully consumed before the response closes.
        Request.Builder request = authorized(url).header("Depth", depth).method(method, RequestBody.create(body, XML));
        try (Response response = execute(request)) {
            return response.body().string();
        }
    }

    private static List<Element> multistatus(String xml) throws Exception {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        // Needed for the getElementsByTagNameNS lookups by DAV: and CalDAV namespace, which match
        // nothing on a parser without namespaces.
        factory.setNamespaceAware(true);
        try {
            // A multistatus body has no document type, so one (and its entities) is refused.
            factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
        } catch (ParserConfigurationException notXerces) {
            // Android's own parser knows no such feature and reads no external entities.
        }
        Document document = factory.newDocumentBuilder().parse(new InputSource(new StringReader(xml)));
        // Collects every DAV:response at any depth in document order; a body with none gives an
        // empty list.
        NodeList nodes = document.getElementsByTagNameNS(DAV, "response");
        List<Element> responses = new ArrayList<>();
        for (int i = 0; i < nodes.getLength(); i++) {
            responses.add((Element) nodes.item(i));
        }
        return responses;
    }

    private static Element child(Element parent, String ns, String name) {
        // Searches all descendants, not only direct children, and takes the first match in
        // document order.
        NodeList nodes = parent.getElementsByTagNameNS(ns, name);
        return nodes.getLength() == 0 ? null : (Element) nodes.item(0);
    }

    private static String text(Element parent, String ns, String name) {
        Node node = child(parent, ns, name);
        return node == null ? null : node.getTextContent().trim();
    }
}
