/*
 * Checks the outbox: a message the server refuses stays queued, shows in OutboxActivity, reopens
 * in compose, is reachable from the main drawer, and is sent by a flush once the server accepts
 * it. setUp builds that state. It caps the server's message size, sends from compose, syncs, and
 * confirms the queue still holds one message before opening the outbox screen. row() and the
 * drawer search only find views after a layout pass.
 */
package lv.inbox.mailapp.screens;

import android.accounts.Account;
import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;

import eu.inbox.mailapp.R;
import lv.inbox.mailapp.activity.compose.ComposeActivity;
import lv.inbox.mailapp.activity.compose.ComposeFragment;
import lv.inbox.mailapp.activity.main.MainActivity;
import lv.inbox.mailapp.activity.outbox.MessageQueueFragment;
import lv.inbox.mailapp.activity.outbox.OutboxActivity;
import lv.inbox.mailapp.util.Prefs;
import lv.inbox.testing.Accounts;
import lv.inbox.testing.AppTestRunner;
import lv.inbox.testing.Screens;
import lv.inbox.testing.StandIns;
import lv.inbox.testing.Syncs;

import stubs.mailserver.MailServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(AppTestRunner.class)
public class OutboxScreenTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private MailServer server;
    private Account alice;
    private OutboxActivity outbox;

    /** A message the server refused (too large), left in the outbox, and the outbox screen showing it. */
    @Before
    public void setUp() throws Exception {
        server = StandIns.startMailServer();
        StandIns.setUpDevice(app);
        alice = Accounts.signIn(app, server, "alice@mail.example");
        // A 10-byte limit is smaller than the message, so the send below is refused.
        server.setMaxMessageSize(10);
        // Compose is started from a mailto link with two recipients and a subject.
        ComposeFragment compose = Screens.compose(new Intent(Intent.ACTION_VIEW,
                Uri.parse("mailto:bob@mail.example,carol@elsewhere.example?subject=Queued")).setClass(app, ComposeActivity.class));
        compose.onOptionsItemSelected(new RoboMenuItem(R.id.compose_send));
        Screens.await("queued", () -> Screens.queued(app).size() == 1);
        Syncs.sync(app, alice, 1024, null);
        // After the sync the refused message must still be in the queue.
        assertEquals(1, Screens.queued(app).size());

        outbox = Robolectric.buildActivity(OutboxActivity.class,
                new Intent(app, OutboxActivity.class).putExtra(Prefs.ACTIVE_USER, alice.name)).setup().get();
        Screens.await("the queued row", () -> row() != null);
    }

    private RecyclerView list() {
        return ((MessageQueueFragment) outbox.getSupportFragmentManager().findFragmentById(R.id.fragment))
                .getView().findViewById(R.id.message_list);
    }

    /**
     * Lays the list out into 480 by 800 first, since a RecyclerView binds no view holders before
     * layout; returns null while position 0 has none, which the setUp wait polls for.
     */
    private RecyclerView.ViewHolder row() {
        RecyclerView list = list();
        list.measure(0, 0);
        list.layout(0, 0, 480, 800);
        return list.findViewHolderForAdapterPosition(0);
    }

    @Test
    public void queuedMessageReopensInComposeAndCanBeDeletedThere() {
        // Clicking the queued row opens compose with that message, so both recipients and the
        // subject come back from the queue.
        row().itemView.findViewById(R.id.message_list_item).performClick();
        ComposeFragment compose = Screens.compose(Screens.started(app, ComposeActivity.class));
        assertEquals("Queued", Screens.subject(compose));
        assertEquals("[bob@mail.example, carol@elsewhere.example]", Screens.recipients(compose).toString());

        // The delete action in compose removes the message from the queue.
        compose.onOptionsItemSelected(new RoboMenuItem(R.id.message_queue_action_delete));
        Screens.await("the queue emptied", () -> Screens.queued(app).isEmpty());
    }

    @Test
    public void theDrawerListsTheOutboxAndOpensIt() throws Exception {
        Syncs.sync(app, alice, 8 | 128, "INBOX");
        MainActivity main = Robolectric.buildActivity(MainActivity.class,
                new Intent(app, MainActivity.class).putExtra(Prefs.ACTIVE_USER, alice.name)).setup().get();
        RecyclerView drawer = main.findViewById(R.id.material_drawer_recycler_view);
        View[] outboxRow = new View[1];
        // Each poll lays the drawer out and keeps the last row containing a text view that reads
        // exactly the outbox label.
        Screens.await("the outbox in the drawer", () -> {
            drawer.measure(0, 0);
            drawer.layout(0, 0, 480, 1600);
            for (int i = 0; i < drawer.getChildCount(); i++) {
                if (shows(drawer.getChildAt(i), app.getString(R.string.outbox_queue))) {
                    outboxRow[0] = drawer.getChildAt(i);
                }
            }
            return outboxRow[0] != null;
        });
        outboxRow[0].performClick();
        // The outbox opened from the drawer must carry the active account name.
        assertEquals(alice.name, Screens.started(app, OutboxActivity.class).getStringExtra(Prefs.ACTIVE_USER));
    }

    /**
     * True when the view, or any view inside it, is a TextView whose text equals the given text
     * exactly; the instanceof test in the loop makes views that are neither text nor group false.
     */
    private static boolean shows(View view, String text) {
        if (view instanceof TextView) {
            return text.equals(((TextView) view).getText().toString());
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            if (shows(((ViewGroup) view).getChildAt(i), text)) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void flushSendsTheQueueAgain() throws Exception {
        // Running the requested syncs again leaves the message queued, as the 10-byte limit still
        // holds.
        Syncs.runRequested(app, 0);
        assertEquals(1, Screens.queued(app).size());
        // 1 << 20 is 1048576 bytes, enough for this message to be accepted.
        server.setMaxMessageSize(1 << 20);

        outbox.findViewById(R.id.fab).performClick();
        // The floating button starts the flush; each poll runs requested syncs until at least one
        // has run and the message is in the recipient's INBOX, after which the queue must be
        // empty.
        Screens.await("the flush", () -> Syncs.runRequested(app, 0) > 0
                && Screens.onServer(server, "bob@mail.example", "INBOX", "Queued"));
        assertTrue(Screens.queued(app).isEmpty());
    }
}
