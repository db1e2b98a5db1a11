/*
 * Drives the main message list against a mail server run for the test, checking that list actions
 * and searches reach that server. setUp signs an account in, syncs its INBOX, opens MainActivity
 * for it and waits for a known row. The helpers find rows by subject in the laid-out list and fire
 * action-mode items on them. They then read back either the local envelope flags through the
 * content resolver or the server's JSON copy of a folder. Server checks poll Syncs.runRequested so
 * that queued sync work runs between looks.
 */
package lv.inbox.mailapp.screens;

import android.accounts.Account;
import android.app.Application;
import android.content.Intent;
import android.database.Cursor;
import android.app.Dialog;
import android.os.Looper;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.view.ActionMode;
import androidx.appcompat.view.menu.MenuBuilder;
import androidx.appcompat.widget.SearchView;
import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.lang.reflect.Field;
import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import eu.inbox.mailapp.R;
import lv.inbox.mailapp.activity.main.EnvelopeListFragment;
import lv.inbox.mailapp.activity.main.MainActivity;
import lv.inbox.mailapp.util.Prefs;
import lv.inbox.testing.Accounts;
import lv.inbox.testing.AppTestRunner;
import lv.inbox.testing.Screens;
import lv.inbox.testing.StandIns;
import lv.inbox.testing.Syncs;

import stubs.mailserver.MailServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(AppTestRunner.class)
public class MainScreenTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private MailServer server;
    private Account alice;
    private ActivityController<MainActivity> controller;
    private MainActivity main;

    /**
     * The order matters: the account is signed in and INBOX synced before MainActivity is built,
     * so the list can load rows from the local store. Waiting for the "Lunch on Friday?" row makes
     * sure the list has loaded before any test acts on it.
     */
    @Before
    public void setUp() throws Exception {
        server = StandIns.startMailServer();
        StandIns.setUpDevice(app);
        alice = Accounts.signIn(app, server, "alice@mail.example");
        Syncs.sync(app, alice, 8 | 128, "INBOX");
        controller = Robolectric.buildActivity(MainActivity.class,
                new Intent(app, MainActivity.class).putExtra(Prefs.ACTIVE_USER, alice.name)).setup();
        main = controller.get();
        Screens.await("the inbox rows", () -> row("Lunch on Friday?") != null);
        // Runs the sync work requested while the activity was starting, before any test acts.
        Syncs.runRequested(app, 0);
    }

    private EnvelopeListFragment list() {
        return (EnvelopeListFragment) main.getSupportFragmentManager().findFragmentById(R.id.message_list_frame);
    }

    /**
     * Returns the clickable item view of the row whose subject text matches exactly, or null while
     * the fragment or its view is missing or no laid-out row matches, so await can poll it.
     */
    private View row(String subject) {
        EnvelopeListFragment list = list();
        if (list == null || list.getView() == null) {
            return null;
        }
        RecyclerView rows = list.getView().findViewById(R.id.message_list);
        // A RecyclerView only has child views after a measure and layout pass, so the list is laid
        // out into a 480 by 1600 box on every call; rows below that height are not children and
        // are not found.
        rows.measure(0, 0);
        rows.layout(0, 0, 480, 1600);
        for (int i = 0; i < rows.getChildCount(); i++) {
            View v = rows.getChildAt(i);
            android.widget.TextView s = v.findViewById(R.id.textSubject);
            if (s != null && subject.equals(s.getText().toString())) {
                return v.findViewById(R.id.message_list_item);
            }
        }
        return null;
    }

    /** Selects the row by a long press and picks the action from the action mode's menu. */
    private void act(String subject, int action) throws Exception {
        row(subject).performLongClick();
        // The action mode started by the long press is kept in a private field of the fragment,
        // read by reflection to reach its menu; performIdentifierAction then runs the item as if
        // it were tapped.
        Field f = EnvelopeListFragment.class.getDeclaredField("mActionMode");
        f.setAccessible(true);
        ActionMode mode = (ActionMode) f.get(list());
        ((MenuBuilder) mode.getMenu()).performIdentifierAction(action, 0);
    }

    /**
     * Returns the first message in the server's JSON listing of the folder with this exact
     * subject, or null when none matches.
     */
    private JsonObject onServer(String folder, String subject) {
        for (JsonElement e : server.folder(alice.name, folder)) {
            if (subject.equals(e.getAsJsonObject().get("subject").getAsString())) {
                return e.getAsJsonObject();
            }
        }
        return null;
    }

    /**
     * Reads the raw flags integer of the local INBOX envelope with this subject; the first test
     * waits for value 4 to be set after marking important and value 2 to be cleared after marking
     * unread.
     */
    private int localFlags(String subject) {
        try (Cursor c = app.getContentResolver().query(Screens.ENVELOPES, new String[]{"flags"},
                "folder = 'INBOX' AND esubject = ?", new String[]{subject}, null)) {
            c.moveToFirst();
            return c.getInt(0);
        }
    }

    @Test
    public void markImportantAndUnreadReachTheServer() throws Exception {
        act("Lunch on Friday?", R.id.message_list_action_mark_as_important);
        // Each action is awaited locally before the next one, so both flag changes are made one
        // after the other on the same row.
        Screens.await("flagged locally", () -> (localFlags("Lunch on Friday?") & 4) != 0);
        act("Lunch on Friday?", R.id.message_list_action_mark_as_unread);
        Screens.await("unread locally", () -> (localFlags("Lunch on Friday?") & 2) == 0);
        // runRequested is only there to run queued syncs on each poll; the server's flags must end
        // as exactly one FLAGGED entry, so the important mark arrived and no other flag is left.
        Screens.await("the flags on the server", () -> Syncs.runRequested(app, 0) >= 0
                && onServer("INBOX", "Lunch on Friday?").get("flags").toString().equals("[\"FLAGGED\"]"));
    }

    @Test
    public void deleteCanBeUndoneAndOtherwiseReachesTheServer() throws Exception {
        act("Trip notes", R.id.message_list_action_delete);
        Screens.await("the row hidden", () -> row("Trip notes") == null);
        // the snackbar is posted 700 ms ahead: the looper's clock has to run, not only its due tasks
        Screens.await("the undo action", () -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            return main.getWindow().getDecorView().findViewById(com.google.android.material.R.id.snackbar_action) != null;
        });
        // Clicking the snackbar's action undoes the delete, which brings the row back.
        main.getWindow().getDecorView().findViewById(com.google.android.material.R.id.snackbar_action).performClick();
        Screens.await("the row back", () -> row("Trip notes") != null);

        act("Trip notes", R.id.message_list_action_delete);
        Screens.await("the row hidden", () -> row("Trip notes") == null);
        // no undo: the snackbar times out
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        // After the timeout, queued syncs are run on each poll until the message is gone from the
        // server's INBOX.
        Screens.await("the message deleted on the server", () -> Syncs.runRequested(app, 0) >= 0
                && onServer("INBOX", "Trip notes") == null);
    }

    @Test
    public void moveToAnotherFolderReachesTheServer() throws Exception {
        act("This week's news", R.id.message_list_action_move);
        // The move action opens a dialog fragment tagged FolderChooser, whose dialog holds the
        // folder list.
        Screens.await("the folder chooser", () -> main.getSupportFragmentManager().findFragmentByTag("FolderChooser") != null);
        Dialog chooser = ((DialogFragment) main.getSupportFragmentManager().findFragmentByTag("FolderChooser")).getDialog();
        RecyclerView folders = chooser.findViewById(R.id.folder_list);
        // A one-element array lets the lambda store the row it finds; each poll lays the folder
        // list out and keeps the last child whose texts include Receipts.
        View[] receipts = new View[1];
        Screens.await("the folder Receipts", () -> {
            folders.measure(0, 0);
            folders.layout(0, 0, 480, 1600);
            for (int i = 0; i < folders.getChildCount(); i++) {
                if (texts(folders.getChildAt(i)).contains("Receipts")) {
                    receipts[0] = folders.getChildAt(i);
                }
            }
            return receipts[0] != null;
        });
        receipts[0].performClick();
        Screens.await("the row gone", () -> row("This week's news") == null);
        Screens.await("the message moved on the server", () -> Syncs.runRequested(app, 0) >= 0
                && onServer("INBOX/Receipts", "This week's news") != null);
        // The message must also be gone from the server's INBOX, so it was moved and not copied.
        assertEquals(null, onServer("INBOX", "This week's news"));
    }

    @Test
    public void aSearchAfterOneThatFoundNothingStillAsksTheServer() throws Exception {
        search("no such words");
        // nothing found: the list asks the server, reloads and asks again, until out of tries
        int[] asked = {0};
        // asked sums the counts runRequested returns over the polls, so the wait ends once they
        // total at least three, e.g. 1, then 2.
        Screens.await("three server searches", () -> (asked[0] += Syncs.runRequested(app, 0)) >= 3);
        // The matching message is added only after the fruitless search, so finding it shows the
        // second search went to the server again.
        server.addMessage(alice.name, "INBOX", "Dan Dale <dan@x.example>", "Quarterly figures", "<p>Q3</p>");
        search("Quarterly");
        Screens.await("the server's message found", () -> Syncs.runRequested(app, 0) >= 0 && row("Quarterly figures") != null);
    }

    /**
     * Expands the search action view from the options menu and submits the query, as pressing
     * enter would.
     */
    private void search(String query) {
        MenuItem item = Screens.menuItem(main, R.id.menu_search);
        item.expandActionView();
        ((SearchView) item.getActionView()).setQuery(query, true);
    }

    /**
     * Gives a TextView's text as is, and for a view group the texts of all descendants each
     * followed by '|', e.g. a row holding Receipts and 3 gives "Receipts|3|"; any other view gives
     * an empty string.
     */
    private static String texts(View v) {
        if (v instanceof TextView) {
            return ((TextView) v).getText().toString();
        }
        StringBuilder b = new StringBuilder();
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                b.append(texts(((ViewGroup) v).getChildAt(i))).append('|');
            }
        }
        return b.toString();
    }

    @Test
    public void anAppTooOldForTheServerIsToldToUpgrade() {
        // The server's minimum version is set one above the app's own version code, so this build
        // counts as too old; the pause and resume then bring up the upgrade dialog.
        server.setMinVersionCode(lv.inbox.mailapp.BuildConfig.VERSION_CODE + 1);
        controller.pause().resume();
        Screens.await("the upgrade dialog", () -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                && app.getString(R.string.version_outdated).equals(texts(ShadowDialog.getLatestDialog().findViewById(android.R.id.message))));
        // The upgrade dialog must not be cancelable, so back does not dismiss it.
        assertFalse(shadowOf(ShadowDialog.getLatestDialog()).isCancelable());
    }
}
