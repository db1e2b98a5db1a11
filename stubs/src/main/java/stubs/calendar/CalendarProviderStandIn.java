// Stand-in for the device's calendar provider (com.android.calendar), which Robolectric lacks: not
// the real provider. A ContentProvider over in-memory SQLite with the Calendars and Events columns
// the app uses; sync-adapter calls (caller_is_syncadapter) are limited to the account in the URI
// and write as given, other callers mark events dirty and deleted ones as deleted. Tests and the
// start register it for com.android.calendar.
package stubs.calendar;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.CalendarContract;
import android.provider.CalendarContract.Calendars;
import android.provider.CalendarContract.Events;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class CalendarProviderStandIn extends ContentProvider {

    private static final int CALENDARS = 1;
    private static final int CALENDAR_ID = 2;
    private static final int EVENTS = 3;
    private static final int EVENT_ID = 4;
    private static final UriMatcher MATCHER = new UriMatcher(UriMatcher.NO_MATCH);

    static {
        MATCHER.addURI(CalendarContract.AUTHORITY, "calendars", CALENDARS);
        MATCHER.addURI(CalendarContract.AUTHORITY, "calendars/#", CALENDAR_ID);
        MATCHER.addURI(CalendarContract.AUTHORITY, "events", EVENTS);
        MATCHER.addURI(CalendarContract.AUTHORITY, "events/#", EVENT_ID);
    }

    private SQLiteDatabase db;

    public CalendarProviderStandIn() {
    }

    @Override
    public boolean onCreate() {
        db = SQLiteDatabase.create(null);
        db.execSQL("CREATE TABLE Calendars (" + Calendars._ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
                + Calendars.ACCOUNT_NAME + " TEXT, " + Calendars.ACCOUNT_TYPE + " TEXT, "
                + Calendars._SYNC_ID + " TEXT, " + Calendars.NAME + " TEXT, "
                + Calendars.CALENDAR_DISPLAY_NAME + " TEXT, " + Calendars.CALENDAR_COLOR + " INTEGER, "
                + Calendars.CALENDAR_ACCESS_LEVEL + " INTEGER, " + Calendars.OWNER_ACCOUNT + " TEXT, "
                + Calendars.CALENDAR_TIME_ZONE + " TEXT, " + Calendars.SYNC_EVENTS + " INTEGER DEFAULT 1, "
                + Calendars.VISIBLE + " INTEGER DEFAULT 1, " + Calendars.CAL_SYNC1 + " TEXT)");
        db.execSQL("CREATE TABLE Events (" + Events._ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
                + Events.CALENDAR_ID + " INTEGER NOT NULL, " + Events._SYNC_ID + " TEXT, "
                + Events.SYNC_DATA1 + " TEXT, " + Events.DIRTY + " INTEGER DEFAULT 0, "
                + Events.DELETED + " INTEGER DEFAULT 0, " + Events.UID_2445 + " TEXT, "
                + Events.TITLE + " TEXT, " + Events.DESCRIPTION + " TEXT, " + Events.EVENT_LOCATION + " TEXT, "
                + Events.DTSTART + " INTEGER, " + Events.DTEND + " INTEGER, " + Events.ALL_DAY + " INTEGER DEFAULT 0, "
                + Events.EVENT_TIMEZONE + " TEXT, " + Events.RRULE + " TEXT, " + Events.DURATION + " TEXT)");
        return true;
    }

    @Override
    public String getType(Uri uri) {
        // The platform calendar provider returns directory and item MIME types for calendars and
        // events; this stub always returns null.
        return null;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        Where where = where(uri, selection, selectionArgs);
        Cursor cursor = db.query(table(uri), projection, where.sql, where.args, null, null, sortOrder);
        cursor.setNotificationUri(getContext().getContentResolver(), uri);
        return cursor;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        int match = MATCHER.match(uri);
        // Unlike the platform provider, nothing checks event values: a missing DTSTART or time
        // zone, or both DTEND and DURATION, is stored as given instead of being rejected with
        // IllegalArgumentException.
        if (match != CALENDARS && match != EVENTS) {
            throw new IllegalArgumentException("Cannot insert into " + uri);
        }
        ContentValues row = new ContentValues(values);
        if (match == EVENTS && !isSyncAdapter(uri)) {
            row.put(Events.DIRTY, 1);
        }
        long id = db.insertOrThrow(table(uri), null, row);
        notifyChange(uri);
        return ContentUris.withAppendedId(match == CALENDARS ? Calendars.CONTENT_URI : Events.CONTENT_URI, id);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        Where where = where(uri, selection, selectionArgs);
        ContentValues row = new ContentValues(values);
        if (isEvents(uri) && !isSyncAdapter(uri)) {
            row.put(Events.DIRTY, 1);
        }
        int count = db.update(table(uri), row, where.sql, where.args);
        notifyChange(uri);
        return count;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        Where where = where(uri, selection, selectionArgs);
        int count;
        if (!isEvents(uri)) {
            db.delete("Events", Events.CALENDAR_ID + " IN (SELECT " + Calendars._ID + " FROM Calendars WHERE "
                    + where.sql + ")", where.args);
            count = db.delete("Calendars", where.sql, where.args);
        } else if (isSyncAdapter(uri)) {
            count = db.delete("Events", where.sql, where.args);
        } else {
            // Events the server never saw go at once; the others wait for the sync adapter.
            count = db.delete("Events", "(" + where.sql + ") AND " + Events._SYNC_ID + " IS NULL", where.args);
            ContentValues deleted = new ContentValues();
            deleted.put(Events.DELETED, 1);
            deleted.put(Events.DIRTY, 1);
            count += db.update("Events", deleted, where.sql, where.args);
        }
        notifyChange(uri);
        return count;
    }

    private static class Where {
        final String sql;
        final String[] args;

        Where(String sql, List<String> args) {
            this.sql = sql;
            this.args = args.toArray(new String[0]);
        }
    }

    /** The caller's selection, narrowed to the row id of the URI and to the sync adapter's account. */
    private Where where(Uri uri, String selection, String[] selectionArgs) {
        List<String> clauses = new ArrayList<>();
        List<String> args = new ArrayList<>();
        if (selection != null && !selection.isEmpty()) {
            clauses.add("(" + selection + ")");
            if (selectionArgs != null) {
                args.addAll(Arrays.asList(selectionArgs));
            }
        }
        int match = MATCHER.match(uri);
        if (match == CALENDAR_ID || match == EVENT_ID) {
            clauses.add("_id=?");
            args.add(uri.getLastPathSegment());
        }
        if (isSyncAdapter(uri)) {
            String account = Calendars.ACCOUNT_NAME + "=? AND " + Calendars.ACCOUNT_TYPE + "=?";
            clauses.add(isEvents(uri) ? Events.CALENDAR_ID + " IN (SELECT " + Calendars._ID
                    + " FROM Calendars WHERE " + account + ")" : account);
            args.add(uri.getQueryParameter(Calendars.ACCOUNT_NAME));
            args.add(uri.getQueryParameter(Calendars.ACCOUNT_TYPE));
        }
        return new Where(clauses.isEmpty() ? "1" : String.join(" AND ", clauses), args);
    }

    private static String table(Uri uri) {
        switch (MATCHER.match(uri)) {
            case CALENDARS:
            case CALENDAR_ID:
                return "Calendars";
            case EVENTS:
            case EVENT_ID:
                return "Events";
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }
    }

    private static boolean isEvents(Uri uri) {
        return table(uri).equals("Events");
    }

    private static boolean isSyncAdapter(Uri uri) {
        return "true".equals(uri.getQueryParameter(CalendarContract.CALLER_IS_SYNCADAPTER));
    }

    private void notifyChange(Uri uri) {
        // Only the exact URI is notified and never with a request to sync to the network; the
        // platform provider announces changes on the whole calendar authority and asks for an
        // upload sync when the caller is not a sync adapter.
        getContext().getContentResolver().notifyChange(uri, null, false);
    }
}
