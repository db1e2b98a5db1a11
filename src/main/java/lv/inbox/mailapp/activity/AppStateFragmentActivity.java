/*
 * Base activity that applies the saved theme and colours, clears shown notifications, and tells
 * ApplicationStateService when a screen is registered. prefs provides the theme, so injection has
 * to happen before setTheme, and setTheme before super.onCreate. onResume binds the service and
 * tries to register. Binding finishes asynchronously, so register usually does nothing until
 * onServiceConnected calls it again. onPause unbinds, unregisters and drops the service reference.
 * The isRegistered flag keeps each service call from repeating. onResume also compares the stored
 * active user with the helper's current account and returns to MainActivity if they differ.
 */
package lv.inbox.mailapp.activity;

import android.accounts.Account;
import android.annotation.TargetApi;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.res.TypedArray;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.util.TypedValue;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.github.dmstocking.optional.java.util.Optional;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.squareup.leakcanary.LeakCanary;

import javax.inject.Inject;

import lv.inbox.auth.AuthenticationHelper;
import lv.inbox.mailapp.ApplicationStateService;
import lv.inbox.mailapp.MailAppApplication;
import lv.inbox.mailapp.activity.main.MainActivity;
import lv.inbox.mailapp.notification.NotificationRemovalBroadcastReceiver;
import lv.inbox.mailapp.util.AndroidUtils;
import lv.inbox.mailapp.util.AppConf;
import lv.inbox.mailapp.util.GemiusTracker;
import lv.inbox.mailapp.util.Prefs;

import rx.subscriptions.CompositeSubscription;

public abstract class AppStateFragmentActivity extends AppCompatActivity {


    @Inject
    public AppConf appConf;
    @Inject
    public Prefs prefs;
    @Inject
    public AuthenticationHelper authenticationHelper;
    public CompositeSubscription subscriptions;
    private final String TAG = AppStateFragmentActivity.class.getName();
    /**
     * True only between a successful registerActivity call and the matching unRegisterActivity
     * call.
     */
    private boolean isRegistered = false;
    private ApplicationStateService applicationStateService;
    private ServiceConnection serviceConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName className, IBinder iBinder) {
            // A null binder leaves the service unset, and the activity stays unregistered.
            if (iBinder == null) return;

            applicationStateService = ((ApplicationStateService.LocalBinder) iBinder).getService();
            register();
        }

        public void onServiceDisconnected(ComponentName className) {
            unregister();
            applicationStateService = null;
        }
    };
    private FirebaseAnalytics mFirebaseAnalytics;
    private Context context;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // prefs is null until this injection runs. The theme must be set before super.onCreate so
        // that the views created afterwards use it.
        MailAppApplication.getComponent(this).inject(this);
        setTheme(prefs.getTheme());
        super.onCreate(savedInstanceState);
        LeakCanary.install(getApplication());

        subscriptions = new CompositeSubscription();
        // These colours are read from the theme that was just set, so they follow the user's theme
        // choice.
        setStatusBarColor(getThemedPrimaryDark());
        this.getWindow().getDecorView().setBackgroundColor(getThemedBackground());
        // Crashlytics gets the "account" key only when the launching intent carries the
        // active-user extra.
        Optional.ofNullable(getIntent().getStringExtra(Prefs.ACTIVE_USER))
                .ifPresent(user -> FirebaseCrashlytics.getInstance().setCustomKey("account", user));
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);
    }

    @Override
    public void onStart() {
        super.onStart();

        // onResume sends the same broadcast, so a normal start clears notifications twice.
        restNotifications();

    }

    @Override
    public void onStop() {
        super.onStop();

    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // After this call, the unregister in onPause finds isRegistered false and does nothing.
        unregister();
    }

    @Override
    public void onResume() {
        super.onResume();
        bindService(new Intent(this, ApplicationStateService.class), serviceConnection, Context.BIND_AUTO_CREATE);

        restNotifications();
        register();
        GemiusTracker.track(this);

        String activeUser = prefs.getActiveUser();
        // Builds an Account from the stored user name and the configured account type, to compare
        // against the helper's account.
        if (activeUser != null)
            reloadMainWhenUserChanges(new Account(activeUser, appConf.getAccountType()));
    }

    public void reloadToMain() {
        Intent i = new Intent(AppStateFragmentActivity.this, MainActivity.class);
        // CLEAR_TASK together with NEW_TASK empties the current task, so MainActivity starts as
        // its only activity.
        i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(i);
    }

    public void reloadMainWhenUserChanges(Account account) {
        subscriptions.add(authenticationHelper.getAccount(this).subscribe(
                newAccount -> {
                    // Account equality compares both name and type. Any difference, or any error
                    // from the lookup, reloads MainActivity.
                    if (!newAccount.equals(account)) {
                        reloadToMain();
                    }
                },
                e -> reloadToMain()
        ));
    }

    @Override
    public void onPause() {
        super.onPause();
        // Pairs with the bindService in onResume. Each resume binds again, and each pause unbinds.
        unbindService(serviceConnection);
        unregister();
        applicationStateService = null;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Each onResume adds one subscription. They all accumulate until this call releases them.
        subscriptions.unsubscribe();
    }

    private void unregister() {
        if (!isRegistered) return;

        // Without a connected service the flag stays set, so a later call can still unregister
        // once the service is available.
        if (applicationStateService != null) {
            applicationStateService.unRegisterActivity();
            isRegistered = false;
        }
    }

    private void register() {
        if (isRegistered) return;

        if (applicationStateService != null) {
            applicationStateService.registerActivity();
            isRegistered = true;
        }
    }

    private void restNotifications() {
        // asks the receiver to clear shown notifications
        Intent notif = new Intent(this, NotificationRemovalBroadcastReceiver.class);
        notif.setAction("notification.CLEAR_NOTIFICATION");
        sendBroadcast(notif);
    }

    public void reloadActivity(Intent intent) {
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
    }

    public void showExceptionToast(Throwable throwable) {
        Toast.makeText(getContext(), throwable.getMessage(), Toast.LENGTH_SHORT).show();
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private void setStatusBarColor(int color) {
        // Window.setStatusBarColor exists only from Lollipop onward. On older versions the status
        // bar keeps its colour.
        if (AndroidUtils.isPostLollipop()) {
            getWindow().setStatusBarColor(color);
        }
    }

    public Context getContext() {
        // Caches the application context on first use. The toast uses it instead of the activity.
        if (context == null) {
            context = getApplicationContext();
        }
        return context;
    }

    public abstract String gemiusId();

    public int getThemedDrawable(int attr) {
        // Returns the resource id that the theme gives for attr, or 0 when the attribute is not a
        // resource reference.
        TypedArray typedArray = getTheme().obtainStyledAttributes(new int[]{attr});
        int attributeResourceId = typedArray.getResourceId(0, 0);
        typedArray.recycle();
        return attributeResourceId;
    }


    public int getThemedPrimary() {
        TypedValue typedValue = new TypedValue();
        // With resolveRefs set to true, references are followed, so data holds the final colour
        // value.
        getTheme().resolveAttribute(android.R.attr.colorPrimary, typedValue, true);
        return typedValue.data;
    }

    public int getThemedPrimaryDark() {
        TypedValue typedValue = new TypedValue();
        getTheme().resolveAttribute(android.R.attr.colorPrimaryDark, typedValue, true);
        return typedValue.data;
    }
    public int getThemedBackground() {
        TypedValue typedValue = new TypedValue();
        getTheme().resolveAttribute(android.R.attr.colorBackground, typedValue, true);
        return typedValue.data;
    }
}
