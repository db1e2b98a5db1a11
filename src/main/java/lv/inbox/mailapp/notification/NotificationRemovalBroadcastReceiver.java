/*
 * Runs when a mail notification is dismissed: it resets the notification counter and cancels the
 * notification whose id arrives in the key_notify_id extra. It then removes the summary
 * notification through MessageUtils and clears the pending row ids kept in prefs.
 */
package lv.inbox.mailapp.notification;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import lv.inbox.mailapp.MailAppApplication;
import lv.inbox.mailapp.activity.message.MessageUtils;

public class NotificationRemovalBroadcastReceiver extends BroadcastReceiver {

    private static final String TAG = NotificationRemovalBroadcastReceiver.class.getName();

    public static final String CLEAR_NOTIFICATION = "notification.CLEAR_NOTIFICATION";

    @Override
    public void onReceive(Context context, Intent intent) {
        NotificationCounter notificationCounter = new NotificationCounter(context);
        notificationCounter.reset();

        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Without the extra, the id defaults to -1.
        notificationManager.cancel(intent.getIntExtra("key_notify_id", -1));

        MessageUtils.deleteSummeryNotification(notificationManager);

        MailAppApplication.getComponent(context).prefs().deletePendingRowids();
    }
}
