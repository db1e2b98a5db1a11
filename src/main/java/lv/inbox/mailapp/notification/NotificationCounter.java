/*
 * Keeps a running count of new-mail notifications in a private SharedPreferences file and mirrors
 * it onto the launcher icon badge through ShortcutBadger. incr reads the value, adds one, writes
 * it back and returns the stored result. reset clears the file and sets the badge to zero.
 * updateBadge acts only when the app's badge preference equals 2.
 */
package lv.inbox.mailapp.notification;

import android.app.Notification;
import android.content.Context;
import android.content.SharedPreferences;

import lv.inbox.mailapp.util.AppConf;
import lv.inbox.mailapp.util.Prefs;

import me.leolin.shortcutbadger.ShortcutBadger;

public class NotificationCounter {

  private static final String TAG = "lv.inbox.mailapp.notification.NotificationCounter";
  private static final String SHARED_PREFS = "NotificationCounter";

  private static final String NOTIFICATION_COUNTER = "notification_counter";

  private SharedPreferences prefs;
  private Context context;

  private final Prefs appPrefs;

  public NotificationCounter(Context context) {
    prefs = context.getSharedPreferences(SHARED_PREFS, Context.MODE_PRIVATE);
    this.context = context;
    this.appPrefs = new Prefs(context, new AppConf(context));
  }

  public int incr() {
    int s = set(get() + 1);

    String logText = "Incrementing counter XXX: " + s;

    return s;
  }

  public int get() {
    // Returns 0 when nothing is stored, for example after reset, so the next incr returns 1.
    return prefs.getInt(NOTIFICATION_COUNTER, 0);
  }

  public void reset() {
    // clear removes every key in this file, which holds only the counter.
    prefs.edit()
        .clear()
        .apply();

    ShortcutBadger.applyCount(context, 0);

    String logText = "Value afer reset: " + get();
  }

  private int set(int i) {
    String logText = "Setting value of counter to: " + i;
    // apply writes to disk asynchronously but updates the in-memory preferences at once, so the
    // get below already returns the new value.
    this.prefs.edit()
        .putInt(NOTIFICATION_COUNTER, i)
        .apply();

    return get();
  }

  public void updateBadge(Notification notification, int notificationCount) {
    String logText = "KEY_BADGE = " + appPrefs.badge();

    // Badge mode 2 shows the notification count
    if (appPrefs.badge() != 2) {
      return;
    }

    // A positive count is attached to the notification and set on the icon; zero or a negative
    // count removes the badge.
    if (notificationCount > 0) {
      ShortcutBadger.applyNotification(context, notification, notificationCount);
      ShortcutBadger.applyCount(context, notificationCount);
    } else {
      ShortcutBadger.removeCount(context);
    }
  }
}
