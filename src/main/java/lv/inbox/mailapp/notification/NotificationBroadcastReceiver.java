/*
 * Turns a new-mail broadcast into a posted notification. onReceive reads the envelope row id,
 * message, account and envelope from the intent, increments the persistent counter and records the
 * row id as pending. It then builds a per-message notification with reply and delete actions and,
 * on Nougat and later, a group summary. Whether the notification alerts depends on passThreshold,
 * which also rewrites the stored timestamp, and on quiet time; on Android O and later that choice
 * is made by picking the default or the silent channel. If posting throws a SecurityException,
 * both notifications are reposted on the silent channel.
 */
package lv.inbox.mailapp.notification;

import android.accounts.Account;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.text.SpannableStringBuilder;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.core.util.Preconditions;

import java.util.Objects;

import lv.inbox.mailapp.MailAppApplication;
import lv.inbox.mailapp.R;
import lv.inbox.mailapp.activity.NotificationRoutingActivity;
import lv.inbox.mailapp.activity.main.EnvelopeListFragment;
import lv.inbox.mailapp.activity.message.ReplyMessageCancelIntent;
import lv.inbox.mailapp.rest.model.Envelope;
import lv.inbox.mailapp.rest.model.Message;
import lv.inbox.mailapp.util.AndroidUtils;
import lv.inbox.mailapp.util.Prefs;

import org.jsoup.Jsoup;

public class NotificationBroadcastReceiver extends BroadcastReceiver {
    public static final String GROUP_KEY_EMAILS = "group_key_emails";
    public static final String NEW_ROW_IDS = "NEW_ROW_IDS";
    public static final String ENVELOPE = "ENVELOPE";
    public static final String MESSAGE = "MESSAGE";
    public static final String ACCOUNT = "ACCOUNT";

    private static final String OUTLOOK = "(?s)<style>.Mso(.*?)<\\/style>";
    /**
     * Matches runs of two or more whitespace characters, collapsed to a single space in the
     * preview text.
     */
    private static final String MULTIPLES_SPACE = "\\s{2,}";

    private static final String KEY_TEXT_REPLY = "key_text_reply";

    private static final String TAG = NotificationBroadcastReceiver.class.getName();

    /**
     * Fixed id of the group summary, so each new summary replaces the previous one; it is also the
     * request code of the summary's tap intent.
     */
    public int bundleNotificationId = 100;

    @Override
    public void onReceive(Context context, Intent intent) {

        Bundle b = intent.getExtras();

        // An intent without extras is dropped before the counter or any preference is touched.
        if (b == null) {
            Log.e(TAG, "Recieved NULL intent");
            return;
        }

        NotificationCounter notificationCounter = new NotificationCounter(context);
        // Incremented first; the new value becomes the badge number and decides whether the group
        // summary is posted.
        int notificationCount = notificationCounter.incr();

        // The row id is later cast to int for use as the notification id and as the PendingIntent
        // request codes.
        long rowId = b.getLong(EnvelopeListFragment.ENVELOPE_ROWID);

        Intent notificationCancelIntent = new Intent(context,
                NotificationRemovalBroadcastReceiver.class);
        notificationCancelIntent.setAction("notification.CLEAR_NOTIFICATION");

        NotificationCompat.Builder mBuilder =
                new NotificationCompat.Builder(context);
        Prefs prefs = MailAppApplication.getComponent(context).prefs();
        // Pending row ids accumulate across broadcasts and are handed to the routing activity
        // under NEW_ROW_IDS.
        prefs.putPengingRowid(rowId);

        Message message = (Message) intent.getSerializableExtra(MESSAGE);
        Account account = intent.getParcelableExtra(ACCOUNT);
        Envelope envelope = (Envelope) intent.getSerializableExtra(ENVELOPE);

        Intent startListActivityIntent = new Intent(context, NotificationRoutingActivity.class);

        // The routing intent carries every original extra plus the accumulated pending row ids.
        startListActivityIntent.putExtras(b);
        startListActivityIntent.putExtra(NEW_ROW_IDS, prefs.getPengingRowIds());

        Intent mIntent = new Intent(context, ReplyIntentService.class);
        mIntent.putExtra("key_notify_id", (int) rowId);
        mIntent.putExtra(MESSAGE, message);
        mIntent.putExtra(ACCOUNT, account);

        // Using the row id as request code keeps the reply intents of different messages apart,
        // and FLAG_UPDATE_CURRENT refreshes the extras for the same row.
        PendingIntent replyPendingIntent = PendingIntent.getService(context, (int) rowId, mIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        NotificationCompat.Action action = new NotificationCompat.Action.Builder(R.drawable.reply, context.getString(R.string.reply),
                replyPendingIntent).build();

        // Create intent which is set as pending intent for cancel button.

        Intent cancelReplyMessageIntent = new Intent(context, ReplyMessageCancelIntent.class);
        cancelReplyMessageIntent.putExtra("key_notify_id", (int) rowId);
        cancelReplyMessageIntent.putExtra(ACCOUNT, account);

        cancelReplyMessageIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);

        // The request code matches the reply intent's, but the target component differs, so the
        // two PendingIntents stay distinct; FLAG_CANCEL_CURRENT replaces any older one for this
        // row.
        PendingIntent pendingCancelReplyMessageIntent = PendingIntent.getService(context,
                (int) rowId,
                cancelReplyMessageIntent,
                PendingIntent.FLAG_CANCEL_CURRENT);

        // Jsoup reduces the message HTML to plain text, and any remaining whitespace runs become
        // single spaces; this text is both the collapsed preview and the source of the expanded
        // view.
        String msg = Jsoup.parse(message.getMessageText()).text().replaceAll(MULTIPLES_SPACE, " ");

        // Group summary notification for the bundled e-mails
        NotificationCompat.Builder builderGroupNotification = new NotificationCompat.Builder(context);

        // The summary builder is configured only on Nougat and later; on older versions it stays
        // empty and is never posted, because posting is gated the same way.
        if (AndroidUtils.isPostNougat()) {
            builderGroupNotification.setGroup(GROUP_KEY_EMAILS)
                    .setGroupSummary(true)
                    .setSmallIcon(R.drawable.notification_icon)
                    .setPriority(NotificationCompat.PRIORITY_MIN)
                    .setContentIntent(PendingIntent.getActivity(context, bundleNotificationId,
                            startListActivityIntent, PendingIntent.FLAG_UPDATE_CURRENT));
        }

        // Every message's tap intent uses request code 0 with FLAG_UPDATE_CURRENT, so they share
        // one PendingIntent carrying the latest message's extras; the expanded text wraps each
        // reply marker string in line breaks before HTML rendering.
        mBuilder.setContentTitle(envelope.getSubjectWithDefault(context.getString(R.string.no_subject)))
                .setTicker(envelope.getFromAddress())
                .setSmallIcon(R.drawable.notification_icon)
                .setContentInfo(context.getString(R.string.app_name))
                .setDeleteIntent(PendingIntent.getBroadcast(context, (int) rowId, notificationCancelIntent, PendingIntent.FLAG_CANCEL_CURRENT))
                .setContentIntent(PendingIntent.getActivity(context, 0, startListActivityIntent, PendingIntent.FLAG_UPDATE_CURRENT))
                .setAutoCancel(false)
                .setNumber(notificationCount)
                .setGroupSummary(false)
                .setGroup(GROUP_KEY_EMAILS)
                .addAction(action)
                .addAction(android.R.drawable.ic_menu_close_clear_cancel,
                        context.getString(R.string.delete), pendingCancelReplyMessageIntent)
                .setPriority(Notification.PRIORITY_MAX)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(Html.fromHtml(
                        msg
                                .replaceAll(context.getString(R.string.reply_message),
                                        "<br>" + context.getString(R.string.reply_message) + "<br>")
                )))
                .setContentText(msg);

        if (AndroidUtils.isPostLollipop()) {
            mBuilder.setColor(
                    context.getResources()
                            .getColor(R.color.notify_color)
            );
        }

        Uri uri = prefs.getNotificationTone();

        // Called exactly once because it overwrites the stored timestamp; a second call would
        // compare against the moment just stored.
        boolean passThreshold = passThreshold(prefs);

        boolean soundSet = false;
        // Before Android O the tone is set on the builder; from O the sound comes from the channel
        // instead.
        if (passThreshold && !prefs.isQuietTime()) {
            if (uri != null) {
                if (!AndroidUtils.isPostO()) {
                    mBuilder.setSound(uri);
                    soundSet = true;
                }
            }
        }

        if (AndroidUtils.isPostO()) {
            String notificationId = ChannelManager.findDefaultChannel(context);
            // Falls back to the silent channel when the interval has not elapsed, during quiet
            // time, or when no default channel exists yet.
            if (!passThreshold || prefs.isQuietTime() || notificationId == null) {
                mBuilder.setChannelId(ChannelManager.SILENT_NOTIFICATION_CHANNEL);
                if (AndroidUtils.isPostNougat()) {
                    builderGroupNotification.setChannelId(ChannelManager.SILENT_NOTIFICATION_CHANNEL);
                }
            } else {
                mBuilder.setChannelId(notificationId);
                if (AndroidUtils.isPostNougat()) {
                    builderGroupNotification.setChannelId(notificationId);
                }
            }
        }

        Notification mNotification = mBuilder.build();

        // Plain assignment replaces every flag the builder set, leaving only auto-cancel, which
        // overrides setAutoCancel(false) above.
        mNotification.flags = Notification.FLAG_AUTO_CANCEL;

        if (passThreshold && !prefs.isQuietTime()) {
            // Vibration and the default sound are added only when alerting is allowed; the default
            // sound is skipped when an explicit tone was already set.
            mNotification.defaults |= Notification.DEFAULT_VIBRATE;
            if (!soundSet) {
                mNotification.defaults |= Notification.DEFAULT_SOUND;
            }
        }

        NotificationManager mNotificationManager = (NotificationManager) context
                .getSystemService(Context.NOTIFICATION_SERVICE);

        // The badge reflects the counter before either notification is posted.
        notificationCounter.updateBadge(mNotification, notificationCount);

        try {
            // The summary is posted only for the first notification since the counter was last
            // reset; later messages join the existing group.
            if (notificationCount == 1 && AndroidUtils.isPostNougat()) {
                mNotificationManager.notify(bundleNotificationId, builderGroupNotification.build());
            }
            mNotificationManager.notify((int) rowId, mNotification);
        } catch (SecurityException e) {
            Log.e(TAG, Objects.requireNonNull(e.getMessage()));
            // The retry posts both notifications on the silent channel; mBuilder.build() produces
            // a fresh notification, so the flag and defaults changes made to mNotification are not
            // carried over.
            if (notificationCount == 1 && AndroidUtils.isPostNougat()) {
                builderGroupNotification.setChannelId(ChannelManager.SILENT_NOTIFICATION_CHANNEL);
                mNotificationManager.notify(bundleNotificationId, builderGroupNotification.build());
            }
            mBuilder.setChannelId(ChannelManager.SILENT_NOTIFICATION_CHANNEL);
            mNotificationManager.notify((int) rowId, mBuilder.build());
        }
    }

    /**
     * Reads the previous timestamp, always stores the current time, and allows alerting only if
     * the configured gap has passed. With a 10000 ms gap, a previous time of 100000 and now
     * 105000, 110000 < 105000 is false, so the notification is silent and 105000 becomes the new
     * reference. A steady stream of mail arriving less than one gap apart therefore stays silent.
     */
    private boolean passThreshold(Prefs prefs) {
        long now = System.currentTimeMillis();

        long threshold = prefs.getThreshold();

        prefs.storeThreshold(now);

        return (threshold + prefs.getThresholdBetweenNotificationsMiliseconds() < now);

    }

    /**
     * Counts leading and trailing newlines on a string copy, then deletes that many characters
     * from each end of the spannable in place so its spans survive; "\n\nHi\n" gives trimStart 2
     * and trimEnd 1, leaving "Hi".
     */
    private SpannableStringBuilder trimSpannable(SpannableStringBuilder spannable) {
        Preconditions.checkNotNull(spannable);

        String text = spannable.toString();
        int trimStart = 0;
        int trimEnd = 0;
        while (text.length() > 0 && text.startsWith("\n")) {
            text = text.substring(1);
            trimStart += 1;
        }

        while (text.length() > 0 && text.endsWith("\n")) {
            text = text.substring(0, text.length() - 1);
            trimEnd += 1;
        }

        return spannable.delete(0, trimStart).delete(spannable.length() - trimEnd, spannable.length());
    }
}
