/*
 * Acts as a short-lived router for notification taps. It reads the long array "NEW_ROW_IDS" from
 * its extras, opens a target screen with those extras, and finishes itself in every branch, so it
 * never stays on the back stack.
 */
package lv.inbox.mailapp.activity;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;


import lv.inbox.mailapp.activity.main.MainActivity;
import lv.inbox.mailapp.activity.message.MessageActivity;

public class NotificationRoutingActivity extends Activity {

    private static final String TAG = NotificationRoutingActivity.class.getName();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle extras = getIntent().getExtras();
        if (extras != null && extras.get("NEW_ROW_IDS") != null) {
            NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            long[] ids = extras.getLongArray("NEW_ROW_IDS");
            // More than one id opens MainActivity and cancels every notification. One id, or an
            // empty array, opens MessageActivity. For example, {5, 9} leads to the main screen,
            // and {5} leads to the message.
            if (ids.length > 1) {
                // cancels all notifications
                manager.cancelAll();
                // jumps to main
                Intent intent = new Intent(this, MainActivity.class);
                // Copies every extra, the id array included, so the target screen can read which
                // rows are new.
                intent.putExtras(extras);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
            } else {
                // jumps to message
                Intent intent = new Intent(this, MessageActivity.class);
                intent.putExtras(extras);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
            }
            finish();
        } else {
            // Without extras or without the id entry, it closes without opening any screen.
            finish();
        }
    }
}
