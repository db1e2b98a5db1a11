package lv.inbox.mailapp.sync;

import android.accounts.Account;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;

import com.google.firebase.messaging.RemoteMessage;
import com.google.gson.JsonElement;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import javax.mail.inbox.InternetAddress;

import lv.inbox.mailapp.ApplicationStateService;
import lv.inbox.mailapp.MyFirebaseMessagingService;
import lv.inbox.mailapp.activity.compose.ComposeActivity;
import lv.inbox.mailapp.activity.compose.ComposeFragment;
import lv.inbox.mailapp.activity.message.ReplyMessageCancelIntent;
import lv.inbox.mailapp.activity.outbox.service.MessageQueueingTask;
import lv.inbox.mailapp.dal.envelope.EnvelopeDataSource;
import lv.inbox.mailapp.dal.envelope.RXEnvelopeDataSource;
import lv.inbox.mailapp.dal.oplog.OpLogDataSource;
import lv.inbox.mailapp.dal.oplog.RXOpLogDataSource;
import lv.inbox.mailapp.dal.outbox.OutboxDataSource;
import lv.inbox.mailapp.MailAppApplication;
import lv.inbox.mailapp.notification.ReplyIntentService;
import lv.inbox.mailapp.rest.model.ComposeAttachment;
import lv.inbox.mailapp.util.AppConf;
import lv.inbox.testing.AppTestRunner;
import android.preference.PreferenceManager;
import lv.inbox.mailapp.notification.ChannelManager;
import lv.inbox.mailapp.util.Prefs;
import lv.inbox.testing.Accounts;
import lv.inbox.testing.StandIns;
import lv.inbox.testing.Syncs;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import rx.Observable;
import stubs.mailserver.MailServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The mail sync engine against the stand-in server, started where the app starts it. */
@RunWith(AppTestRunner.class)
public class MailSyncAdapterTest {
    private static final String ALICE = "alice@mail.example";

    private Context context;
    private AppConf appConf;
    private MailServer server;
    private Account account;

    @Before
    public void setUp() throws Exception {
        context = RuntimeEnvironment.getApplication();
        StandIns.setUpDevice(context);
        server = StandIns.startMailServer();
        account = Accounts.signIn(context, server, ALICE);
        appConf = MailAppApplication.getComponent(context).appConf();
        // The system's part: Robolectric hands a bound client no binder unless told which.
        Intent state = new Intent(context, ApplicationStateService.class);
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(state.getComponent(),
                Robolectric.buildService(ApplicationStateService.class, state).create().get().onBind(state));
    }

    @Test
    public void newMailIsListedAndNotifiedWithWorkingReplyAndDelete() throws Exception {
        // The first sync lists the server's seeded messages, among them "Lunch on Friday?".
        syncFolder("INBOX");
        assertTrue(subjects("INBOX").contains("Lunch on Friday?"));

        server.addMessage(ALICE, "INBOX", "Bob Brown <bob@mail.example>", "Fresh news", "<p>Hello Alice</p>");
        // The new message arrives through a push, not through another folder sync.
        push("INBOX");
        assertTrue(subjects("INBOX").contains("Fresh news"));

        Notification notification = notificationTitled("Fresh news");
        assertNotNull("no notification for the new mail", notification);
        // Outside quiet time the notification must not use the silent channel.
        assertFalse(ChannelManager.SILENT_NOTIFICATION_CHANNEL.equals(notification.getChannelId()));

        // Takes the saved intent behind the first action and runs it directly through
        // ReplyIntentService, which must start ComposeActivity.
        Intent reply = shadowOf(notification.actions[0].actionIntent).getSavedIntent();
        Robolectric.buildService(ReplyIntentService.class, reply).create().get().onHandleIntent(reply);
        Intent compose = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(ComposeActivity.class.getName(), compose.getComponent().getClassName());
        assertEquals(1, compose.getIntExtra(ComposeFragment.COMPOSE_ACTION, -1));

        // The second action deletes: ReplyMessageCancelIntent handles it, and the requested sync
        // moves the message to INBOX/trash on the server.
        Intent delete = shadowOf(notification.actions[1].actionIntent).getSavedIntent();
        Robolectric.buildService(ReplyMessageCancelIntent.class, delete).create().get().onHandleIntent(delete);
        Syncs.runRequested(context);
        assertFalse(serverSubjects("INBOX").contains("Fresh news"));
        assertTrue(serverSubjects("INBOX/trash").contains("Fresh news"));
    }

    @Test
    public void newMailInQuietTimeIsNotifiedSilently() throws Exception {
        syncFolder("INBOX");
        // The quiet window runs from an hour before the current hour to two hours after, wrapped
        // mod 24. At 14:30 it is 13:00 to 16:00; at 00:30 it is 23:00 to 02:00, crossing midnight.
        // Either way the current time lies inside it.
        java.util.Calendar now = java.util.Calendar.getInstance();
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putBoolean(Prefs.KEY_QUIET_ENABLED, true)
                .putString(Prefs.KEY_QUIET_FROM, String.format("%02d:00", (now.get(java.util.Calendar.HOUR_OF_DAY) + 23) % 24))
                .putString(Prefs.KEY_QUIET_TO, String.format("%02d:00", (now.get(java.util.Calendar.HOUR_OF_DAY) + 2) % 24)).commit();

        server.addMessage(ALICE, "INBOX", "Bob Brown <bob@mail.example>", "Late news", "<p>Sleep well</p>");
        push("INBOX");
        Notification notification = notificationTitled("Late news");
        assertNotNull("no notification for the new mail", notification);
        // Inside quiet time the same notification goes to the silent channel.
        assertEquals(ChannelManager.SILENT_NOTIFICATION_CHANNEL, notification.getChannelId());
    }

    @Test
    public void pushSyncsTheFolderItNames() throws Exception {
        // A subfolder works the same way: the push names INBOX/Receipts and that folder is synced.
        syncFolder("INBOX/Receipts");
        server.addMessage(ALICE, "INBOX/Receipts", "Shop <orders@shop.example>", "Your order 1043", "<p>Thanks</p>");
        push("INBOX/Receipts");
        assertTrue(subjects("INBOX/Receipts").contains("Your order 1043"));
    }

    @Test
    public void readAndMoveInTheListReachTheServer() throws Exception {
        syncFolder("INBOX");
        long trip = rowId("INBOX", "Trip notes");
        long news = rowId("INBOX", "This week's news");
        // Changes the local store and writes op-log entries; the server sees them only after
        // requestSyncToServer and runRequested below.
        RXEnvelopeDataSource rxDs = new RXEnvelopeDataSource(new EnvelopeDataSource(context, ALICE));
        RXOpLogDataSource oplog = new RXOpLogDataSource(new OpLogDataSource(context, account, appConf));
        long[] read = {trip};
        // Flag 1 is removed and flag 2 added on the local row, and a flag operation is logged for
        // its keys; concat runs the three in order and toBlocking waits for them.
        rxDs.getEnvelopeKeysByRowIds(read)
                .flatMap(keys -> Observable.concat(rxDs.removeFlag(read, 1), rxDs.addFlag(read, 2), oplog.flagMessage(keys, 2, true)))
                .toBlocking().subscribe(o -> { });
        // Logs the move to INBOX/Receipts by message uid, then deletes the local row from INBOX.
        rxDs.getMsgUidsByRowIds(new long[]{news})
                .flatMap(uids -> Observable.concat(oplog.moveMessage("INBOX", "INBOX/Receipts", uids), rxDs.deleteByMsgUids("INBOX", uids)))
                .toBlocking().subscribe(o -> { });
        new MailSyncRequester().requestSyncToServer(account, appConf.getContentAuthority(), "INBOX", context);
        Syncs.runRequested(context);

        assertTrue(serverFlags("INBOX", "Trip notes").contains("SEEN"));
        assertFalse(serverSubjects("INBOX").contains("This week's news"));
        assertTrue(serverSubjects("INBOX/Receipts").contains("This week's news"));
    }

    @Test
    public void mailDeletedOnTheServerVanishesLocally() throws Exception {
        syncFolder("INBOX");
        long uid = 0;
        // Finds the msguid of the message to delete; if the subject were absent, uid would stay 0.
        for (JsonElement e : server.folder(ALICE, "INBOX")) {
            if (e.getAsJsonObject().get("subject").getAsString().equals("Lunch on Friday?")) {
                uid = e.getAsJsonObject().get("msguid").getAsLong();
            }
        }
        // Deletes on the server directly, bypassing the app, with a freshly issued access token.
        Request request = new Request.Builder().delete()
                .url(server.baseUrl() + "/mailbox/" + ALICE + "/folders/INBOX/messages?msguids=" + uid)
                .header("Authorization", "Bearer " + server.issueTokens(ALICE)[0]).build();
        try (Response response = new OkHttpClient().newCall(request).execute()) {
            assertTrue(response.isSuccessful());
        }
        // The next folder sync must drop the removed message and keep the rest.
        syncFolder("INBOX");
        assertFalse(subjects("INBOX").contains("Lunch on Friday?"));
        assertTrue(subjects("INBOX").contains("Trip notes"));
    }

    @Test
    public void serverSearchFillsTheList() throws Exception {
        // No folder sync runs first, so the INBOX list holds only what the search returned.
        new MailSyncRequester().requestSearchOnServer(account, "INBOX", "Lunch", context, appConf.getContentAuthority());
        Syncs.runRequested(context);
        List<String> expected = new ArrayList<>();
        expected.add("Lunch on Friday?");
        assertEquals(expected, subjects("INBOX"));
    }

    @Test
    public void queuedMailIsSentAndOversizedMailStaysWithItsError() throws Exception {
        OutboxDataSource outbox = new OutboxDataSource(context);
        queue("Hello Bob");
        Syncs.runRequested(context);
        assertEquals(0, outbox.size(account));
        assertTrue(subjectsOf(server.folder("bob@mail.example", "INBOX")).contains("Hello Bob"));

        // A 10-byte limit makes the next message larger than the server accepts.
        server.setMaxMessageSize(10);
        queue("Too big");
        Syncs.runRequested(context);
        try (Cursor c = outbox.getCursorBy(account)) {
            assertTrue(c.moveToFirst());
            // The refused message stays in the outbox with status 3 and the localized
            // message_too_large text as its last error.
            assertEquals(3, c.getInt(c.getColumnIndexOrThrow("status")));
            assertEquals(context.getString(lv.inbox.mailapp.R.string.message_too_large),
                    c.getString(c.getColumnIndexOrThrow("last_error")));
        }
    }

    private void queue(String subject) {
        // A mail from Alice Ames to Bob with no cc, bcc or attachments; the subject is repeated in
        // the HTML body.
        MessageQueueingTask.MessageData data = new MessageQueueingTask.MessageData("Alice Ames",
                new InternetAddress[]{new InternetAddress("bob@mail.example")}, new InternetAddress[0], new InternetAddress[0],
                subject, "<p>" + subject + ", a message body</p>", new ComposeAttachment[0], null, 0, 0);
        Intent intent = new Intent(context, MessageQueueingTask.class).putExtra("send_on", System.currentTimeMillis());
        MessageQueueingTask.fillIntent(intent, data, account, 0);
        // Runs the queueing task on this thread with the folderSync of a new MailSyncAdapter and a
        // no-op callback; it must return true.
        assertTrue(new MessageQueueingTask(new MailSyncAdapter(context, true, false).folderSync, context, r -> { })
                .doInBackground(intent));
    }

    private void syncFolder(String folder) throws Exception {
        new MailSyncRequester().requestFolderSync(account, appConf.getContentAuthority(), folder, false, context);
        Syncs.runRequested(context);
    }

    /** FCM's part: a data message naming the user and the folder, handed to the messaging service. */
    private void push(String folder) throws Exception {
        MyFirebaseMessagingService service = Robolectric.buildService(MyFirebaseMessagingService.class).create().get();
        service.onMessageReceived(new RemoteMessage.Builder("sender@fcm.googleapis.com")
                .addData("email", ALICE).addData("mailbox", folder).build());
        // Runs the sync the messaging service requested.
        Syncs.runRequested(context);
    }

    private Notification notificationTitled(String title) {
        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification found = null;
        // Walks every posted notification and keeps the last one whose title matches; null if none
        // does.
        for (Notification n : shadowOf(nm).getAllNotifications()) {
            if (title.equals(String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TITLE)))) {
                found = n;
            }
        }
        return found;
    }

    private List<String> subjects(String folder) {
        List<String> result = new ArrayList<>();
        // Lists the folder with the flag argument 0 and no query, in the cursor's order.
        try (Cursor c = new EnvelopeDataSource(context, ALICE).getCursorForEnvelopesByFolderFlagAndQuery(folder, 0, null)) {
            while (c.moveToNext()) {
                result.add(c.getString(c.getColumnIndexOrThrow("esubject")));
            }
        }
        return result;
    }

    private long rowId(String folder, String subject) {
        // Same listing as subjects; returns the _id of the first row with that subject, or fails.
        try (Cursor c = new EnvelopeDataSource(context, ALICE).getCursorForEnvelopesByFolderFlagAndQuery(folder, 0, null)) {
            while (c.moveToNext()) {
                if (subject.equals(c.getString(c.getColumnIndexOrThrow("esubject")))) {
                    return c.getLong(c.getColumnIndexOrThrow("_id"));
                }
            }
        }
        throw new AssertionError("no row for " + subject);
    }

    private List<String> serverSubjects(String folder) {
        return subjectsOf(server.folder(ALICE, folder));
    }

    private String serverFlags(String folder, String subject) {
        for (JsonElement e : server.folder(ALICE, folder)) {
            if (e.getAsJsonObject().get("subject").getAsString().equals(subject)) {
                // The JSON text of the flags element, so contains checks run on that text.
                return e.getAsJsonObject().get("flags").toString();
            }
        }
        throw new AssertionError("no " + subject + " in " + folder);
    }

    private static List<String> subjectsOf(Iterable<JsonElement> envelopes) {
        List<String> result = new ArrayList<>();
        for (JsonElement e : envelopes) {
            result.add(e.getAsJsonObject().get("subject").getAsString());
        }
        return result;
    }
}
