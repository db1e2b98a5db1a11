/*
 * Manages the app's notification channels on Android O and later. There is one high-importance
 * default channel whose id is "default" plus a random suffix, and one low-importance channel with
 * the fixed id "silent". init creates the default channel only when no existing id starts with the
 * default prefix, and registers the silent channel on every call. recreate deletes the channels
 * matching a prefix and builds a new default channel under a fresh id. findDefaultChannel is how
 * callers learn the current default id.
 */
package lv.inbox.mailapp.notification;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;

import androidx.annotation.RequiresApi;

import java.util.Calendar;
import java.util.UUID;

import lv.inbox.mailapp.MailAppApplication;
import lv.inbox.mailapp.R;
import lv.inbox.mailapp.util.AndroidUtils;
import lv.inbox.mailapp.util.Prefs;

public class ChannelManager {

    /**
     * Prefix of the default channel's id; real ids carry a random suffix, so every lookup and
     * removal matches by prefix.
     */
    public static String DEFAULT_NOTIFICATION_CHANNEL = "default";
    /**
     * Fixed id of the silent channel, used directly whenever a notification must not alert.
     */
    public static String SILENT_NOTIFICATION_CHANNEL = "silent";

    public static void init(Context context) throws SecurityException {
        // Channels exist only from Android O, so on older platforms init does nothing.
        if (!AndroidUtils.isPostO()) {
            return;
        }

        NotificationManager mNotificationHelper =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        String id = findDefaultChannel(context);
        
        // We create default channel only initially
        if (id == null) {
            // A null ringtone makes createDefault take the sound from preferences or the system
            // default.
            NotificationChannel channel = createDefault(context, null);
            mNotificationHelper.createNotificationChannel(channel);
        }
        // Registering an id that already exists does not create a second channel.
        mNotificationHelper.createNotificationChannel(createSilent(context));
    }

    @RequiresApi(Build.VERSION_CODES.O)
    public static String findDefaultChannel(Context context) {
        NotificationManager mNotificationHelper =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        // Returns the first channel whose id starts with "default", or null when none exists,
        // which callers treat as a reason to use the silent channel.
        for (NotificationChannel channel : mNotificationHelper.getNotificationChannels()) {
            if (channel.getId().startsWith(DEFAULT_NOTIFICATION_CHANNEL)) {
                return channel.getId();
            }
        }

        return null;
    }

    @RequiresApi(Build.VERSION_CODES.O)
    public static void recreate(Context context, String oldId, String ringtone) throws SecurityException {
        NotificationManager mNotificationHelper =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        // The platform does not allow a channel's sound to be changed after creation, so the old
        // channel is deleted and a new one is created; the new id has a fresh suffix, so it is
        // unaffected by the prefix-based removal.
        remove(context, oldId);
        NotificationChannel channel = createDefault(context, ringtone);
        mNotificationHelper.createNotificationChannel(channel);
    }

    @RequiresApi(Build.VERSION_CODES.O)
    private static void remove(Context context, String idPrefix) {
        NotificationManager mNotificationHelper =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        for (NotificationChannel c : mNotificationHelper.getNotificationChannels()) {
            // Matching is by prefix, so passing "default" removes every default channel, while a
            // full id removes just that one.
            if (c.getId().startsWith(idPrefix)) {
                mNotificationHelper.deleteNotificationChannel(c.getId());
            }
        }
    }

    // Channel ID made unique with a random suffix
    private static String createId(String idBase) {
        // Produces ids such as "default_" followed by a 36-character random UUID.
        return idBase +
                "_" +
                UUID.randomUUID().toString();
    }

    @RequiresApi(api = Build.VERSION_CODES.O)
    public static NotificationChannel createDefault(Context context, String ringtone) throws SecurityException{

        NotificationChannel channel = new NotificationChannel(
                createId(DEFAULT_NOTIFICATION_CHANNEL),
                context.getString(R.string.push_notifications),
                NotificationManager.IMPORTANCE_HIGH);

        channel.enableLights(true);
        channel.enableVibration(true);
        channel.setShowBadge(true);

        // Stamps the creation time into the description that system settings display for the
        // channel.
        channel.setDescription("Updated " + Calendar.getInstance().getTime().toString());

        Uri notificationSound;
        Uri defaultSoundUri;

        Prefs prefs = MailAppApplication.getComponent(context).prefs();

        // Sound precedence: the explicit ringtone argument, then the tone stored in preferences,
        // then the system's default notification ringtone.
        if(ringtone != null) {
            notificationSound = Uri.parse(ringtone);
        } else {
            if(prefs.getNotificationTone() != null) {
                notificationSound = prefs.getNotificationTone();
            } else {
                defaultSoundUri = RingtoneManager.getActualDefaultRingtoneUri(
                        context,
                        RingtoneManager.TYPE_NOTIFICATION);
                notificationSound = defaultSoundUri;
            }
        }
        // Marks the channel sound as notification usage on the notification stream.
        AudioAttributes audioAttributes = new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                .setLegacyStreamType(AudioManager.STREAM_NOTIFICATION)
                .build();

        channel.setSound(notificationSound, audioAttributes);

        return channel;
    }

    @RequiresApi(api = Build.VERSION_CODES.O)
    public static NotificationChannel createSilent(Context context) {
        // Low importance means the channel posts without sound.
        NotificationChannel channel = new NotificationChannel(SILENT_NOTIFICATION_CHANNEL,
                context.getString(R.string.silence),
                NotificationManager.IMPORTANCE_LOW);
        channel.setShowBadge(true);
        return channel;
    }
}
