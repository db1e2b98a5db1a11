/*
 * Handles each intent on the IntentService worker thread, one at a time. For ACTION_RESET it
 * broadcasts a start message and builds a CalDAV facade from the injected factory, using the
 * account in the KEY_ACCOUNT extra and a calendar provider client. It then asks the facade to
 * reset the local calendars and broadcasts completion. The factory is injected in onCreate, which
 * runs before any intent is handled.
 */
package lv.inbox.mailapp.sync.calendar.syncadapter;

import android.accounts.Account;
import android.app.IntentService;
import android.content.ContentProviderClient;
import android.content.Intent;
import android.provider.CalendarContract;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.net.URISyntaxException;

import javax.inject.Inject;

import lv.inbox.mailapp.MailAppApplication;
import lv.inbox.mailapp.sync.calendar.caldav.CaldavFacadeInterface;

/**
 * Service that removes the local calendars of an account when invoked with
 * ACTION_RESET and reports its progress through local broadcasts.
 */
public class CalendarManageService extends IntentService {

    public static final String ACTION_RESET = "action_reset";
    public static final String KEY_ACCOUNT = "account";
    public static final String BROADCAST_ACTION = "lv.inbox.mailapp.sync.calendar.syncadapter.CalendarManageService.BROADCAST";
    public static final String EXTENDED_DATA_STATUS = "lv.inbox.mailapp.sync.calendar.syncadapter.CalendarManageService.STATUS";

    @Inject
    public CaldavFacadeInterface.Factory facadeFactory;

    private static final String TAG = CalendarManageService.class.getName();

    public CalendarManageService() {
        super("CalendarManageService");
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // facadeFactory stays null until this injection runs, and the application context it needs
        // is not yet available in the constructor.
        MailAppApplication
                .getComponent(getApplicationContext())
                .inject(this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onHandleIntent(Intent workIntent) {
        String action = workIntent.getAction();
        Account account = workIntent.getParcelableExtra(KEY_ACCOUNT);
        // Any action other than ACTION_RESET matches no case, so the intent is ignored.
        switch (action) {
            case ACTION_RESET:
                broadcastMessage("Removing local calendars.");
                // We swallow exceptions and write them into android logs.
                ContentProviderClient client = getContentResolver().
                        acquireContentProviderClient(CalendarContract.Calendars.CONTENT_URI);
                CaldavFacadeInterface cfi;
                try {
                    cfi = facadeFactory.create(account, client);
                } catch (URISyntaxException e) {
                    Log.e(TAG, "Cannot create caldavfacade");
                    // Returning here skips the completion broadcast, so listeners see only the
                    // start message.
                    return;
                }
                try {
                    cfi.resetLocalCalendars();
                } catch (Exception e) {
                    // String.valueOf turns a null exception message into the text null before it
                    // is logged.
                    Log.e(TAG, String.valueOf(e.getMessage()));
                }
                // This is sent even if the reset failed, because that exception is caught above
                // and only logged.
                broadcastMessage("Local calendars removed.");
        }
    }

    /**
     * Receivers registered for BROADCAST_ACTION in this app's process read msg from the
     * EXTENDED_DATA_STATUS extra.
     */
    private void broadcastMessage(String msg) {
        Intent localIntent = new Intent(BROADCAST_ACTION).putExtra(EXTENDED_DATA_STATUS, msg);
        LocalBroadcastManager.getInstance(this).sendBroadcast(localIntent);
    }

}
