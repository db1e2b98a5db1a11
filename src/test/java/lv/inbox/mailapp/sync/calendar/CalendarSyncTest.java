package lv.inbox.mailapp.sync.calendar;

import android.Manifest;
import android.accounts.Account;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ContentValues;
import android.content.ISyncAdapter;
import android.content.ISyncContext;
import android.content.Intent;
import android.content.SyncResult;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Process;
import android.provider.CalendarContract;
import android.provider.CalendarContract.Calendars;
import android.provider.CalendarContract.Events;


import java.io.IOException;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import lv.inbox.mailapp.R;
import lv.inbox.mailapp.activity.settings.SyncManagment;
import lv.inbox.mailapp.sync.calendar.syncadapter.CalendarManageService;
import lv.inbox.mailapp.sync.calendar.syncadapter.CalendarSyncService;
import lv.inbox.testing.Accounts;
import lv.inbox.testing.AppTestRunner;
import lv.inbox.testing.StandIns;
import lv.inbox.testing.Syncs;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowBinder;
import org.robolectric.shadows.ShadowLooper;

import stubs.calendar.CalendarProviderStandIn;
import stubs.mailserver.MailServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Calendar sync over CalDAV against radicale (stubs/radicale), the device's calendar
 * provider played by CalendarProviderStandIn.
 */
@RunWith(AppTestRunner.class)
public class CalendarSyncTest {

    /**
     * Base of every dav() URL; the port must match the one startRadicale probes.
     */
    private static final String DAV = "http://127.0.0.1:5232";
    /**
     * Collection path on the server; calendarId also expects it as the local calendar's _SYNC_ID,
     * so the adapter must store this same string there.
     */
    private static final String CALENDAR = "/dav/cal/default/";

    private final OkHttpClient http = new OkHttpClient();
    private Application app;
    private MailServer server;
    private Account account;
    /**
     * Set to a random value per test and replaced by syncedHref with the UID the adapter gave a
     * device event; tearDown deletes uid + ".ics" under CALENDAR.
     */
    private String uid;

    @Before
    public void setUp() throws Exception {
        startRadicale();
        app = RuntimeEnvironment.getApplication();
        server = StandIns.startMailServer();
        StandIns.setUpDevice(app);
        Robolectric.setupContentProvider(CalendarProviderStandIn.class, CalendarContract.AUTHORITY);
        shadowOf(app).grantPermissions(Manifest.permission.READ_CALENDAR, Manifest.permission.WRITE_CALENDAR);
        account = Accounts.signIn(app, server, "alice@mail.example");
        // A fresh UID per test keeps events from different runs apart on the shared server.
        uid = "test-" + UUID.randomUUID();
    }

    @After
    public void tearDown() throws IOException {
        // Runs even when the resource was never created or is already gone; the status is not
        // checked, only the response closed so the connection is released.
        dav("DELETE", CALENDAR + uid + ".ics", null).close();
    }

    @Test
    public void serverEventAppearsOnDeviceAfterSync() throws Exception {
        // A minimal one-event iCalendar body with CRLF line ends; the Z suffix makes DTSTART and
        // DTEND UTC times.
        String ics = "BEGIN:VCALENDAR\r\nVERSION:2.0\r\nPRODID:-//test//EN\r\nBEGIN:VEVENT\r\nUID:" + uid
                + "\r\nDTSTAMP:20270101T090000Z\r\nDTSTART:20270105T090000Z\r\nDTEND:20270105T100000Z\r\n"
                + "SUMMARY:Standup\r\nEND:VEVENT\r\nEND:VCALENDAR\r\n";
        // Puts the event straight onto the server at CALENDAR + uid + ".ics", the same path
        // tearDown deletes.
        try (Response put = dav("PUT", CALENDAR + uid + ".ics", ics)) {
            assertTrue(put.toString(), put.isSuccessful());
        }

        sync();

        // Looks the event up by its iCalendar UID, so the adapter must copy UID into UID_2445 when
        // it stores the event.
        try (Cursor c = app.getContentResolver().query(Events.CONTENT_URI, new String[]{Events.TITLE, Events.DTSTART},
                Events.UID_2445 + "=?", new String[]{uid}, null)) {
            assertTrue(c.moveToFirst());
            assertEquals("Standup", c.getString(0));
            // The ICS DTSTART, read as UTC, expressed as milliseconds since the epoch, the unit
            // the provider keeps DTSTART in.
            assertEquals(1799139600000L, c.getLong(1));
        }
    }

    @Test
    public void deviceEventGoesToServerAndItsDeletionToo() throws Exception {
        // The first sync creates the account's local calendar; without it calendarId finds no row
        // and fails.
        sync();
        ContentValues values = new ContentValues();
        values.put(Events.CALENDAR_ID, calendarId());
        String title = "Dentist " + uid;
        values.put(Events.TITLE, title);
        // DTEND below is 3,600,000 ms, one hour, later than this start.
        values.put(Events.DTSTART, 1798534800000L);
        values.put(Events.DTEND, 1798538400000L);
        values.put(Events.EVENT_TIMEZONE, "UTC");
        Uri event = app.getContentResolver().insert(Events.CONTENT_URI, values);

        String href = syncedHref(event);
        try (Response get = dav("GET", href, null)) {
            assertEquals(200, get.code());
            assertTrue(get.body().string().contains("SUMMARY:" + title));
        }

        app.getContentResolver().delete(event, null, null);
        sync();

        try (Response get = dav("GET", href, null)) {
            // 404 shows the server resource itself was removed, not just the local row.
            assertEquals(404, get.code());
        }
    }

    @Test
    public void deviceRecurringEventKeepsItsRuleAndDurationOnTheServer() throws Exception {
        sync();
        ContentValues values = new ContentValues();
        values.put(Events.CALENDAR_ID, calendarId());
        values.put(Events.TITLE, "Gym");
        values.put(Events.DTSTART, 1798534800000L);
        // the device keeps a repeating event's length as DURATION, with no DTEND
        values.put(Events.DURATION, "PT1H");
        // The server copy must keep both this rule and the DURATION, with no DTEND substituted.
        values.put(Events.RRULE, "FREQ=WEEKLY;COUNT=3");
        values.put(Events.EVENT_TIMEZONE, "UTC");
        Uri event = app.getContentResolver().insert(Events.CONTENT_URI, values);

        String href = syncedHref(event);
        try (Response get = dav("GET", href, null)) {
            String ics = get.body().string();
            // The body is the assertion message, so a failure shows what the server stored.
            assertTrue(ics, ics.contains("RRULE:FREQ=WEEKLY;COUNT=3") && ics.contains("DURATION:PT1H"));
        }
    }

    @Test
    public void resetCalendarsRemovesTheAccountsLocalCalendars() throws Exception {
        sync();
        // Exactly one local calendar exists for the account after a sync.
        assertEquals(1, countCalendars());

        SyncManagment screen = Robolectric.buildActivity(SyncManagment.class).setup().get();
        // Runs tasks the activity posted to the main thread during setup before the button is
        // clicked.
        ShadowLooper.idleMainLooper();
        screen.findViewById(R.id.button_calendars_reset).performClick();
        Intent started;
        // Skips services started for other reasons until the one the reset button should start; if
        // none was started the queue runs dry, started becomes null and the test fails with an
        // exception.
        do {
            started = shadowOf(app).getNextStartedService();
        } while (!CalendarManageService.class.getName().equals(started.getComponent().getClassName()));
        assertEquals(CalendarManageService.ACTION_RESET, started.getAction());
        // Calls onHandleIntent on the test thread, so the reset has finished before the count
        // below.
        Robolectric.buildService(CalendarManageService.class, started).create().get().onHandleIntent(started);

        assertEquals(0, countCalendars());
    }

    /** The overlay for mcc999 points the calendar at the stand-in mail server, which checks tokens. */
    @Test
    @Config(qualifiers = "mcc999")
    public void refusedTokenRaisesSyncErrorNotification() throws Exception {
        android.accounts.AccountManager.get(app).setAuthToken(account, account.type, "not-a-token");

        SyncResult result = sync();

        // A refused token is counted as exactly one I/O error in the sync result.
        assertEquals(1, result.stats.numIoExceptions);
        NotificationManager nm = (NotificationManager) app.getSystemService(Application.NOTIFICATION_SERVICE);
        // Reads the notification posted with id 0; null would mean no error notification was
        // shown.
        Notification n = shadowOf(nm).getNotification(0);
        assertNotNull(n);
        assertEquals("Calendar sync failed", shadowOf(n).getContentTitle().toString());
        assertNotNull("the channel exists", nm.getNotificationChannel(n.getChannelId()));
    }

    /** What SyncManager does: binds the sync service and starts a sync through the adapter's binder. */
    private SyncResult sync() throws Exception {
        // A new service instance for every sync, created through its normal lifecycle.
        CalendarSyncService service = Robolectric.buildService(CalendarSyncService.class).create().get();
        // The intent action is the one the platform uses to bind sync adapters; asInterface wraps
        // the returned binder.
        ISyncAdapter adapter = ISyncAdapter.Stub.asInterface(service.onBind(new Intent("android.content.SyncAdapter")));
        // Counted down by onFinished, which runs on the adapter's thread; the array lets that
        // callback hand back its result.
        CountDownLatch done = new CountDownLatch(1);
        SyncResult[] result = new SyncResult[1];
        // The adapter takes calls from the system's SyncManager only.
        ShadowBinder.setCallingUid(Process.SYSTEM_UID);
        adapter.startSync(new ISyncContext.Stub() {
            @Override
            public void sendHeartbeat() {
            }

            @Override
            public void onFinished(SyncResult r) {
                result[0] = r;
                done.countDown();
            }
        }, CalendarContract.AUTHORITY, account, new Bundle());
        // Restores the calling uid so later binder calls in the test are not treated as coming
        // from the system.
        ShadowBinder.reset();
        // The adapter's thread may wait on the main looper (AccountManager's futures).
        for (int i = 0; i < 400 && !done.await(50, TimeUnit.MILLISECONDS); i++) {
            // At most 400 waits of 50 ms, about 20 seconds, each followed by draining the main
            // looper; the loop stops as soon as the latch reaches zero.
            ShadowLooper.idleMainLooper();
        }
        // Fails here if the sync did not finish within that time.
        assertEquals("sync finished", 0, done.getCount());
        Syncs.awaitSyncThreadsEnded();
        // Runs main-thread work posted while the sync was finishing, such as notifications, before
        // the caller checks results.
        ShadowLooper.idleMainLooper();
        return result[0];
    }

    /** Syncs and returns the device event's href on the server; uid becomes its UID, for tearDown. */
    private String syncedHref(Uri event) throws Exception {
        sync();
        // After the sync the adapter has written the server href into _SYNC_ID and the event's UID
        // into UID_2445.
        try (Cursor c = app.getContentResolver().query(event, new String[]{Events._SYNC_ID, Events.UID_2445}, null, null, null)) {
            assertTrue(c.moveToFirst());
            // Stored before the null check so tearDown can remove the server copy even if the
            // assertion below fails.
            uid = c.getString(1);
            assertNotNull(c.getString(0));
            return c.getString(0);
        }
    }

    private long calendarId() {
        // Finds the local calendar the adapter created for this account and the CALENDAR
        // collection; fails if the sync made none.
        try (Cursor c = app.getContentResolver().query(Calendars.CONTENT_URI, new String[]{Calendars._ID},
                Calendars.ACCOUNT_NAME + "=? AND " + Calendars._SYNC_ID + "=?", new String[]{account.name, CALENDAR}, null)) {
            assertTrue(c.moveToFirst());
            return c.getLong(0);
        }
    }

    private int countCalendars() {
        try (Cursor c = app.getContentResolver().query(Calendars.CONTENT_URI, null,
                Calendars.ACCOUNT_NAME + "=?", new String[]{account.name}, null)) {
            // Each row is one local calendar of the account, whatever its collection.
            return c.getCount();
        }
    }

    private Response dav(String method, String path, String ics) throws IOException {
        // ics is null for GET and DELETE, which OkHttp sends without a body; PUT always gets the
        // iCalendar body.
        RequestBody body = ics == null ? null : RequestBody.create(ics, MediaType.get("text/calendar; charset=utf-8"));
        // Synchronous call; the caller must close the returned response.
        return http.newCall(new Request.Builder().url(DAV + path).method(method, body).build()).execute();
    }

    private static void startRadicale() throws Exception {
        // A successful connect means a server is already listening, so nothing is started.
        try (java.net.Socket ignored = new java.net.Socket("127.0.0.1", 5232)) {
            return;
        } catch (IOException notListening) {
            // Starts the server with a script at a path relative to the working directory and
            // requires it to exit with status 0.
            java.lang.Process p = new ProcessBuilder("bash", "../stubs/radicale/start.sh").inheritIO().start();
            assertEquals(0, p.waitFor());
        }
    }
}
