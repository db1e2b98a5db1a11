package lv.inbox.mailapp.sync;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.IntentFilter;
import android.content.ISyncAdapter;
import android.content.ISyncContext;
import android.content.Intent;
import android.content.SyncResult;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Process;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.RawContacts;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBinder;
import org.robolectric.shadows.ShadowContentResolver;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import lv.inbox.mailapp.R;
import lv.inbox.mailapp.activity.settings.ContactManageService;
import lv.inbox.mailapp.util.AndroidUtils;
import lv.inbox.testing.AppTestRunner;
import lv.inbox.testing.Accounts;
import lv.inbox.testing.StandIns;
import lv.inbox.testing.Syncs;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import stubs.contacts.ContactsProviderStandIn;
import stubs.mailserver.MailServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Contacts sync: the sync adapter as SyncManager runs it, against the stand-in server. */
@RunWith(AppTestRunner.class)
public class ContactsSyncTest {

    private static final String ALICE = "alice@mail.example";

    private MailServer server;
    private Context context;
    private ContentResolver cr;
    private Account account;
    private ISyncAdapter adapter;

    @Before
    public void setUp() throws Exception {
        server = StandIns.startMailServer();
        context = RuntimeEnvironment.getApplication();
        StandIns.setUpDevice(context);
        shadowOf((Application) context).grantPermissions(Manifest.permission.READ_CONTACTS,
                Manifest.permission.WRITE_CONTACTS, Manifest.permission.GET_ACCOUNTS);
        Robolectric.setupContentProvider(ContactsProviderStandIn.class, ContactsContract.AUTHORITY);
        cr = context.getContentResolver();
        account = Accounts.signIn(context, server, ALICE);
        ContentResolver.setIsSyncable(account, ContactsContract.AUTHORITY, 1);
        ContactsSyncAdapterService service = Robolectric.buildService(ContactsSyncAdapterService.class).create().get();
        // onBind with the sync adapter action returns the binder SyncManager would receive;
        // asInterface wraps it so startSync and cancelSync go through the binder interface.
        adapter = ISyncAdapter.Stub.asInterface(service.onBind(new Intent("android.content.SyncAdapter")));
        // the adapter's binder answers the system alone, as SyncManager is the caller on a device
        ShadowBinder.setCallingUid(Process.SYSTEM_UID);
    }

    @Test
    public void firstSyncDownloadsContactsAndUploadsProfile() throws Exception {
        // Creates a profile raw contact with a name and an email; the first sync is expected to
        // upload it as the user's profile, which the last three asserts check.
        long me = ContentUris.parseId(cr.insert(Uri.withAppendedPath(ContactsContract.Profile.CONTENT_URI, "raw_contacts"), new ContentValues()));
        Uri profileData = Uri.withAppendedPath(ContactsContract.Profile.CONTENT_URI, "data");
        cr.insert(profileData, name(me, "Ann", "Owner"));
        cr.insert(profileData, email(me, "ann@home.example"));

        sync();

        Map<String, String> local = localContacts();
        assertEquals("{c2=Bob Brown, c3=Carol Clark}", local.toString());
        assertEquals("bob@mail.example", emailOf("c2"));
        // The seqid appears only after a complete snapshot;
        // interruptedSnapshotResumesFromItsOffset shows it staying null after a cancelled one.
        assertEquals("1", AccountManager.get(context).getUserData(account, "contacts_seqid"));
        JsonObject profile = JsonParser.parseString(rest("GET", "/contacts/profiles", null)).getAsJsonObject();
        assertEquals("Ann Owner", profile.getAsJsonObject("contact").get("displayName").getAsString());
        assertEquals("ann@home.example", profile.getAsJsonObject("contact").getAsJsonArray("emails").get(0).getAsJsonObject().get("address").getAsString());
        // The uploaded profile carries the same device id that AndroidUtils.getId reports locally.
        assertEquals(AndroidUtils.getId(context), profile.get("deviceId").getAsString());
    }

    @Test
    public void firstSyncWithAnEmptyServerBookImportsTheDevicesOtherContacts() throws Exception {
        // With the server's book emptied, the first sync is expected to copy Fred from another
        // account into this one and upload him.
        rest("DELETE", "/contacts", null);
        // An account of an unrelated type that owns one raw contact with a name and an email.
        Account phone = new Account("ann@phone.example", "com.example.phone");
        AccountManager.get(context).addAccountExplicitly(phone, null, null);
        ContentValues raw = new ContentValues();
        raw.put(RawContacts.ACCOUNT_NAME, phone.name);
        raw.put(RawContacts.ACCOUNT_TYPE, phone.type);
        long fred = ContentUris.parseId(cr.insert(RawContacts.CONTENT_URI, raw));
        cr.insert(Data.CONTENT_URI, name(fred, "Fred", "Fox"));
        cr.insert(Data.CONTENT_URI, email(fred, "fred@phone.example"));

        sync();

        // Only the values are compared, because Fred's server id is assigned on upload and not
        // known here.
        assertEquals("[Fred Fox]", localContacts().values().toString());
        assertTrue(server.contacts(ALICE).toString().contains("fred@phone.example"));
    }

    @Test
    public void deviceChangesReachServerAtNextSync() throws Exception {
        // The first sync fills the account with c2 and c3, which the steps below edit and delete.
        sync();
        // as another app: add, change and delete through ContactsContract
        ContentValues raw = new ContentValues();
        raw.put(RawContacts.ACCOUNT_NAME, account.name);
        raw.put(RawContacts.ACCOUNT_TYPE, account.type);
        long dan = ContentUris.parseId(cr.insert(RawContacts.CONTENT_URI, raw));
        cr.insert(Data.CONTENT_URI, name(dan, "Dan", "Dale"));
        cr.insert(Data.CONTENT_URI, email(dan, "dan@mail.example"));
        ContentValues mail = new ContentValues();
        mail.put(Email.ADDRESS, "carol@new.example");
        // Changes Carol's email row in place, found by her raw contact id and the email mimetype.
        cr.update(Data.CONTENT_URI, mail, Data.RAW_CONTACT_ID + "=? AND " + Data.MIMETYPE + "=?",
                new String[]{String.valueOf(rawId("c3")), Email.CONTENT_ITEM_TYPE});
        // Deletes by URI as another app would; localContacts skips rows flagged DELETED, while
        // count below does not filter on it.
        cr.delete(ContentUris.withAppendedId(RawContacts.CONTENT_URI, rawId("c2")), null, null);

        sync();

        Map<String, JsonObject> remote = new TreeMap<>();
        // Server contacts keyed by display name in a TreeMap, so keySet prints in sorted order.
        for (JsonElement e : server.contacts(ALICE)) remote.put(e.getAsJsonObject().get("displayName").getAsString(), e.getAsJsonObject());
        assertEquals("[Carol Clark, Dan Dale]", remote.keySet().toString());
        assertEquals("carol@new.example", remote.get("Carol Clark").getAsJsonArray("emails").get(0).getAsJsonObject().get("address").getAsString());
        String danId = remote.get("Dan Dale").get("id").getAsString();
        // uploaded once, linked to its server id; the deleted row is gone for good
        assertEquals("{c3=Carol Clark, " + danId + "=Dan Dale}", localContacts().toString());
        // Because count does not filter on DELETED, 2 proves Bob's row was removed from the
        // provider after the sync, not just flagged.
        assertEquals(2, count(RawContacts.CONTENT_URI, RawContacts.ACCOUNT_NAME + "=?", account.name));
    }

    @Test
    public void serverChangesReachDeviceAtNextSync() throws Exception {
        sync();
        // Creates Eve through the REST route and reads her new server id from result.contact.id in
        // the response.
        String eve = JsonParser.parseString(rest("POST", "/contacts", "{\"displayName\":\"Eve East\",\"structuredName\":"
                + "{\"displayName\":\"Eve East\"},\"emails\":[{\"address\":\"eve@mail.example\"}]}"))
                .getAsJsonObject().getAsJsonObject("result").getAsJsonObject("contact").get("id").getAsString();
        // Replaces Carol's name and email on the server; the next sync must overwrite the local
        // copy.
        rest("PUT", "/contacts/c3", "{\"displayName\":\"Carol King\",\"structuredName\":{\"displayName\":\"Carol King\"},"
                + "\"emails\":[{\"address\":\"carol@elsewhere.example\"}],\"syncTag\":\"web-1\"}");
        rest("DELETE", "/contacts/c2", null);

        sync();

        // Bob is gone, Carol is renamed and Eve is added under her server id.
        assertEquals("{c3=Carol King, " + eve + "=Eve East}", localContacts().toString());
        assertEquals("eve@mail.example", emailOf(eve));
    }

    @Test
    public void interruptedSnapshotResumesFromItsOffset() throws Exception {
        // Kept in a variable because cancelSync needs the same ISyncContext that started the sync.
        ISyncContext first = new Finished();
        // A one-element array so the anonymous observer can set it; it makes the cancel happen
        // only once.
        boolean[] cancelled = {false};
        // Observes every change under the contacts authority, which includes the inserts made
        // while the snapshot is stored.
        cr.registerContentObserver(ContactsContract.AUTHORITY_URI, true, new ContentObserver(null) {
            @Override
            public void onChange(boolean selfChange) {
                // the user cancels once the first contact of the snapshot is stored
                if (!cancelled[0] && count(RawContacts.CONTENT_URI, RawContacts.ACCOUNT_NAME + "=?", account.name) > 0) {
                    cancelled[0] = true;
                    try {
                        adapter.cancelSync(first);
                    } catch (Exception e) {
                        throw new AssertionError(e);
                    }
                }
            }
        });
        sync(first);
        // Only the first contact of the snapshot was stored, and the seqid stays unset because the
        // snapshot did not complete.
        assertEquals("{c2=Bob Brown}", localContacts().toString());
        assertNull(AccountManager.get(context).getUserData(account, "contacts_seqid"));

        sync();

        assertEquals("{c2=Bob Brown, c3=Carol Clark}", localContacts().toString());
        // Two raw contacts after resuming means Bob was not stored a second time.
        assertEquals(2, count(RawContacts.CONTENT_URI, RawContacts.ACCOUNT_NAME + "=?", account.name));
        assertEquals("bob@mail.example", emailOf("c2"));
        assertEquals("1", AccountManager.get(context).getUserData(account, "contacts_seqid"));
    }

    @Test
    public void resetClearsLocalContactsAndSyncState() throws Exception {
        sync();
        List<String> status = new ArrayList<>();
        // Collects the status text of each local broadcast; the loop below waits for "Done".
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent i) {
                status.add(i.getStringExtra(ContactManageService.EXTENDED_DATA_STATUS));
            }
        }, new IntentFilter(ContactManageService.BROADCAST_ACTION));
        // The account to clear travels as a Parcelable extra under key_import_to.
        Intent reset = new Intent(context, ContactManageService.class).setAction("action_clear_local").putExtra("key_import_to", account);

        Robolectric.buildService(ContactManageService.class, reset).create().startCommand(0, 1);
        // Polls for up to 10 seconds; each round idles the main looper so posted broadcasts reach
        // the receiver.
        long deadline = System.currentTimeMillis() + 10_000;
        while (!status.contains("Done") && System.currentTimeMillis() < deadline) {
            shadowOf(context.getMainLooper()).idle();
            Thread.sleep(10);
        }

        // On failure the message lists every status received.
        assertTrue(status.toString(), status.contains("Done"));
        assertEquals(0, count(RawContacts.CONTENT_URI, RawContacts.ACCOUNT_NAME + "=?", account.name));
        assertNull(AccountManager.get(context).getUserData(account, "contacts_seqid"));
        // Besides clearing, the reset requested a new sync for the account.
        assertTrue(ShadowContentResolver.getStatus(account, ContactsContract.AUTHORITY).syncRequests > 0);
    }

    @Test
    public void supportProviderListsOtherAccountsContactsUntilImported() throws Exception {
        ContentResolver.setSyncAutomatically(account, ContactsContract.AUTHORITY, true);
        sync();
        ContentValues raw = new ContentValues();
        raw.put(RawContacts.ACCOUNT_NAME, "ann@phone.example");
        raw.put(RawContacts.ACCOUNT_TYPE, "com.example.phone");
        long fred = ContentUris.parseId(cr.insert(RawContacts.CONTENT_URI, raw));
        cr.insert(Data.CONTENT_URI, name(fred, "Fred", "Fox"));
        cr.insert(Data.CONTENT_URI, email(fred, "fred@phone.example"));
        // The support provider's URI: authority from resources, path "1" and the account name as a
        // query parameter; the first column of each row is compared with raw contact ids.
        Uri pending = Uri.parse("content://" + context.getString(R.string.contentAuthorityContactSupport) + "/1?account_name=" + account.name);

        sync();
        // After one sync the provider lists Fred, who belongs to another account, by his raw
        // contact id.
        assertEquals("[" + fred + "]", fromOtherApp(pending));

        sync();
        // The next sync imports him, so the list is empty and the account holds exactly one Fred
        // Fox.
        assertEquals("[]", fromOtherApp(pending));
        assertEquals(1, count(RawContacts.CONTENT_URI, RawContacts.ACCOUNT_NAME + "=? AND " + RawContacts.DISPLAY_NAME_PRIMARY + "=?",
                account.name, "Fred Fox"));
    }

    /** SyncManager's side of the binder: reports when the adapter has finished. */
    private static final class Finished extends ISyncContext.Stub {
        /**
         * Counted down once in onFinished; sync waits on it.
         */
        final CountDownLatch done = new CountDownLatch(1);

        @Override
        public void sendHeartbeat() {
        }

        @Override
        public void onFinished(SyncResult result) {
            done.countDown();
        }
    }

    private void sync() throws Exception {
        sync(new Finished());
    }

    /**
     * ctx must be a Finished, because the cast below reads its latch. Waits up to 20 seconds for
     * onFinished, then for the adapter's threads to end, then idles the main looper so work posted
     * during the sync has run before the test reads results.
     */
    private void sync(ISyncContext ctx) throws Exception {
        adapter.startSync(ctx, ContactsContract.AUTHORITY, account, new android.os.Bundle());
        assertTrue("sync did not finish", ((Finished) ctx).done.await(20, TimeUnit.SECONDS));
        Syncs.awaitSyncThreadsEnded();
        shadowOf(context.getMainLooper()).idle();
    }

    /** The account's raw contacts as another app sees them: server id -> name shown. */
    private Map<String, String> localContacts() {
        Map<String, String> m = new TreeMap<>();
        try (Cursor c = cr.query(RawContacts.CONTENT_URI, new String[]{RawContacts.SOURCE_ID, RawContacts.DISPLAY_NAME_PRIMARY},
                RawContacts.ACCOUNT_NAME + "=? AND " + RawContacts.DELETED + "=0", new String[]{account.name}, null)) {
            while (c.moveToNext()) m.put(c.getString(0), c.getString(1));
        }
        return m;
    }

    private long rawId(String sourceId) {
        // Matches SOURCE_ID across all accounts and returns the first row; fails the test when
        // there is none.
        try (Cursor c = cr.query(RawContacts.CONTENT_URI, new String[]{RawContacts._ID}, RawContacts.SOURCE_ID + "=?", new String[]{sourceId}, null)) {
            assertTrue(c.moveToFirst());
            return c.getLong(0);
        }
    }

    private String emailOf(String sourceId) {
        // The email row of the raw contact with that server id; null when it has none.
        try (Cursor c = cr.query(Data.CONTENT_URI, new String[]{Email.ADDRESS}, Data.RAW_CONTACT_ID + "=? AND " + Data.MIMETYPE + "=?",
                new String[]{String.valueOf(rawId(sourceId)), Email.CONTENT_ITEM_TYPE}, null)) {
            return c.moveToFirst() ? c.getString(0) : null;
        }
    }

    private int count(Uri uri, String selection, String... args) {
        // Null projection, since only the number of matching rows is used.
        try (Cursor c = cr.query(uri, null, selection, args, null)) {
            return c.getCount();
        }
    }

    /** Another app's query reaches the provider on a binder thread, not on the main thread. */
    private String fromOtherApp(Uri uri) throws Exception {
        List<Long> ids = new ArrayList<>();
        // The query runs on a new thread; ids is read only after join, which waits at most 10
        // seconds.
        Thread binder = new Thread(() -> {
            try (Cursor c = cr.query(uri, null, null, null, null)) {
                while (c.moveToNext()) ids.add(c.getLong(0));
            }
        });
        binder.start();
        binder.join(10_000);
        return ids.toString();
    }

    private static ContentValues name(long raw, String given, String family) {
        ContentValues v = new ContentValues();
        v.put(Data.RAW_CONTACT_ID, raw);
        v.put(Data.MIMETYPE, StructuredName.CONTENT_ITEM_TYPE);
        // The display name is "given family", for example "Fred Fox", which is what localContacts
        // and the server are checked for.
        v.put(StructuredName.DISPLAY_NAME, given + " " + family);
        v.put(StructuredName.GIVEN_NAME, given);
        v.put(StructuredName.FAMILY_NAME, family);
        return v;
    }

    private static ContentValues email(long raw, String address) {
        ContentValues v = new ContentValues();
        v.put(Data.RAW_CONTACT_ID, raw);
        v.put(Data.MIMETYPE, Email.CONTENT_ITEM_TYPE);
        v.put(Email.ADDRESS, address);
        v.put(Data.IS_PRIMARY, 1);
        return v;
    }

    /** The server's REST route with alice's access token. */
    private String rest(String method, String path, String json) throws Exception {
        // Reads the cached token stored under the account's type as token type; no new token is
        // requested.
        String token = AccountManager.get(context).peekAuthToken(account, account.type);
        // GET and DELETE pass null json and so send no body.
        RequestBody body = json == null ? null : RequestBody.create(json, MediaType.get("application/json"));
        Request request = new Request.Builder().url(server.baseUrl() + path).header("Authorization", "Bearer " + token)
                .method(method, body).build();
        try (Response r = new OkHttpClient().newCall(request).execute()) {
            // Any non-2xx status fails the test with method, path and code.
            assertTrue(method + " " + path + ": " + r.code(), r.isSuccessful());
            return r.body().string();
        }
    }
}
