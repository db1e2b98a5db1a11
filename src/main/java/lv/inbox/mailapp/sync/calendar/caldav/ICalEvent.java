/*
 * Converts between one VEVENT of iCalendar text and the flat fields the sync code copies to and
 * from CalendarContract rows. parse unfolds continuation lines, then walks the properties of the
 * first VEVENT, skipping nested components, splitting each line at its first unquoted colon and
 * reading dates in the zone given by Z, TZID or the device default. toICalendar writes a whole
 * VCALENDAR with all times in UTC; appendText and unescape escape and unescape text values so they
 * round-trip.
 */
package lv.inbox.mailapp.sync.calendar.caldav;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * The VEVENT fields the device calendar keeps, read from and written to iCalendar text
 * (RFC 5545). Other properties and components (VALARM, VTIMEZONE, RDATE, EXDATE) are not
 * mapped.
 */
public class ICalEvent {

    /**
     * 86,400,000 ms, the length of one all-day event.
     */
    private static final long DAY_MS = 24L * 60 * 60 * 1000;

    public String uid;
    public String summary;
    public String description;
    public String location;
    /** Milliseconds since the epoch; for all-day events UTC midnight, as the provider wants it. */
    public long dtStart;
    public long dtEnd;
    public boolean allDay;
    /** RRULE and DURATION as given; a recurring event has a DURATION in place of its end. */
    public String rrule;
    public String duration;
    /** Time zone id of DTSTART (UTC for all-day events). */
    public String timeZone = "UTC";

    /**
     * Reads the first VEVENT of a VCALENDAR; returns null when there is none.
     */
    public static ICalEvent parse(String ics) throws ParseException {
        // Unfolding: CRLF becomes LF and a break followed by a space or tab is removed, so
        // SUMMARY:Hol, CRLF, space, iday reads as SUMMARY:Holiday.
        String[] lines = ics.replace("\r\n", "\n").replace("\n ", "").replace("\n\t", "").split("\n");
        ICalEvent event = null;
        boolean hasEnd = false;
        int nested = 0;
        for (String line : lines) {
            // Lines before the first BEGIN:VEVENT are ignored, and the loop ends at its END, so
            // only that event is read.
            if (line.equals("BEGIN:VEVENT") && event == null) {
                event = new ICalEvent();
                continue;
            }
            if (event == null) {
                continue;
            }
            // nested counts open sub-components such as VALARM; their properties are skipped, and
            // an END at depth 0 closes the VEVENT.
            if (line.startsWith("BEGIN:")) {
                nested++;
            } else if (line.startsWith("END:")) {
                if (nested == 0) {
                    break;
                }
                nested--;
            }
            if (nested > 0) {
                continue;
            }
            // Splits at the first colon outside double quotes, since a quoted TZID parameter may
            // contain colons; lines without one are ignored.
            int colon = valueStart(line);
            if (colon < 0) {
                continue;
            }
            String head = line.substring(0, colon);
            String value = line.substring(colon + 1);
            String[] params = head.split(";");
            // params[0] is the property name, matched case-insensitively; the rest are parameters
            // such as TZID.
            String name = params[0].toUpperCase(Locale.ROOT);
            switch (name) {
                case "UID":
                    event.uid = value;
                    break;
                case "SUMMARY":
                    event.summary = unescape(value);
                    break;
                case "DESCRIPTION":
                    event.description = unescape(value);
                    break;
                case "LOCATION":
                    event.location = unescape(value);
                    break;
                case "DTSTART":
                    // An 8-character value is a DATE (yyyyMMdd) and marks an all-day event, read
                    // at UTC midnight; longer values are date-times.
                    event.allDay = value.length() == 8;
                    event.timeZone = event.allDay ? "UTC" : zoneOf(params, value);
                    event.dtStart = parseTime(value, event.timeZone);
                    break;
                case "DTEND":
                    // DTEND picks its own zone, which may differ from DTSTART's.
                    event.dtEnd = parseTime(value, value.length() == 8 ? "UTC" : zoneOf(params, value));
                    hasEnd = true;
                    break;
                case "RRULE":
                    event.rrule = value;
                    break;
                case "DURATION":
                    event.duration = value;
                    break;
            }
        }
        // E.g. an all-day start with no DTEND gets an end 86,400,000 ms later.
        if (event != null && !hasEnd) {
            // RFC 5545 3.6.1: without DTEND a date event lasts one day, a date-time event no time.
            event.dtEnd = event.allDay ? event.dtStart + DAY_MS : event.dtStart;
        }
        return event;
    }

    public String toICalendar() {
        StringBuilder sb = new StringBuilder();
        sb.append("BEGIN:VCALENDAR\r\nVERSION:2.0\r\nPRODID:-//lv.inbox.mailapp//calendar sync//EN\r\n");
        sb.append("BEGIN:VEVENT\r\n");
        sb.append("UID:").append(uid).append("\r\n");
        sb.append("DTSTAMP:").append(format("yyyyMMdd'T'HHmmss'Z'", System.currentTimeMillis())).append("\r\n");
        if (allDay) {
            sb.append("DTSTART;VALUE=DATE:").append(format("yyyyMMdd", dtStart)).append("\r\n");
            // A set DURATION replaces DTEND; otherwise an all-day end is at least one day after
            // the start, because a DATE end is exclusive.
            sb.append(duration != null ? "DURATION:" + duration
                    : "DTEND;VALUE=DATE:" + format("yyyyMMdd", Math.max(dtEnd, dtStart + DAY_MS))).append("\r\n");
        } else {
            sb.append("DTSTART:").append(format("yyyyMMdd'T'HHmmss'Z'", dtStart)).append("\r\n");
            sb.append(duration != null ? "DURATION:" + duration
                    : "DTEND:" + format("yyyyMMdd'T'HHmmss'Z'", Math.max(dtEnd, dtStart))).append("\r\n");
        }
        if (rrule != null) {
            sb.append("RRULE:").append(rrule).append("\r\n");
        }
        appendText(sb, "SUMMARY", summary);
        appendText(sb, "DESCRIPTION", description);
        appendText(sb, "LOCATION", location);
        sb.append("END:VEVENT\r\nEND:VCALENDAR\r\n");
        return sb.toString();
    }

    private static int valueStart(String line) {
        boolean quoted = false;
        for (int i = 0; i < line.length(); i++) {
            char c = line.charAt(i);
            if (c == '"') {
                quoted = !quoted;
            } else if (c == ':' && !quoted) {
                return i;
            }
        }
        return -1;
    }

    private static String zoneOf(String[] params, String value) {
        // A trailing Z means UTC and wins over any TZID.
        if (value.endsWith("Z")) {
            return "UTC";
        }
        for (String param : params) {
            if (param.toUpperCase(Locale.ROOT).startsWith("TZID=")) {
                // Quotes are removed, so TZID="Zone/Name" gives Zone/Name; an id Java does not
                // know makes TimeZone.getTimeZone fall back to GMT.
                return param.substring(5).replace("\"", "");
            }
        }
        // A floating time is read in the device's zone.
        return TimeZone.getDefault().getID();
    }

    private static long parseTime(String value, String zone) throws ParseException {
        // The Z is removed because the pattern has none and the zone is already set on the
        // formatter.
        String pattern = value.length() == 8 ? "yyyyMMdd" : "yyyyMMdd'T'HHmmss";
        SimpleDateFormat f = new SimpleDateFormat(pattern, Locale.ROOT);
        f.setTimeZone(TimeZone.getTimeZone(zone));
        return f.parse(value.replace("Z", "")).getTime();
    }

    private static String format(String pattern, long time) {
        SimpleDateFormat f = new SimpleDateFormat(pattern, Locale.ROOT);
        // Output is UTC, matching the Z suffix and the UTC midnight of all-day values.
        f.setTimeZone(TimeZone.getTimeZone("UTC"));
        return f.format(new Date(time));
    }

    private static void appendText(StringBuilder sb, String name, String value) {
        if (value == null || value.isEmpty()) {
            return;
        }
        // Backslash is escaped first so the backslashes added for semicolons, commas and newlines
        // are not doubled.
        sb.append(name).append(':').append(value.replace("\\", "\\\\").replace(";", "\\;")
                .replace(",", "\\,").replace("\r\n", "\\n").replace("\n", "\\n")).append("\r\n");
    }

    private static String unescape(String value) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            // A backslash before n or N gives a newline, before any other character gives that
            // character; a lone trailing backslash is kept.
            if (c == '\\' && i + 1 < value.length()) {
                char n = value.charAt(++i);
                sb.append(n == 'n' || n == 'N' ? '\n' : n);
            } else {
                sb.append(c);
            }
        }
        return sb.toString();
    }
}
