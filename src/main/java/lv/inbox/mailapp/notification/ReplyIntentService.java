/*
 * Handles the reply action of a message notification on the IntentService worker thread. It marks
 * the notified message as read, cancels its notification, closes the notification shade and opens
 * ComposeActivity. The compose screen gets the Message from the MESSAGE extra and the account name
 * from the ACCOUNT extra. The injected fields are filled in onCreate, before any intent is
 * handled.
 */
package lv.inbox.mailapp.notification;

import android.accounts.Account;
import android.app.IntentService;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import javax.inject.Inject;

import lv.inbox.mailapp.MailAppApplication;
import lv.inbox.mailapp.activity.compose.ComposeActivity;
import lv.inbox.mailapp.activity.compose.ComposeFragment;
import lv.inbox.mailapp.activity.message.MessageUtils;
import lv.inbox.mailapp.dal.envelope.RXEnvelopeDataSource;
import lv.inbox.mailapp.rest.model.Message;
import lv.inbox.mailapp.util.AppConf;
import lv.inbox.mailapp.util.Prefs;

public class ReplyIntentService extends IntentService {

    private static final String TAG = ReplyIntentService.class.getName();

    public static final String KEY_NOTIFY_ID = "key_notify_id";
    public static final String KEY_TEXT_REPLY = "key_text_reply";

    /**
     * Assigned for each intent in onHandleIntent and read by markAsReadMessage, so it must be set
     * before that call.
     */
    private Account account;

    @Inject
    public AppConf appConf;
    @Inject
    public RXEnvelopeDataSource.Factory rxenvelopeDatasource;

    public ReplyIntentService() {
        super("ReplyIntentService");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Injection must happen here, because markAsReadMessage passes appConf on for every
        // handled intent.
        MailAppApplication.getComponent(getApplicationContext()).inject(this);
    }


    @Override
    public void onHandleIntent(Intent intent) {
        // The same int serves as the message row id to mark read and as the notification id to
        // cancel; without the extra it is -1.
        int rowId = intent.getIntExtra(KEY_NOTIFY_ID, -1);
        account = intent.getParcelableExtra("ACCOUNT");

        markAsReadMessage(rowId);
        cancelNotification(rowId);

        // Open the compose screen as a reply to the notified message
        Intent replyIntent = new Intent();
        Intent closeNotificationShade = new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS);

        replyIntent.setClass(this, ComposeActivity.class);
        replyIntent.putExtra(ComposeFragment.MESSAGE, (Message) intent.getSerializableExtra("MESSAGE"));
        replyIntent.putExtra(ComposeFragment.COMPOSE_ACTION, 1);
        // The intent must carry an ACCOUNT extra, because its name is read here.
        replyIntent.putExtra(Prefs.ACTIVE_USER, account.name);

        // NEW_TASK is needed because startActivity is called from a service context, not from an
        // activity.
        replyIntent.addFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT |
                Intent.FLAG_ACTIVITY_NEW_TASK);

        this.sendBroadcast(closeNotificationShade);

        this.startActivity(replyIntent);

    }

    private void markAsReadMessage(int rowId) {
        // Widens the int row id into a one-element long array, the shape MessageUtils.markAsRead
        // takes.
        MessageUtils.markAsRead(new long[] {rowId}, this, account, appConf);
    }

    private void cancelNotification(int rowId) {
        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.cancel(rowId);
    }
}
