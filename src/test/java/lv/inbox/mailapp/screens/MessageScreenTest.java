/*
 * Checks the single-message screen: opening a synced message, its reply, forward, source and
 * attachment actions, and moving rows taken from two folders. open() is the shared entry point. It
 * finds the local row id of an INBOX message, starts MessageActivity on it, and waits first for
 * the matching MessageFragment, then for the body to reach its WebView. Menu actions are fired
 * straight on the fragment with RoboMenuItem, and the activities they start are read back in order
 * from the application's started-activity queue. Sends go through the local queue and a sync
 * before the server's folders are checked.
 */
package lv.inbox.mailapp.screens;

import android.Manifest;
import android.accounts.Account;
import android.content.DialogInterface;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.TextView;

import android.app.AlertDialog;

import java.io.File;
import java.nio.file.Files;
import java.nio.charset.StandardCharsets;

import android.app.Application;
import android.content.Intent;
import android.webkit.WebView;

import androidx.fragment.app.Fragment;
import org.robolectric.RuntimeEnvironment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;

import lv.inbox.mailapp.activity.main.EnvelopeListFragment;
import lv.inbox.mailapp.activity.message.MessageActivity;
import lv.inbox.mailapp.MailAppApplication;
import lv.inbox.mailapp.activity.compose.ComposeActivity;
import lv.inbox.mailapp.activity.compose.ComposeFragment;
import lv.inbox.mailapp.activity.message.MessageFragment;
import lv.inbox.mailapp.activity.message.MessageSourceActivity;
import lv.inbox.mailapp.activity.message.attachment.AttachmentListDialogFragment;
import lv.inbox.mailapp.rest.model.Folder;
import lv.inbox.mailapp.util.Prefs;
import lv.inbox.testing.Accounts;
import lv.inbox.testing.AppTestRunner;
import lv.inbox.testing.Screens;
import lv.inbox.testing.StandIns;
import lv.inbox.testing.Syncs;
import lv.inbox.v2.folders.FolderListFragment;

import eu.inbox.mailapp.R;
import stubs.mailserver.MailServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(AppTestRunner.class)
public class MessageScreenTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private MailServer server;
    private Account alice;
    private ActivityController<MessageActivity> controller;

    /**
     * Each test starts with the account signed in and its INBOX synced but no activity; open
     * creates one.
     */
    @Before
    public void setUp() throws Exception {
        server = StandIns.startMailServer();
        StandIns.setUpDevice(app);
        alice = Accounts.signIn(app, server, "alice@mail.example");
        Syncs.sync(app, alice, 8 | 128, "INBOX");
    }

    /**
     * Returns the fragment showing the message with this subject; the assert stops the test early
     * when the local row id is negative, i.e. the subject was not synced.
     */
    private MessageFragment open(String subject) {
        long rowId = Screens.rowId(app, "INBOX", subject);
        assertTrue("synced " + subject, rowId >= 0);
        Intent intent = new Intent(app, MessageActivity.class)
                .putExtra(Prefs.ACTIVE_USER, alice.name)
                .putExtra(EnvelopeListFragment.ENVELOPE_ROWID, rowId)
                .putExtra(EnvelopeListFragment.ENVELOPE_POSITION, 0)
                .putExtra(FolderListFragment.Companion.getSELECTED_FOLDER_NAME(), "INBOX");
        controller = Robolectric.buildActivity(MessageActivity.class, intent).setup();
        MessageActivity activity = controller.get();
        MessageFragment[] fragment = new MessageFragment[1];
        // The fragment is chosen by the row id in its arguments; any fragment with another row id
        // or without a view yet is skipped.
        Screens.await("the message fragment", () -> {
            for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
                if (f instanceof MessageFragment && f.getView() != null
                        && f.getArguments().getLong(EnvelopeListFragment.ENVELOPE_ROWID) == rowId) {
                    fragment[0] = (MessageFragment) f;
                }
            }
            return fragment[0] != null;
        });
        WebView webView = fragment[0].getView().findViewById(R.id.message_content_view);
        Screens.await("the body in the web view", () -> {
            // Each poll moves the main looper's clock on by 150 ms, so delayed tasks run as well
            // as due ones, until loadDataWithBaseURL has been called on the view.
            shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(150));
            return shadowOf(webView).getLastLoadDataWithBaseURL() != null;
        });
        return fragment[0];
    }

    @Test
    public void messageShowsItsBodyAndAttachments() {
        MessageFragment fragment = open("Trip notes");
        WebView webView = fragment.getView().findViewById(R.id.message_content_view);
        // The loaded HTML must hold the message text, and the attachments bar must be visible.
        assertTrue(shadowOf(webView).getLastLoadDataWithBaseURL().data.contains("Notes from the trip are attached."));
        assertEquals(android.view.View.VISIBLE, fragment.getView().findViewById(R.id.show_attachments_container).getVisibility());
    }

    @Test
    public void replyAndForwardOpenComposeWithTheQuotedMessage() {
        MessageFragment fragment = open("Trip notes");
        fragment.onOptionsItemSelected(new RoboMenuItem(R.id.message_view_action_reply));
        // getNextStartedActivity removes the intent it returns, so each check below reads the
        // intent its own menu item started.
        ComposeFragment reply = Screens.compose(shadowOf(app).getNextStartedActivity());
        // Reply prefixes the subject with "RE: ", addresses the sender and quotes the original
        // body.
        assertEquals("RE: Trip notes", Screens.subject(reply));
        assertTrue(Screens.recipients(reply).contains("bob@mail.example"));
        assertTrue(Screens.body(reply).contains("Notes from the trip are attached."));

        // the server gives Reply-To = From: the sender is listed once
        fragment.onOptionsItemSelected(new RoboMenuItem(R.id.message_view_action_reply_all));
        assertEquals("[bob@mail.example]", Screens.recipients(Screens.compose(shadowOf(app).getNextStartedActivity())).toString());

        fragment.onOptionsItemSelected(new RoboMenuItem(R.id.message_view_action_forward));
        ComposeFragment forward = Screens.compose(shadowOf(app).getNextStartedActivity());
        // For forward only the kept subject text and the quoted body are checked, not a prefix.
        assertTrue(Screens.subject(forward).contains("Trip notes"));
        assertTrue(Screens.body(forward).contains("Notes from the trip are attached."));
    }

    @Test
    public void forwardQuotesASubjectWithMarkupAsText() throws Exception {
        // A subject holding an HTML-like tag is added on the server and synced before the message
        // is opened.
        server.addMessage(alice.name, "INBOX", "Bob Brown <bob@mail.example>", "Use <b> for bold", "<p>Hi</p>");
        Syncs.sync(app, alice, 8 | 128, "INBOX");
        open("Use <b> for bold").onOptionsItemSelected(new RoboMenuItem(R.id.message_view_action_forward));
        String body = Screens.body(Screens.compose(shadowOf(app).getNextStartedActivity()));
        // The tag in the subject must appear escaped in the forwarded body, so it is quoted as
        // text and not taken as markup.
        assertTrue(body, body.contains("Use &lt;b&gt; for bold"));
    }

    @Test
    public void aNewIntentStaysInForceAfterResume() {
        open("Trip notes");
        // The new intent names another folder; after a pause and resume the activity must still
        // report that folder rather than the one it was opened with.
        controller.newIntent(new Intent(app, MessageActivity.class).putExtra(Prefs.ACTIVE_USER, alice.name)
                .putExtra(FolderListFragment.Companion.getSELECTED_FOLDER_NAME(), "INBOX/Receipts"));
        controller.pause().resume();
        assertEquals("INBOX/Receipts", controller.get().selectedFolder());
    }

    @Test
    public void movingRowsOfTwoFoldersMovesJustThoseMessages() throws Exception {
        // Both folders are synced so that each moved message has a local row id.
        Syncs.sync(app, alice, 8 | 128, "INBOX/Receipts");
        open("Trip notes");
        // Trip notes and the receipt have different uids in their folders; Lunch has the receipt's
        controller.get().onFolderSelected(new Folder("trash", null, "INBOX/trash", null, 0, 0, null),
                new long[]{Screens.rowId(app, "INBOX", "Trip notes"), Screens.rowId(app, "INBOX/Receipts", "Your order 1042")});
        // Waits for the receipt in the server's trash, then checks that Trip notes went there too
        // and that the INBOX message was left in place.
        Screens.await("the moves synced", () -> Syncs.runRequested(app, 0) >= 0
                && Screens.onServer(server, alice.name, "INBOX/trash", "Your order 1042"));
        assertTrue(Screens.onServer(server, alice.name, "INBOX/trash", "Trip notes"));
        assertTrue(Screens.onServer(server, alice.name, "INBOX", "Lunch on Friday?"));
    }

    @Test
    public void forwardAsAttachmentReachesTheRecipientWithTheEmlAttached() throws Exception {
        MessageFragment fragment = open("Trip notes");
        // Read storage permission is granted before the forward-as-attachment action runs.
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        fragment.onOptionsItemSelected(new RoboMenuItem(R.id.menu_forward_as_attachment));
        ComposeFragment compose = Screens.compose(Screens.started(app, ComposeActivity.class));
        assertEquals("FWD: Trip notes", Screens.subject(compose));
        ExpandableListView attachments = compose.getView().findViewById(R.id.compose_attachments_list);
        // The .eml is attached after compose opens, so the wait is for the attachment list to gain
        // a group.
        Screens.await("the .eml attached", () -> attachments.getExpandableListAdapter().getGroupCount() > 0);

        ((EditText) compose.getView().findViewById(R.id.compose_input_to)).append("bob@mail.example,");
        Screens.menu(compose.getActivity(), R.id.compose_send);
        // Sending first puts the message in the local queue; the sync that follows delivers it to
        // the recipient's INBOX on the server.
        Screens.await("queued", () -> Screens.queued(app).size() == 1);
        Syncs.sync(app, alice, 1024, null);
        assertTrue(Screens.onServer(server, "bob@mail.example", "INBOX", "FWD: Trip notes"));
        // bob's other message has none
        assertTrue(server.folder("bob@mail.example", "INBOX").toString().contains("\"hasAttachments\":true"));
    }

    @Test
    public void sourceViewShowsTheRawMessage() {
        MessageFragment fragment = open("Trip notes");
        fragment.onOptionsItemSelected(new RoboMenuItem(R.id.message_view_action_show_source));
        // Robolectric records started activities without launching them, so the source activity is
        // built from the intent the show-source item started.
        MessageSourceActivity source = Robolectric.buildActivity(MessageSourceActivity.class,
                shadowOf(app).getNextStartedActivity()).setup().get();
        TextView text = source.findViewById(R.id.message_source);
        // The raw text must hold the Subject header and name the attached file.
        Screens.await("the source", () -> text.getText().toString().contains("Subject: Trip notes"));
        assertTrue(text.getText().toString().contains("notes.txt"));
    }

    @Test
    public void showingAnAttachmentDownloadsItAndOpensItInAnotherApp() throws Exception {
        MessageFragment fragment = open("Trip notes");
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        fragment.getView().findViewById(R.id.show_attachments).performClick();
        // Idling the looper lets the attachment dialog fragment be added under its Attachments tag
        // before it is looked up.
        shadowOf(Looper.getMainLooper()).idle();
        AttachmentListDialogFragment list = (AttachmentListDialogFragment) fragment.getParentFragmentManager().findFragmentByTag("Attachments");
        ListView rows = ((AlertDialog) list.getDialog()).getListView();
        // The first row's view is made straight from the adapter and clicked; the neutral button
        // of the dialog that this brings up then starts the download and open.
        rows.getAdapter().getView(0, null, rows).performClick();
        ((androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEUTRAL).performClick();

        Intent[] view = new Intent[1];
        // Polls until an activity start is recorded, keeping its intent in a one-element array the
        // lambda can write.
        Screens.await("ACTION_VIEW", () -> (view[0] = shadowOf(app).getNextStartedActivity()) != null);
        assertEquals(Intent.ACTION_VIEW, view[0].getAction());
        assertEquals("text/plain", view[0].getType());
        // The file must be offered as text/plain through the app's file provider authority.
        assertEquals(app.getString(R.string.file_provider), view[0].getData().getAuthority());
        // The download must also be saved under the default attachment save path, starting with
        // the file's first line.
        File saved = new File(MailAppApplication.getComponent(app).prefs().getSaveAttachmentDefaultPath(), "notes.txt");
        assertTrue(new String(Files.readAllBytes(saved.toPath()), StandardCharsets.UTF_8).startsWith("Day 1: harbour walk"));
    }
}
