/*
 * Sets up process-wide state when the app starts. It cancels all posted notifications, plants the
 * logging tree, enables vector resources for compat views, initialises GemiusTracker and builds
 * the Dagger component kept for the whole process. It also registers a receiver for Wi-Fi network
 * state changes, creates notification channels, and installs a drawer image loader that fetches
 * avatars through Picasso. Other classes reach the component through getComponent and the
 * application context.
 */
package lv.inbox.mailapp;

import android.app.NotificationManager;
import android.content.Context;
import android.content.IntentFilter;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatDelegate;
import androidx.multidex.MultiDexApplication;

import com.mikepenz.materialdrawer.util.AbstractDrawerImageLoader;
import com.mikepenz.materialdrawer.util.DrawerImageLoader;
import com.squareup.picasso.Picasso;

import lv.inbox.mailapp.notification.ChannelManager;
import lv.inbox.mailapp.util.GemiusTracker;
import lv.inbox.mailapp.util.log.CrashlyticsTree;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import timber.log.Timber;

public class MailAppApplication extends MultiDexApplication {
    private MailAppComponent component;
    private Timber.Tree log = Timber.tag("MailAppApplication");

    @Override
    public void onCreate() {
        super.onCreate();
        NotificationManager manager = (NotificationManager) getSystemService(android.content.Context.NOTIFICATION_SERVICE);
        manager.cancelAll();
        // Planted before the steps below run, so their log calls, such as the channel setup
        // warning, reach this tree.
        Timber.plant(new CrashlyticsTree());
        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);
        GemiusTracker.init(getApplicationContext());

        // Kept in a local variable so the same module instance can be used again after the
        // component is built, for the avatarProvider call below.
        MailAppModule mailAppModule = new MailAppModule(this);
        //dagger inject
        component = DaggerMailAppComponent.builder()
                .mailAppModule(mailAppModule)
                .build();
        // Registered on the application and never unregistered, so the receiver stays active for
        // the whole process.
        registerReceiver(new lv.inbox.v2.NetworkChangeBroadcastReceiver(), new IntentFilter(WifiManager.NETWORK_STATE_CHANGED_ACTION));
        // A SecurityException during channel setup is logged and shown as a long toast, and
        // startup goes on.
        try {
            ChannelManager.init(this);
        } catch (SecurityException ss) {
            log.w(ss, "Channel setup failed");
            Toast.makeText(this, R.string.permission_to_files_media, Toast.LENGTH_LONG).show();
        }
        mailAppModule.avatarProvider();
        DrawerImageLoader.Companion.init(
                new AbstractDrawerImageLoader() {
                    @Override
                    public void set(@NotNull ImageView imageView, @NotNull Uri uri, @NotNull Drawable placeholder, @Nullable String tag) {
                        log.d("Loading avatar AbstractDrawerImageLoader: TAG: " + tag + " " + uri);
                        // The placeholder shows until Picasso finishes loading. cancel below drops
                        // a pending load for a reused ImageView, so a late result does not land in
                        // the wrong view.
                        Picasso.with(getApplicationContext()).load(uri).placeholder(placeholder).into(imageView);
                    }

                    @Override
                    public void cancel(@NotNull ImageView imageView) {
                        Picasso.with(getApplicationContext()).cancelRequest(imageView);
                    }

                    @Override
                    public @NotNull
                    Drawable placeholder(@NotNull Context ctx) {
                        log.d("Loading avatar AbstractDrawerImageLoader placeholder");
                        return super.placeholder(ctx);
                    }

                    @Override
                    public @NotNull
                    Drawable placeholder(@NotNull Context ctx, @Nullable String tag) {
                        log.d("Loading avatar AbstractDrawerImageLoader placeholder: " + tag);
                        return super.placeholder(ctx, tag);
                    }
                }
        );

    }

    /**
     * Works from any Context because it casts the application context. It returns null if called
     * before onCreate has built the component.
     */
    public static MailAppComponent getComponent(Context context) {
        return ((MailAppApplication) context.getApplicationContext()).component;
    }
}
