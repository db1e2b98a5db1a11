/*
 * Plays the same role as the Firebase service, but for Huawei push. onCreate builds a
 * MessagingServiceImpl. New tokens are forwarded with the tag "HMS". Non-empty data maps from
 * getDataOfMap are forwarded as well. It does no field injection, and it forwards tokens without
 * any availability check.
 */
package lv.inbox.mailapp;

import android.util.Log;

import com.huawei.hms.push.HmsMessageService;
import com.huawei.hms.push.RemoteMessage;

public class MyHmsMessagingService extends HmsMessageService {

    private static final String TAG = "MyHmsMessagingService";
    public MessagingServiceImpl messagingService;

    @Override
    public void onCreate() {
        super.onCreate();
        messagingService = new MessagingServiceImpl(getApplicationContext());
    }


    @Override
    public void onNewToken(String s) {
        super.onNewToken(s);
        Log.e("NEW_TOKEN from HMS", "token refreshed");
        messagingService.onNewToken(s, "HMS");
    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        String from = remoteMessage.getFrom();
        // Only a map with at least one entry is forwarded. A notification body is read into a
        // local string and not used further.
        if (remoteMessage.getDataOfMap().size() > 0) {
            String m = "Message data payload: " + remoteMessage.getDataOfMap();

            messagingService.onMessage(getApplicationContext(), remoteMessage.getDataOfMap());
        }
        if (remoteMessage.getNotification() != null) {
            String m = "Message Notification Body: " + remoteMessage.getNotification().getBody();

        }
    }
}
