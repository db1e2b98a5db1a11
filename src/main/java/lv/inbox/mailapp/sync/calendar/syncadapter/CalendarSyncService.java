/*
 * Keeps one CalendarSyncAdapter per process in a static field, created on the first onCreate.
 * onBind returns that adapter's binder so the system can run calendar syncs.
 */
package lv.inbox.mailapp.sync.calendar.syncadapter;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Service to handle calendar sync. It instantiates the syncadapter and returns its
 * IBinder.
 */
public class CalendarSyncService extends Service {

    public static String CHANGE_SYNC="change_calendar_sync";

    private static final String TAG = CalendarSyncService.class.getName();

    private static CalendarSyncAdapter calendarSyncAdapter = null;

    @Override
    public synchronized void onCreate() {
        // Later service instances reuse the existing adapter instead of building another.
        if (calendarSyncAdapter == null) {
            calendarSyncAdapter = new CalendarSyncAdapter(getApplicationContext(), true);
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return calendarSyncAdapter.getSyncAdapterBinder();
    }
}
