/*
 * Helpers that drive the app's screens under Robolectric and read back what they show or store.
 * Every wait goes through await, which idles the main looper between checks so that work posted
 * there can run, such as menus being built, fragments attaching or results handed back from
 * background threads. menuItem, compose and started all build on it. The compose accessors read
 * the views of a ComposeFragment whose view compose has already waited for. rowId and queued query
 * the app's content provider at ENVELOPES and OUTBOX, and onServer reads the MailServer; no state
 * is kept between calls.
 */
package lv.inbox.testing;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;

import android.content.Intent;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import androidx.appcompat.widget.Toolbar;

import androidx.fragment.app.Fragment;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import com.google.gson.JsonElement;

import org.robolectric.Robolectric;

import eu.inbox.mailapp.R;
import jp.wasabeef.richeditor.RichEditor;
import stubs.mailserver.MailServer;
import lv.inbox.mailapp.activity.compose.ComposeActivity;
import lv.inbox.mailapp.activity.compose.ComposeFragment;
import lv.inbox.mailapp.activity.compose.ContactsCompletionView;
import lv.inbox.mailapp.rest.model.Contact;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

/**
 * Support for the screen tests: waits for work on Rx's io threads, and reads what the screens and
 * the stores show.
 */
public final class Screens {

    /**
     * Both URIs use the app's provider authority: rowId reads envelope rows and queued reads
     * outbox rows.
     */
    public static final Uri ENVELOPES = Uri.parse("content://eu.inbox.provider/envelope");
    public static final Uri OUTBOX = Uri.parse("content://eu.inbox.provider/outbox");

    private Screens() {
    }

    /** Idles the main looper until the condition holds, for at most 10 s. */
    public static void await(String what, Callable<Boolean> condition) {
        // The condition is checked at least once, and once more after the deadline passes before
        // failing. With 20 ms sleeps that is about 500 checks in 10 s, or fewer when idling takes
        // time.
        long deadline = System.currentTimeMillis() + 10_000;
        while (true) {
            // Idling before each check runs whatever was posted to the main thread, so the
            // condition sees its effect.
            shadowOf(Looper.getMainLooper()).idle();
            try {
                if (condition.call()) {
                    return;
                }
            } catch (Exception e) {
                // An exception from the condition fails the test at once instead of being retried
                // until the timeout.
                throw new AssertionError(e);
            }
            if (System.currentTimeMillis() > deadline) {
                throw new AssertionError("timed out waiting for " + what);
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** The action bar's item, once the screen has built its menu; fails when the screen doesn't offer it. */
    public static MenuItem menuItem(Activity activity, int id) {
        // The lambda can only capture effectively final locals, so it writes the item into this
        // one-element array and the method returns it after await.
        MenuItem[] item = new MenuItem[1];
        await("the menu item " + activity.getResources().getResourceEntryName(id), () -> {
            Toolbar bar = toolbar(activity.getWindow().getDecorView());
            item[0] = bar == null ? null : bar.getMenu().findItem(id);
            // An item that exists but is hidden counts as not offered, so a screen that hides it
            // makes this time out.
            return item[0] != null && item[0].isVisible();
        });
        return item[0];
    }

    /** Taps the action bar's item, as the user does. */
    public static void menu(Activity activity, int id) {
        // Called only for its wait, so the menu is built; the toolbar is looked up again because
        // menuItem returns just the item.
        menuItem(activity, id);
        // Flags 0 dispatch the item as if it were selected.
        toolbar(activity.getWindow().getDecorView()).getMenu().performIdentifierAction(id, 0);
        // One idle runs the handler's immediate main-thread work; results from other threads still
        // need await.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Searches depth-first in child order, so the first Toolbar found wins; returns null when the
     * tree has none.
     */
    private static Toolbar toolbar(View view) {
        if (view instanceof Toolbar) {
            return (Toolbar) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                Toolbar t = toolbar(((ViewGroup) view).getChildAt(i));
                if (t != null) {
                    return t;
                }
            }
        }
        return null;
    }

    /** Starts ComposeActivity with the intent and returns its fragment once it is up. */
    public static ComposeFragment compose(Intent intent) {
        // A null intent, such as one that was never captured, fails here with a readable message.
        assertNotNull("an activity was started", intent);
        // setup() moves the activity through create, start and resume, so its views exist; the
        // fragment can still attach later, hence the wait.
        ComposeActivity activity = Robolectric.buildActivity(ComposeActivity.class, intent).setup().get();
        ComposeFragment[] fragment = new ComposeFragment[1];
        await("the compose fragment", () -> {
            Fragment f = activity.getSupportFragmentManager().findFragmentById(R.id.compose_fragment);
            // The fragment counts only once its view exists, because subject, recipients and body
            // read views through getView().
            fragment[0] = f instanceof ComposeFragment && f.getView() != null ? (ComposeFragment) f : null;
            return fragment[0] != null;
        });
        return fragment[0];
    }

    public static String subject(ComposeFragment compose) {
        // Reads the subject field's current text from a fragment that compose returned.
        return ((EditText) compose.getView().findViewById(R.id.compose_input_subject)).getText().toString();
    }

    /** The addresses of the To field's tokens. */
    public static List<String> recipients(ComposeFragment compose) {
        List<String> emails = new ArrayList<>();
        // Tokens come in the order getObjects gives, and duplicates are kept.
        for (Contact c : ((ContactsCompletionView) compose.getView().findViewById(R.id.compose_input_to)).getObjects()) {
            emails.add(c.getEmail());
        }
        return emails;
    }

    public static String body(ComposeFragment compose) {
        // String.valueOf turns a null HTML into the text "null" instead of failing.
        return String.valueOf(((RichEditor) compose.getView().findViewById(R.id.compose_input_message)).getHtml());
    }

    /** The next activity started for that class, skipping others (permission requests). */
    public static Intent started(Context context, Class<?> activity) {
        Intent[] found = new Intent[1];
        await(activity.getSimpleName() + " started", () -> {
            // Each poll drains the queue of started activities, so intents for other classes are
            // consumed and a later call never sees them.
            for (Intent i; (i = shadowOf((android.app.Application) context.getApplicationContext()).getNextStartedActivity()) != null; ) {
                // Matches on the component's full class name; implicit intents with no component
                // are skipped.
                if (i.getComponent() != null && i.getComponent().getClassName().equals(activity.getName())) {
                    found[0] = i;
                    return true;
                }
            }
            return false;
        });
        return found[0];
    }

    /** The local envelope row id of the message with that subject in that folder, or -1. */
    public static long rowId(Context context, String folder, String subject) {
        // Folder and esubject are bound as selection arguments. try-with-resources accepts a null
        // cursor and then skips close.
        try (Cursor c = context.getContentResolver().query(ENVELOPES, new String[]{"_id"},
                "folder = ? AND esubject = ?", new String[]{folder, subject}, null)) {
            // Returns -1 when the provider gave no cursor or no row matched; when several rows
            // match, the first one wins.
            return c != null && c.moveToFirst() ? c.getLong(0) : -1;
        }
    }

    /** send_on of the account's queued messages, in queue order. */
    public static List<Long> queued(Context context) {
        List<Long> sendOn = new ArrayList<>();
        // Rows are ordered by _id ascending; no rows or a null cursor give an empty list.
        try (Cursor c = context.getContentResolver().query(OUTBOX, new String[]{"send_on"}, null, null, "_id")) {
            while (c != null && c.moveToNext()) {
                sendOn.add(c.getLong(0));
            }
        }
        return sendOn;
    }

    /** True when a message with that subject is in the user's folder on the server. */
    public static boolean onServer(MailServer server, String user, String folder, String subject) {
        // Subjects are compared exactly, and the first match ends the scan.
        for (JsonElement e : server.folder(user, folder)) {
            if (subject.equals(e.getAsJsonObject().get("subject").getAsString())) {
                return true;
            }
        }
        return false;
    }
}
