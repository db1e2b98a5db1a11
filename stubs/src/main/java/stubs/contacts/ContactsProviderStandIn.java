// Stand-in for the device's contacts provider (authority com.android.contacts): not the real
// provider; an in-memory SQLite store with raw contacts, data rows by MIME type, groups and the
// contacts/profile views the app reads, keeping ContactsContract's sync-adapter rules for the
// dirty and deleted flags. No aggregation: every raw contact is its own contact. Registration is
// left to the test or start code (e.g. Robolectric.setupContentProvider(ContactsProviderStandIn.class,
// ContactsContract.AUTHORITY)).
package stubs.contacts;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.ContactsContract;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class ContactsProviderStandIn extends ContentProvider {

    private static final String AUTH = ContactsContract.AUTHORITY;
    private static final String GROUP_MEMBERSHIP = "vnd.android.cursor.item/group_membership";
    private static final String STRUCTURED_NAME = "vnd.android.cursor.item/name";
    private static final String EMAIL = "vnd.android.cursor.item/email_v2";
    private static final String PHONE = "vnd.android.cursor.item/phone_v2";
    private static final String PHOTO = "vnd.android.cursor.item/photo";
    private static final int MAX_PHOTO_DIM = 720;

    private static final int RAW = 1, RAW_ID = 2, DATA = 3, DATA_ID = 4, EMAILS = 5, PHONES = 6, GROUPS = 7,
            GROUPS_ID = 8, CONTACTS = 9, CONTACTS_ID = 10, CONTACT_PHOTO = 11, PROFILE = 12, PROFILE_DATA = 13,
            PROFILE_RAW = 14, PHOTO_DIMENSIONS = 15;
    private static final UriMatcher MATCHER = new UriMatcher(UriMatcher.NO_MATCH);

    static {
        MATCHER.addURI(AUTH, "raw_contacts", RAW);
        MATCHER.addURI(AUTH, "raw_contacts/#", RAW_ID);
        MATCHER.addURI(AUTH, "data", DATA);
        MATCHER.addURI(AUTH, "data/#", DATA_ID);
        MATCHER.addURI(AUTH, "data/emails", EMAILS);
        MATCHER.addURI(AUTH, "data/phones", PHONES);
        MATCHER.addURI(AUTH, "groups", GROUPS);
        MATCHER.addURI(AUTH, "groups/#", GROUPS_ID);
        MATCHER.addURI(AUTH, "contacts", CONTACTS);
        MATCHER.addURI(AUTH, "contacts/#", CONTACTS_ID);
        MATCHER.addURI(AUTH, "contacts/#/photo", CONTACT_PHOTO);
        MATCHER.addURI(AUTH, "profile", PROFILE);
        MATCHER.addURI(AUTH, "profile/data", PROFILE_DATA);
        MATCHER.addURI(AUTH, "profile/raw_contacts", PROFILE_RAW);
        MATCHER.addURI(AUTH, "photo_dimensions", PHOTO_DIMENSIONS);
    }

    private SQLiteDatabase db;

    public ContactsProviderStandIn() {
    }

    @Override
    public boolean onCreate() {
        db = SQLiteDatabase.create(null);
        db.execSQL("CREATE TABLE raw_contacts (_id INTEGER PRIMARY KEY AUTOINCREMENT, contact_id INTEGER,"
                + " account_name TEXT, account_type TEXT, sourceid TEXT, sync1 TEXT, sync2 TEXT, sync3 TEXT, sync4 TEXT,"
                + " dirty INTEGER NOT NULL DEFAULT 0, deleted INTEGER NOT NULL DEFAULT 0, starred INTEGER NOT NULL DEFAULT 0,"
                + " version INTEGER NOT NULL DEFAULT 1, display_name TEXT, is_profile INTEGER NOT NULL DEFAULT 0)");
        db.execSQL("CREATE TABLE data (_id INTEGER PRIMARY KEY AUTOINCREMENT, raw_contact_id INTEGER NOT NULL,"
                + " mimetype TEXT NOT NULL, is_primary INTEGER NOT NULL DEFAULT 0, is_super_primary INTEGER NOT NULL DEFAULT 0,"
                + " data1 TEXT, data2 TEXT, data3 TEXT, data4 TEXT, data5 TEXT, data6 TEXT, data7 TEXT, data8 TEXT,"
                + " data9 TEXT, data10 TEXT, data11 TEXT, data12 TEXT, data13 TEXT, data14 TEXT, data15 BLOB,"
                + " data_sync1 TEXT, data_sync2 TEXT, data_sync3 TEXT, data_sync4 TEXT)");
        db.execSQL("CREATE TABLE grp (_id INTEGER PRIMARY KEY AUTOINCREMENT, account_name TEXT, account_type TEXT,"
                + " sourceid TEXT, title TEXT, notes TEXT, sync1 TEXT, sync2 TEXT, sync3 TEXT, sync4 TEXT,"
                + " dirty INTEGER NOT NULL DEFAULT 0, deleted INTEGER NOT NULL DEFAULT 0, group_visible INTEGER NOT NULL DEFAULT 0)");
        db.execSQL("CREATE VIEW v_raw AS SELECT r.*, (SELECT p._id FROM data p WHERE p.raw_contact_id = r._id AND p.mimetype = '"
                + PHOTO + "' LIMIT 1) AS photo_id FROM raw_contacts r");
        db.execSQL("CREATE VIEW v_data AS SELECT d.*, r.contact_id, r.account_name, r.account_type, r.sourceid, r.dirty,"
                + " r.deleted, r.starred, r.display_name, r.is_profile, r.photo_id,"
                + " CASE WHEN r.photo_id IS NULL THEN NULL ELSE 'content://" + AUTH + "/contacts/' || r.contact_id || '/photo' END AS photo_uri,"
                + " CAST(r.contact_id AS TEXT) AS lookup, g.sourceid AS group_sourceid"
                + " FROM data d JOIN v_raw r ON d.raw_contact_id = r._id"
                + " LEFT JOIN grp g ON d.mimetype = '" + GROUP_MEMBERSHIP + "' AND g._id = d.data1");
        // lookup is just the contact id as text and in_visible_group is always 1 here; the real
        // provider builds opaque lookup keys and works visibility out from groups and settings.
        db.execSQL("CREATE VIEW v_contacts AS SELECT contact_id AS _id, display_name, starred, photo_id,"
                + " CASE WHEN photo_id IS NULL THEN NULL ELSE 'content://" + AUTH + "/contacts/' || contact_id || '/photo' END AS photo_uri,"
                + " CAST(contact_id AS TEXT) AS lookup, 1 AS in_visible_group, account_name, account_type, is_profile"
                + " FROM v_raw WHERE deleted = 0");
        return true;
    }

    private static boolean isSyncAdapter(Uri uri) {
        return "true".equalsIgnoreCase(uri.getQueryParameter(ContactsContract.CALLER_IS_SYNCADAPTER));
    }

    /** Adds the uri's account_name/account_type parameters and the caller's selection. */
    private static String where(Uri uri, String selection, List<String> args, String[] selectionArgs) {
        // Either account parameter alone filters here; the real provider rejects a URI that gives
        // only one of account_name and account_type with IllegalArgumentException.
        StringBuilder w = new StringBuilder("1");
        String name = uri.getQueryParameter(ContactsContract.RawContacts.ACCOUNT_NAME);
        String type = uri.getQueryParameter(ContactsContract.RawContacts.ACCOUNT_TYPE);
        if (name != null) {
            w.append(" AND account_name = ?");
            args.add(name);
        }
        if (type != null) {
            w.append(" AND account_type = ?");
            args.add(type);
        }
        if (selection != null && !selection.trim().isEmpty()) {
            w.append(" AND (").append(selection).append(")");
            if (selectionArgs != null) {
                for (String a : selectionArgs) args.add(a);
            }
        }
        return w.toString();
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        int match = MATCHER.match(uri);
        if (match == PHOTO_DIMENSIONS) {
            // Fixed at 720 and 96 here; the real provider reports limits chosen for the device.
            MatrixCursor c = new MatrixCursor(new String[]{ContactsContract.DisplayPhoto.DISPLAY_MAX_DIM,
                    ContactsContract.DisplayPhoto.THUMBNAIL_MAX_DIM});
            c.addRow(new Object[]{MAX_PHOTO_DIM, 96});
            return c;
        }
        String table;
        String extra;
        switch (match) {
            case RAW: table = "v_raw"; extra = "is_profile = 0"; break;
            case RAW_ID: table = "v_raw"; extra = "_id = " + ContentUris.parseId(uri); break;
            case PROFILE_RAW: table = "v_raw"; extra = "is_profile = 1"; break;
            case DATA: table = "v_data"; extra = "is_profile = 0"; break;
            case DATA_ID: table = "v_data"; extra = "_id = " + ContentUris.parseId(uri); break;
            case EMAILS: table = "v_data"; extra = "is_profile = 0 AND mimetype = '" + EMAIL + "'"; break;
            case PHONES: table = "v_data"; extra = "is_profile = 0 AND mimetype = '" + PHONE + "'"; break;
            case PROFILE_DATA: table = "v_data"; extra = "is_profile = 1 AND deleted = 0"; break;
            case GROUPS: table = "grp"; extra = "1"; break;
            case GROUPS_ID: table = "grp"; extra = "_id = " + ContentUris.parseId(uri); break;
            case CONTACTS: table = "v_contacts"; extra = "is_profile = 0"; break;
            case CONTACTS_ID: table = "v_contacts"; extra = "_id = " + ContentUris.parseId(uri); break;
            case PROFILE: table = "v_contacts"; extra = "is_profile = 1"; break;
            // Every other path throws here, including contacts/#/photo as a query and lookup or
            // filter URIs, all of which the real provider answers.
            default: throw new IllegalArgumentException("Unsupported uri " + uri);
        }
        List<String> args = new ArrayList<>();
        String w = where(uri, selection, args, selectionArgs) + " AND " + extra;
        StringBuilder sql = new StringBuilder("SELECT ");
        sql.append(projection == null || projection.length == 0 ? "*" : String.join(", ", projection));
        sql.append(" FROM ").append(table).append(" WHERE ").append(w);
        if (sortOrder != null && !sortOrder.trim().isEmpty()) sql.append(" ORDER BY ").append(sortOrder);
        Cursor c = db.rawQuery(sql.toString(), args.toArray(new String[0]));
        c.setNotificationUri(getContext().getContentResolver(), uri);
        return c;
    }

    @Override
    public String getType(Uri uri) {
        // Only these paths get a type and the rest get null; the real provider also types data,
        // single-group and profile URIs.
        switch (MATCHER.match(uri)) {
            case RAW: return ContactsContract.RawContacts.CONTENT_TYPE;
            case RAW_ID: return ContactsContract.RawContacts.CONTENT_ITEM_TYPE;
            case CONTACTS: return ContactsContract.Contacts.CONTENT_TYPE;
            case CONTACTS_ID: return ContactsContract.Contacts.CONTENT_ITEM_TYPE;
            case GROUPS: return ContactsContract.Groups.CONTENT_TYPE;
            case CONTACT_PHOTO: return "image/jpeg";
            default: return null;
        }
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        ContentValues v = new ContentValues(values);
        boolean syncAdapter = isSyncAdapter(uri);
        long id;
        switch (MATCHER.match(uri)) {
            case RAW:
            case PROFILE_RAW:
                accountFromUri(uri, v);
                if (!syncAdapter) v.put("dirty", 1);
                if (MATCHER.match(uri) == PROFILE_RAW) v.put("is_profile", 1);
                id = db.insertOrThrow("raw_contacts", null, v);
                ContentValues cid = new ContentValues();
                cid.put("contact_id", id);
                db.update("raw_contacts", cid, "_id = ?", new String[]{String.valueOf(id)});
                break;
            case DATA:
            case PROFILE_DATA:
                // data15 is stored exactly as given and later served as is by openFile; the real
                // provider scales a photo into a thumbnail and keeps a larger display photo apart.
                long raw = v.getAsLong(ContactsContract.Data.RAW_CONTACT_ID);
                if (v.containsKey("group_sourceid")) {
                    // A source id with no live group in the raw contact's account leaves data1
                    // null here; the real provider creates that group instead.
                    v.put("data1", groupIdBySource(raw, v.getAsString("group_sourceid")));
                    v.remove("group_sourceid");
                }
                id = db.insertOrThrow("data", null, v);
                touch(raw, syncAdapter);
                break;
            case GROUPS:
                accountFromUri(uri, v);
                if (!syncAdapter) v.put("dirty", 1);
                id = db.insertOrThrow("grp", null, v);
                break;
            default:
                throw new IllegalArgumentException("Unsupported insert into " + uri);
        }
        notifyChange();
        return ContentUris.withAppendedId(uri.buildUpon().clearQuery().build(), id);
    }

    private static void accountFromUri(Uri uri, ContentValues v) {
        String name = uri.getQueryParameter(ContactsContract.RawContacts.ACCOUNT_NAME);
        String type = uri.getQueryParameter(ContactsContract.RawContacts.ACCOUNT_TYPE);
        if (name != null && !v.containsKey("account_name")) v.put("account_name", name);
        if (type != null && !v.containsKey("account_type")) v.put("account_type", type);
    }

    private Long groupIdBySource(long rawId, String sourceId) {
        try (Cursor c = db.rawQuery("SELECT g._id FROM grp g JOIN raw_contacts r ON r._id = ?"
                        + " WHERE g.sourceid = ? AND g.deleted = 0 AND g.account_name IS r.account_name AND g.account_type IS r.account_type",
                new String[]{String.valueOf(rawId), sourceId})) {
            return c.moveToFirst() ? c.getLong(0) : null;
        }
    }

    /** After a data change: the name shown is recomputed; a change not made by a sync adapter makes the raw contact dirty. */
    private void touch(long rawId, boolean syncAdapter) {
        String[] id = {String.valueOf(rawId)};
        String name = null;
        // Email outranks phone here and nickname or organization rows are never used; the real
        // provider ranks structured name, nickname, organization, phone, then email.
        try (Cursor c = db.rawQuery("SELECT mimetype, data1, data2, data3 FROM data WHERE raw_contact_id = ?"
                + " AND mimetype IN ('" + STRUCTURED_NAME + "', '" + EMAIL + "', '" + PHONE + "')"
                + " ORDER BY mimetype = '" + STRUCTURED_NAME + "' DESC, mimetype = '" + EMAIL + "' DESC, _id", id)) {
            if (c.moveToFirst()) {
                name = c.getString(1);
                if (name == null && STRUCTURED_NAME.equals(c.getString(0))) {
                    name = ((c.isNull(2) ? "" : c.getString(2)) + " " + (c.isNull(3) ? "" : c.getString(3))).trim();
                }
            }
        }
        db.execSQL("UPDATE raw_contacts SET display_name = ?, version = version + 1"
                + (syncAdapter ? "" : ", dirty = 1") + " WHERE _id = ?", new Object[]{name, rawId});
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        ContentValues v = new ContentValues(values);
        boolean syncAdapter = isSyncAdapter(uri);
        List<String> args = new ArrayList<>();
        int n;
        switch (MATCHER.match(uri)) {
            case RAW:
            case RAW_ID:
            case GROUPS:
            case GROUPS_ID: {
                String table = MATCHER.match(uri) <= RAW_ID ? "raw_contacts" : "grp";
                String w = where(uri, selection, args, selectionArgs);
                if (uri.getPathSegments().size() > 1) w += " AND _id = " + ContentUris.parseId(uri);
                if (!syncAdapter) v.put("dirty", 1);
                n = db.update(table, v, w, args.toArray(new String[0]));
                break;
            }
            case DATA:
            case DATA_ID: {
                List<Long> raws = dataRawIds(uri, selection, selectionArgs);
                String w = where(uri, selection, args, selectionArgs);
                if (uri.getPathSegments().size() > 1) w += " AND _id = " + ContentUris.parseId(uri);
                n = db.update("data", v, "_id IN (SELECT _id FROM v_data WHERE " + w + ")", args.toArray(new String[0]));
                for (long raw : raws) touch(raw, syncAdapter);
                break;
            }
            default:
                throw new IllegalArgumentException("Unsupported update of " + uri);
        }
        if (n > 0) notifyChange();
        return n;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        boolean syncAdapter = isSyncAdapter(uri);
        List<String> args = new ArrayList<>();
        int n;
        switch (MATCHER.match(uri)) {
            case RAW:
            case RAW_ID:
            case GROUPS:
            case GROUPS_ID: {
                boolean raw = MATCHER.match(uri) <= RAW_ID;
                String table = raw ? "raw_contacts" : "grp";
                String w = where(uri, selection, args, selectionArgs);
                if (uri.getPathSegments().size() > 1) w += " AND _id = " + ContentUris.parseId(uri);
                String[] a = args.toArray(new String[0]);
                if (syncAdapter) {
                    // A sync adapter removes rows for good; anyone else only marks them for the adapter.
                    if (raw) db.execSQL("DELETE FROM data WHERE raw_contact_id IN (SELECT _id FROM raw_contacts WHERE " + w + ")", a);
                    else db.execSQL("DELETE FROM data WHERE mimetype = '" + GROUP_MEMBERSHIP
                            + "' AND data1 IN (SELECT _id FROM grp WHERE " + w + ")", a);
                    n = db.delete(table, w, a);
                } else {
                    ContentValues v = new ContentValues();
                    v.put("deleted", 1);
                    v.put("dirty", 1);
                    n = db.update(table, v, w, a);
                }
                break;
            }
            case DATA:
            case DATA_ID: {
                List<Long> raws = dataRawIds(uri, selection, selectionArgs);
                String w = where(uri, selection, args, selectionArgs);
                if (uri.getPathSegments().size() > 1) w += " AND _id = " + ContentUris.parseId(uri);
                n = db.delete("data", "_id IN (SELECT _id FROM v_data WHERE " + w + ")", args.toArray(new String[0]));
                for (long raw : raws) touch(raw, syncAdapter);
                break;
            }
            default:
                throw new IllegalArgumentException("Unsupported delete of " + uri);
        }
        if (n > 0) notifyChange();
        return n;
    }

    private List<Long> dataRawIds(Uri uri, String selection, String[] selectionArgs) {
        List<String> args = new ArrayList<>();
        String w = where(uri, selection, args, selectionArgs);
        if (uri.getPathSegments().size() > 1) w += " AND _id = " + ContentUris.parseId(uri);
        List<Long> ids = new ArrayList<>();
        try (Cursor c = db.rawQuery("SELECT DISTINCT raw_contact_id FROM v_data WHERE " + w, args.toArray(new String[0]))) {
            while (c.moveToNext()) ids.add(c.getLong(0));
        }
        return ids;
    }

    /** contacts/#/photo: the photo data row of that contact, handed out as a file. */
    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        if (MATCHER.match(uri) != CONTACT_PHOTO) throw new FileNotFoundException(uri.toString());
        byte[] photo = null;
        try (Cursor c = db.rawQuery("SELECT d.data15 FROM data d JOIN raw_contacts r ON d.raw_contact_id = r._id"
                + " WHERE r.contact_id = ? AND d.mimetype = '" + PHOTO + "'", new String[]{uri.getPathSegments().get(1)})) {
            if (c.moveToFirst()) photo = c.getBlob(0);
        }
        if (photo == null) throw new FileNotFoundException(uri.toString());
        try {
            File f = File.createTempFile("contact-photo", ".img");
            f.deleteOnExit();
            try (FileOutputStream out = new FileOutputStream(f)) {
                out.write(photo);
            }
            return ParcelFileDescriptor.open(f, ParcelFileDescriptor.MODE_READ_ONLY);
        } catch (IOException e) {
            throw new FileNotFoundException(e.getMessage());
        }
    }

    private void notifyChange() {
        // Always requests a network sync, even after sync-adapter writes; the real provider asks
        // for one only when the caller is not a sync adapter.
        getContext().getContentResolver().notifyChange(ContactsContract.AUTHORITY_URI, null);
    }
}
