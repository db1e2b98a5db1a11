/*
 * Checks Prefs.isQuietTime for a quiet window that wraps past midnight, by moving the JVM's
 * default time zone so the local clock reads each chosen time now. The default zone in force when
 * the test object is built is kept in a field and restored after every test, so later tests run in
 * the usual zone.
 */
package lv.inbox.mailapp.util;

import android.content.Context;
import android.preference.PreferenceManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.Calendar;
import java.util.SimpleTimeZone;
import java.util.TimeZone;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class PrefsTest {

    private final TimeZone zone = TimeZone.getDefault();

    @After
    public void restoreZone() {
        TimeZone.setDefault(zone);
    }

    /** Moves the default zone so that the device's clock reads hour:minute now. */
    private static void clockAt(int hour, int minute) {
        Calendar utc = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        // Minutes to add to UTC so local time reads hour:minute; at 10:15 UTC, clockAt(23, 30)
        // gives 1410 - 615 = 795 and clockAt(3, 0) gives 180 - 615 = -435. Seconds are dropped, so
        // the local clock sits within a minute of the target.
        int offset = hour * 60 + minute - (utc.get(Calendar.HOUR_OF_DAY) * 60 + utc.get(Calendar.MINUTE));
        TimeZone.setDefault(new SimpleTimeZone(offset * 60000, "test"));
    }

    // NotificationBroadcastReceiver silences a notice when prefs.isQuietTime().
    @Test
    public void quietTimeRunsAcrossMidnight() {
        Context context = RuntimeEnvironment.getApplication();
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putBoolean(Prefs.KEY_QUIET_ENABLED, true)
                .putString(Prefs.KEY_QUIET_FROM, "22:00").putString(Prefs.KEY_QUIET_TO, "08:00").commit();
        Prefs prefs = new Prefs(context, new AppConf(context));

        // From 22:00 to 08:00 crosses midnight: 23:30 and 03:00 are inside, 12:00 and 20:30
        // outside, so a plain from <= now < to test would wrongly call the first two loud.
        int[][] times = {{23, 30}, {3, 0}, {12, 0}, {20, 30}};
        boolean[] quiet = {true, true, false, false};
        for (int i = 0; i < times.length; i++) {
            clockAt(times[i][0], times[i][1]);
            // The message names the failing time, printed without zero padding, such as "3:0" for
            // 03:00.
            assertEquals(times[i][0] + ":" + times[i][1], quiet[i], prefs.isQuietTime());
        }

        // The same Prefs object is reused, so the test expects the switch to be read at call time:
        // off means not quiet even at 23:30, inside the window.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean(Prefs.KEY_QUIET_ENABLED, false).commit();
        clockAt(23, 30);
        assertEquals(false, prefs.isQuietTime());
    }
}
