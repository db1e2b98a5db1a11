/*
 * Each bind creates a new InboxAccountAuthenticator around this service and returns its binder, so
 * the service keeps no state of its own.
 */
package lv.inbox.auth;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * The service the system binds for the account type in @xml/authenticator; it hands out the
 * authenticator's binder, through which AccountManager calls addAccount, getAuthToken and the rest.
 */
public class InboxAuthenticatorService extends Service {

    @Override
    public IBinder onBind(Intent intent) {
        return new InboxAccountAuthenticator(this).getIBinder();
    }
}
