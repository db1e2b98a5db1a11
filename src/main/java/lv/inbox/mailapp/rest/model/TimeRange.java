/*
 * Minute-of-day window: both ends become minutes since midnight.
 */
package lv.inbox.mailapp.rest.model;

/**
 * A daily window from a start time (inclusive) to an end time (exclusive). An end before the
 * start means the window runs across midnight, as the quiet time 22:00 to 08:00 does.
 */
public class TimeRange {
    private final int fromMinutes;
    private final int toMinutes;

    public TimeRange(int fromHour, int fromMinute, int toHour, int toMinute) {
        this.fromMinutes = fromHour * 60 + fromMinute;
        this.toMinutes = toHour * 60 + toMinute;
    }

    public boolean isInRange(int hourOfDay, int minute) {
        int at = hourOfDay * 60 + minute;
        if (fromMinutes <= toMinutes) {
            return at >= fromMinutes && at < toMinutes;
        }
        // 22:00 to 08:00 is 1320 to 480: 23:30 (1410) and 07:59 (479) are inside, while 08:00
        // (480) is not. Equal ends give an empty window.
        return at >= fromMinutes || at < toMinutes;
    }
}
