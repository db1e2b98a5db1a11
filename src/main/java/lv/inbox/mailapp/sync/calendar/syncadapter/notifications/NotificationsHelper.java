/*
 * Builds a notification from the given title and error text on the silent channel and posts it
 * through the system notification manager.
 */
package lv.inbox.mailapp.sync.calendar.syncadapter.notifications;

import android.app.NotificationManager;
import android.content.Context;

import androidx.core.app.NotificationCompat;

import lv.inbox.mailapp.R;
import lv.inbox.mailapp.notification.ChannelManager;

public class NotificationsHelper {

    public static void signalSyncErrors(Context context, String title, String error) {

        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, ChannelManager.SILENT_NOTIFICATION_CHANNEL)
                .setSmallIcon(R.drawable.notification_icon)
                .setContentTitle(title)
                .setContentText(error);

        NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        // Every call uses notification id 0, so a newer sync error replaces the one still shown
        // instead of adding another.
        mNotificationManager.notify(0, builder.build());
    }
}
