/*
 * Formats message dates for display in the device's locale and time format: a short form for lists
 * and a long form for headers.
 */
package lv.inbox.mailapp.util;

import android.content.Context;
import android.text.format.DateUtils;

import java.util.Calendar;
import java.util.Date;

public class DateUtil {

    /**
     * Short label for lists: the time for today, day and month within this year, else the date.
     * A null date gives "".
     */
    public static String dateToString(Date date, Context context) {
        if (date == null) return "";
        Calendar now = Calendar.getInstance();
        Calendar at = Calendar.getInstance();
        at.setTime(date);
        // Both fields must match, because DAY_OF_YEAR alone would treat the same day of an earlier
        // year as today; day 45 of last year would pass against day 45 now.
        if (now.get(Calendar.YEAR) == at.get(Calendar.YEAR)
                && now.get(Calendar.DAY_OF_YEAR) == at.get(Calendar.DAY_OF_YEAR)) {
            return android.text.format.DateFormat.getTimeFormat(context).format(date);
        }
        if (now.get(Calendar.YEAR) == at.get(Calendar.YEAR)) {
            return DateUtils.formatDateTime(context, date.getTime(),
                    DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_MONTH | DateUtils.FORMAT_NO_YEAR);
        }
        // Dates from other years, future ones included, fall through to the locale's numeric short
        // date, which shows the year.
        return android.text.format.DateFormat.getDateFormat(context).format(date);
    }

    /**
     * Full date and time, with weekday and year, for a message header. A null date gives "".
     */
    public static String dateToLongString(Date date, Context context) {
        if (date == null) return "";
        return DateUtils.formatDateTime(context, date.getTime(),
                DateUtils.FORMAT_SHOW_WEEKDAY | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_YEAR
                        | DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_ABBREV_MONTH);
    }
}
