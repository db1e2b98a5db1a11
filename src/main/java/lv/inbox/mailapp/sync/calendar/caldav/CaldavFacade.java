/*
 * Runs one sync pass for an account. syncCalendars gets a token, lists the server's calendars and
 * inserts or updates matching Calendars rows, then for each calendar pushes local changes with
 * pushEvents before pulling server events with pullEvents, and finally deletes local calendars the
 * server no longer lists. Rows are matched to server resources by the href in _SYNC_ID, and
 * pullEvents skips events whose stored ETag still matches. Every provider call goes through
 * asSyncAdapter, so writes act as this account's sync adapter. resetLocalCalendars is separate and
 * contacts no server.
 */
package lv.inbox.mailapp.sync.calendar.caldav;

import android.accounts.Account;
import android.content.ContentProviderClient;
import android.content.ContentValues;
import android.content.Context;
import android.content.SyncResult;
import android.database.Cursor;
import android.net.Uri;
import android.provider.CalendarContract;
import android.provider.CalendarContract.Calendars;
import android.provider.CalendarContract.Events;
import android.util.Log;

import java.net.URI;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.UUID;

import lv.inbox.auth.AuthenticationHelper;
import okhttp3.OkHttpClient;

/**
 * Mirrors the calendars under the account's CalDAV calendar home into CalendarContract as a sync
 * adapter. A calendar's _SYNC_ID is its href and CAL_SYNC1 its CTag; an event's _SYNC_ID is its
 * href and SYNC_DATA1 its ETag. Local changes (DIRTY/DELETED) are sent first; on a conflict the
 * server's version wins.
 */
public class CaldavFacade implements CaldavFacadeInterface {

    private static final String TAG = CaldavFacade.class.getName();
    /**
     * ARGB color given to calendars when inserted; updates leave it unchanged because they do not
     * send it.
     */
    private static final int DEFAULT_COLOR = 0xff2196f3;

    private final URI calendarEndpoint;
    private final OkHttpClient okHttpClient;
    private final AuthenticationHelper authenticationHelper;
    private final Account account;
    private final ContentProviderClient provider;

    public CaldavFacade(Context context, URI calendarEndpoint, OkHttpClient okHttpClient,
                        AuthenticationHelper authenticationHelper, Account account,
                        ContentProviderClient provider) {
        this.calendarEndpoint = calendarEndpoint;
        this.okHttpClient = okHttpClient;
        this.authenticationHelper = authenticationHelper;
        this.account = account;
        this.provider = provider;
    }

    @Override
    public void syncCalendars(SyncResult syncResult) throws Exception {
        // The token is fetched once per pass and used for every request of it.
        CaldavClient client = new CaldavClient(calendarEndpoint, okHttpClient,
                authenticationHelper.getAccessTokenBlocking(account));
        Map<String, Long> local = localCalendars();
        for (CaldavClient.RemoteCalendar remote : client.listCalendars()) {
            // remove both finds the local id and marks the calendar as still present; whatever
            // stays in local after the loop is deleted below.
            Long id = local.remove(remote.href);
            ContentValues values = new ContentValues();
            // Falls back to the account name when the server gives no display name or an empty
            // one.
            values.put(Calendars.CALENDAR_DISPLAY_NAME, remote.displayName == null || remote.displayName.isEmpty()
                    ? account.name : remote.displayName);
            values.put(Calendars.CAL_SYNC1, remote.ctag);
            if (id == null) {
                values.put(Calendars.ACCOUNT_NAME, account.name);
                values.put(Calendars.ACCOUNT_TYPE, account.type);
                values.put(Calendars._SYNC_ID, remote.href);
                values.put(Calendars.NAME, remote.href);
                values.put(Calendars.OWNER_ACCOUNT, account.name);
                values.put(Calendars.CALENDAR_COLOR, DEFAULT_COLOR);
                values.put(Calendars.CALENDAR_ACCESS_LEVEL, Calendars.CAL_ACCESS_OWNER);
                values.put(Calendars.CALENDAR_TIME_ZONE, TimeZone.getDefault().getID());
                values.put(Calendars.SYNC_EVENTS, 1);
                values.put(Calendars.VISIBLE, 1);
                // The provider returns the new row's URI; its last path segment is the _ID the
                // event work below needs.
                id = Long.parseLong(provider.insert(asSyncAdapter(Calendars.CONTENT_URI), values).getLastPathSegment());
                syncResult.stats.numInserts++;
            } else {
                // For an existing calendar only the display name and CTag are rewritten.
                provider.update(asSyncAdapter(Calendars.CONTENT_URI), values, Calendars._ID + "=?",
                        new String[]{String.valueOf(id)});
            }
            // Push runs before pull: an accepted upload stores the new ETag so the pull skips that
            // event, and a 412 conflict clears the ETag so the pull rewrites the row from the
            // server.
            pushEvents(client, remote.href, id, syncResult);
            pullEvents(client, remote.href, id, syncResult);
        }
        // What is left was removed on the server.
        for (long id : local.values()) {
            // A delete made as sync adapter removes the row instead of only marking it deleted.
            provider.delete(asSyncAdapter(Calendars.CONTENT_URI), Calendars._ID + "=?", new String[]{String.valueOf(id)});
            syncResult.stats.numDeletes++;
        }
    }

    @Override
    public void resetLocalCalendars() throws Exception {
        // Removes every calendar row of this account, with no server call.
        int removed = provider.delete(asSyncAdapter(Calendars.CONTENT_URI),
                Calendars.ACCOUNT_NAME + "=? AND " + Calendars.ACCOUNT_TYPE + "=?",
                new String[]{account.name, account.type});
        Log.i(TAG, "Removed " + removed + " local calendars of " + account.name);
    }

    /**
     * Maps each calendar's _SYNC_ID, the server href, to its _ID; if two rows share an href, the
     * last one read is kept.
     */
    private Map<String, Long> localCalendars() throws Exception {
        Map<String, Long> calendars = new HashMap<>();
        try (Cursor c = provider.query(asSyncAdapter(Calendars.CONTENT_URI),
                new String[]{Calendars._ID, Calendars._SYNC_ID},
                Calendars.ACCOUNT_NAME + "=? AND " + Calendars.ACCOUNT_TYPE + "=?",
                new String[]{account.name, account.type}, null)) {
            // A null cursor leaves the map empty.
            while (c != null && c.moveToNext()) {
                calendars.put(c.getString(1), c.getLong(0));
            }
        }
        return calendars;
    }

    private void pushEvents(CaldavClient client, String calendarHref, long calendarId, SyncResult syncResult) throws Exception {
        // Column order fixes the indices read below: 0 _ID, 1 _SYNC_ID, 2 SYNC_DATA1 (ETag), 3
        // DELETED, 4 UID, 5 to 7 text, 8 and 9 start and end, 10 ALL_DAY, 11 RRULE, 12 DURATION.
        String[] projection = {Events._ID, Events._SYNC_ID, Events.SYNC_DATA1, Events.DELETED, Events.UID_2445,
                Events.TITLE, Events.DESCRIPTION, Events.EVENT_LOCATION, Events.DTSTART, Events.DTEND, Events.ALL_DAY,
                Events.RRULE, Events.DURATION};
        try (Cursor c = provider.query(asSyncAdapter(Events.CONTENT_URI), projection,
                Events.CALENDAR_ID + "=? AND (" + Events.DIRTY + "=1 OR " + Events.DELETED + "=1)",
                new String[]{String.valueOf(calendarId)}, null)) {
            while (c != null && c.moveToNext()) {
                long id = c.getLong(0);
                String href = c.getString(1);
                String etag = c.getString(2);
                String[] byId = {String.valueOf(id)};
                try {
                    // A deleted row without href was never uploaded, so only the local row goes;
                    // otherwise the server copy is deleted first (a 404 counts as done) and the
                    // local row only after that call returns.
                    if (c.getInt(3) == 1) {
                        if (href != null) {
                            client.deleteEvent(href, etag);
                        }
                        provider.delete(asSyncAdapter(Events.CONTENT_URI), Events._ID + "=?", byId);
                        continue;
                    }
                    ICalEvent event = new ICalEvent();
                    // A device-made event may lack a UID; a random one is made, saved below and
                    // used in the href, so later uploads hit the same resource.
                    event.uid = c.isNull(4) ? UUID.randomUUID().toString() : c.getString(4);
                    event.summary = c.getString(5);
                    event.description = c.getString(6);
                    event.location = c.getString(7);
                    event.dtStart = c.getLong(8);
                    // A null DTEND, as in rows that use DURATION, becomes the start time.
                    event.dtEnd = c.isNull(9) ? event.dtStart : c.getLong(9);
                    event.allDay = c.getInt(10) == 1;
                    event.rrule = c.getString(11);
                    event.duration = c.getString(12);
                    if (href == null) {
                        // A new event is named after its UID inside the calendar, e.g. calendar
                        // href /dav/home/work/ and UID abc give /dav/home/work/abc.ics; the null
                        // etag makes putEvent send If-None-Match: *.
                        href = calendarHref + event.uid + ".ics";
                        etag = null;
                    }
                    ContentValues values = new ContentValues();
                    values.put(Events._SYNC_ID, href);
                    values.put(Events.UID_2445, event.uid);
                    // The server's new ETag becomes SYNC_DATA1, and DIRTY is cleared so the row is
                    // not sent again.
                    values.put(Events.SYNC_DATA1, client.putEvent(href, etag, event.toICalendar()));
                    values.put(Events.DIRTY, 0);
                    provider.update(asSyncAdapter(Events.CONTENT_URI), values, Events._ID + "=?", byId);
                } catch (CaldavClient.HttpException e) {
                    // Only 412 is handled; any other HTTP failure ends the whole sync pass.
                    if (e.code != 412) {
                        throw e;
                    }
                    // Changed on the server meanwhile: the pull below overwrites the local copy.
                    Log.w(TAG, "Conflict on " + href + ", keeping the server's version");
                    syncResult.stats.numSkippedEntries++;
                    ContentValues values = new ContentValues();
                    // For a row with an href, the cleared ETag cannot equal the server's, so the
                    // pull rewrites the row from the server; clearing DIRTY drops the local edit.
                    values.put(Events.SYNC_DATA1, (String) null);
                    values.put(Events.DIRTY, 0);
                    provider.update(asSyncAdapter(Events.CONTENT_URI), values, Events._ID + "=?", byId);
                }
            }
        }
    }

    private void pullEvents(CaldavClient client, String calendarHref, long calendarId, SyncResult syncResult) throws Exception {
        // Both maps are keyed by href: local gives the row _ID and shrinks as server events are
        // matched, etags gives the stored ETag.
        Map<String, Long> local = new HashMap<>();
        Map<String, String> etags = new HashMap<>();
        try (Cursor c = provider.query(asSyncAdapter(Events.CONTENT_URI),
                new String[]{Events._ID, Events._SYNC_ID, Events.SYNC_DATA1},
                Events.CALENDAR_ID + "=? AND " + Events._SYNC_ID + " IS NOT NULL",
                new String[]{String.valueOf(calendarId)}, null)) {
            while (c != null && c.moveToNext()) {
                // The query leaves out rows without _SYNC_ID, so events never uploaded are never
                // deleted by this method.
                local.put(c.getString(1), c.getLong(0));
                etags.put(c.getString(1), c.getString(2));
            }
        }
        List<CaldavClient.RemoteEvent> remoteEvents = client.listEvents(calendarHref);
        for (CaldavClient.RemoteEvent remote : remoteEvents) {
            Long id = local.remove(remote.href);
            // An equal, non-null ETag means the row already holds this server version.
            if (id != null && remote.etag != null && remote.etag.equals(etags.get(remote.href))) {
                continue;
            }
            // parse returns null when calendar-data has no VEVENT, and such entries count as
            // skipped; a ParseException from a bad date propagates and ends the pass.
            ICalEvent event = ICalEvent.parse(remote.data);
            if (event == null) {
                syncResult.stats.numSkippedEntries++;
                continue;
            }
            ContentValues values = new ContentValues();
            values.put(Events.TITLE, event.summary);
            values.put(Events.DESCRIPTION, event.description);
            values.put(Events.EVENT_LOCATION, event.location);
            values.put(Events.DTSTART, event.dtStart);
            values.put(Events.DTEND, event.dtEnd);
            values.put(Events.ALL_DAY, event.allDay ? 1 : 0);
            values.put(Events.RRULE, event.rrule);
            values.put(Events.DURATION, event.duration);
            // The zone parse found for DTSTART, UTC for all-day events.
            values.put(Events.EVENT_TIMEZONE, event.timeZone);
            values.put(Events.UID_2445, event.uid);
            values.put(Events.SYNC_DATA1, remote.etag);
            values.put(Events.DIRTY, 0);
            // An href with no local row is a new server event, inserted with its calendar and
            // href.
            if (id == null) {
                values.put(Events.CALENDAR_ID, calendarId);
                values.put(Events._SYNC_ID, remote.href);
                provider.insert(asSyncAdapter(Events.CONTENT_URI), values);
                syncResult.stats.numInserts++;
            } else {
                provider.update(asSyncAdapter(Events.CONTENT_URI), values, Events._ID + "=?",
                        new String[]{String.valueOf(id)});
                syncResult.stats.numUpdates++;
            }
        }
        // What is left was removed on the server.
        for (long id : local.values()) {
            // Local rows whose href the server no longer lists are deleted.
            provider.delete(asSyncAdapter(Events.CONTENT_URI), Events._ID + "=?", new String[]{String.valueOf(id)});
            syncResult.stats.numDeletes++;
        }
    }

    private Uri asSyncAdapter(Uri uri) {
        // CALLER_IS_SYNCADAPTER with the account name and type lets the provider take writes to
        // sync columns such as _SYNC_ID, DIRTY and SYNC_DATA1 for this account.
        return uri.buildUpon()
                .appendQueryParameter(CalendarContract.CALLER_IS_SYNCADAPTER, "true")
                .appendQueryParameter(Calendars.ACCOUNT_NAME, account.name)
                .appendQueryParameter(Calendars.ACCOUNT_TYPE, account.type)
                .build();
    }
}
