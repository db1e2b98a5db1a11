/*
 * Runs the calendar sync for one account each time Android schedules it. The constructor injects
 * the dependencies; onPerformSync checks permission, builds a facade over the provider client it
 * was handed and lets it sync. Any failure becomes a count in the sync statistics, a log entry and
 * a user notification.
 */
package lv.inbox.mailapp.sync.calendar.syncadapter;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.AbstractThreadedSyncAdapter;
import android.content.ContentProviderClient;
import android.content.Context;
import android.content.SyncResult;
import android.os.Bundle;

import java.io.IOException;

import javax.inject.Inject;

import lv.inbox.auth.SyncPermissions;
import lv.inbox.mailapp.MailAppApplication;
import lv.inbox.mailapp.sync.calendar.caldav.CaldavFacadeInterface;
import lv.inbox.mailapp.sync.calendar.syncadapter.notifications.NotificationsHelper;
import lv.inbox.mailapp.util.AppConf;
import lv.inbox.mailapp.util.log.Logger;

/**
 * Sync adapter for com.android.calendar: runs the account's CalDAV sync through the facade.
 */
public class CalendarSyncAdapter extends AbstractThreadedSyncAdapter {

    private static final String TAG = CalendarSyncAdapter.class.getName();

    @Inject
    AppConf appConf;

    @Inject
    AccountManager accountManager;

    @Inject
    Logger logger;

    @Inject
    CaldavFacadeInterface.Factory caldavFacadeFactory;

    @Inject
    SyncPermissions permissions;

    public CalendarSyncAdapter(Context context, boolean autoInitialize) {
        super(context, autoInitialize);
        // Injection happens in the constructor, so every injected field is set before the system
        // can call onPerformSync.
        MailAppApplication.getComponent(context).inject(this);
    }

    @Override
    public void onPerformSync(Account account, Bundle extras, String authority,
                              ContentProviderClient provider, SyncResult syncResult) {
        // Without calendar permission the run returns with its statistics untouched, so the system
        // records neither an error nor any change.
        if (!permissions.checkPermissions(getContext(), permissions.SYNC_ID_CALENDAR)) {
            logger.w(TAG, "No calendar permission, skipping sync of " + account.name);
            return;
        }
        try {
            CaldavFacadeInterface facade = caldavFacadeFactory.create(account, provider);
            facade.syncCalendars(syncResult);
            logger.i(TAG, "Calendar sync of " + account.name + ": " + syncResult.stats);
        } catch (Exception e) {
            // Android treats IO exceptions as soft errors that it retries later, and parse
            // exceptions as hard errors; every non-IO failure, including a URISyntaxException from
            // the factory, is counted as the latter.
            if (e instanceof IOException) {
                syncResult.stats.numIoExceptions++;
            } else {
                syncResult.stats.numParseExceptions++;
            }
            logger.e(TAG, "Calendar sync of " + account.name + " failed", e);
            // String.valueOf turns a missing message into the text null instead of throwing.
            NotificationsHelper.signalSyncErrors(getContext(), "Calendar sync failed", String.valueOf(e.getMessage()));
        }
    }
}
