/*
 * Receives Firebase Cloud Messaging callbacks and passes them to a MessagingServiceImpl created in
 * onCreate. onCreate first injects the fields through the application component and then builds
 * the helper, so both callbacks depend on onCreate having run. A new token is passed on with the
 * tag "GOOGLE", but only when Google Play services report SUCCESS. A message is passed on as its
 * key-value data map. A notification body is read into a local string and goes nowhere.
 */
package lv.inbox.mailapp;

import android.accounts.AccountManager;
import android.util.Log;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import javax.inject.Inject;

import lv.inbox.mailapp.rest.retrofit.PushApiService;
import lv.inbox.mailapp.util.AppConf;
import lv.inbox.mailapp.util.Prefs;

public class MyFirebaseMessagingService extends FirebaseMessagingService {

    public final static String NEW_MAIL = "notification.NEW_MAIL";
    public static final String FROM_PUSH = "from_push";
    private static final String TAG = "MyFirebaseMessagingService";
    @Inject
    public Prefs prefs;
    @Inject
    public AppConf appConf;
    @Inject
    public PushApiService.Factory pushServiceFactory;
    @Inject
    public AccountManager am;
    /**
     * Stays null until onCreate assigns it. The token and message callbacks dereference it.
     */
    public MessagingServiceImpl messagingService;

    public MyFirebaseMessagingService() {
    }

    @Override
    public void onCreate() {
        super.onCreate();
        MailAppApplication.getComponent(getApplicationContext()).inject(this);
        messagingService = new MessagingServiceImpl(getApplicationContext());
    }

    @Override
    public void onNewToken(String token) {
        // Any result other than SUCCESS, for example SERVICE_MISSING, returns before
        // super.onNewToken and before the forward, so the token is dropped.
        if (GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(getApplicationContext()) != ConnectionResult.SUCCESS) {
            return;
        }
        super.onNewToken(token);
        Log.e("NEW_TOKEN from FMS", "token refreshed");
        String refreshedToken = token;

        String msg = "Refreshed token: " + refreshedToken;

        messagingService.onNewToken(refreshedToken, "GOOGLE");


    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        String from = remoteMessage.getFrom();
        String msg = "From: " + from;
        // Only a message whose data map has at least one entry reaches onMessage. A message that
        // carries just a notification part forwards nothing.
        if (remoteMessage.getData().size() > 0) {
            String m = "Message data payload: " + remoteMessage.getData();
            messagingService.onMessage(getApplicationContext(), remoteMessage.getData());
        }
        if (remoteMessage.getNotification() != null) {
            String m = "Message Notification Body: " + remoteMessage.getNotification().getBody();

        }
    }

}
