/*
 * Configures home-screen widgets through WidgetConfigurationActivity and checks what they show and
 * what they launch. configure() creates a widget in the shadowed AppWidgetManager, opens the
 * configuration screen for its id, picks an account and a folder from the spinners and confirms.
 * The choice is stored in shared preferences and the widget's view is built for it. The test sets
 * up two accounts with one widget each, so every button click and the row-click broadcast can be
 * checked to start its activity for the right account.
 */
package lv.inbox.mailapp.screens;

import android.accounts.Account;
import android.app.Activity;
import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.view.View;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import eu.inbox.mailapp.R;
import lv.inbox.mailapp.activity.compose.ComposeActivity;
import lv.inbox.mailapp.activity.main.MainActivity;
import lv.inbox.mailapp.activity.message.MessageActivity;
import lv.inbox.mailapp.activity.widget.InboxAppWidgetProvider;
import lv.inbox.mailapp.activity.widget.WidgetConfigurationActivity;
import lv.inbox.mailapp.util.Prefs;
import lv.inbox.testing.Accounts;
import lv.inbox.testing.AppTestRunner;
import lv.inbox.testing.Screens;
import lv.inbox.testing.Syncs;
import lv.inbox.testing.StandIns;

import stubs.mailserver.MailServer;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(AppTestRunner.class)
public class WidgetConfigurationTest {

    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * The same manager instance is used by configure() and by the assertions, and its shadow
     * creates widgets and hands back their views.
     */
    private final AppWidgetManager widgets = AppWidgetManager.getInstance(app);

    // The user picks account and folder for a new widget; the widget shows them and its buttons
    // and rows open compose, the mailbox and the message for that account.
    @Test
    public void aConfiguredWidgetShowsItsFolderAndOpensTheApp() throws Exception {
        StandIns.setUpDevice(app);
        MailServer server = StandIns.startMailServer();
        Account alice = Accounts.signIn(app, server, "alice@mail.example");
        Account bob = Accounts.signIn(app, server, "bob@mail.example");
        // Each account is synced before configuring, and configure() then waits for the folder
        // spinner to fill.
        Syncs.sync(app, alice, 8, null);
        Syncs.sync(app, bob, 8, null);
        int id = configure("alice@mail.example", "INBOX/Receipts");

        // The account is stored in the preferences file named WidgetConfigurationActivity, under
        // the widget id followed by .account.
        assertEquals("alice@mail.example", app.getSharedPreferences("WidgetConfigurationActivity", 0).getString(id + ".account", null));
        // getViewFor gives the widget's current view as a real view, so its text views can be
        // read.
        View widget = shadowOf(widgets).getViewFor(id);
        assertEquals("alice@mail.example", ((TextView) widget.findViewById(R.id.account_name)).getText().toString());
        assertEquals("INBOX/Receipts", ((TextView) widget.findViewById(R.id.folder_name)).getText().toString());

        // a second widget, of another account, has buttons of its own
        View other = shadowOf(widgets).getViewFor(configure("bob@mail.example", "INBOX"));
        // The second account's buttons are clicked first, so the later clicks on the first widget
        // show that each widget kept its own intents and not those of the account configured last.
        other.findViewById(R.id.compose_btn).performClick();
        assertEquals("bob@mail.example", Screens.started(app, ComposeActivity.class).getStringExtra(Prefs.ACTIVE_USER));
        other.findViewById(R.id.logo_btn).performClick();
        assertEquals("bob@mail.example", Screens.started(app, MainActivity.class).getStringExtra(Prefs.ACTIVE_USER));

        widget.findViewById(R.id.compose_btn).performClick();
        assertEquals("alice@mail.example", Screens.started(app, ComposeActivity.class).getStringExtra(Prefs.ACTIVE_USER));
        widget.findViewById(R.id.logo_btn).performClick();
        assertEquals("alice@mail.example", Screens.started(app, MainActivity.class).getStringExtra(Prefs.ACTIVE_USER));
        // a row's click: the list's template merged with the row's fill-in, as the host sends it
        app.sendBroadcast(new Intent(app, InboxAppWidgetProvider.class).setAction(InboxAppWidgetProvider.CLICK_ACTION)
                .putExtra(Prefs.ACTIVE_USER, alice.name));
        // The broadcast carries only the account in the active-user extra, and MessageActivity
        // must start for that account.
        assertEquals("alice@mail.example", Screens.started(app, MessageActivity.class).getStringExtra(Prefs.ACTIVE_USER));
    }

    private int configure(String account, String folder) {
        // createWidget allocates an id bound to the provider and layout, as a launcher does before
        // showing the configuration screen.
        int id = shadowOf(widgets).createWidget(InboxAppWidgetProvider.class, R.layout.widget_layout);
        WidgetConfigurationActivity conf = Robolectric.buildActivity(WidgetConfigurationActivity.class,
                new Intent(app, WidgetConfigurationActivity.class).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id)).setup().get();
        // The account is picked first because the folder spinner is filled for it afterwards,
        // which is why the await follows.
        pick((Spinner) conf.findViewById(R.id.spinner_account_selector), account);
        Spinner folders = conf.findViewById(R.id.spinner_folder);
        Screens.await("the folders listed", () -> folders.getAdapter().getCount() > 0);
        pick(folders, folder);
        conf.findViewById(R.id.button_ok).performClick();
        // RESULT_OK is the result that tells the host to keep the new widget.
        assertEquals(Activity.RESULT_OK, shadowOf(conf).getResultCode());
        return id;
    }

    /**
     * setSelection alone does not reach the listener here, so the listener is called by hand with
     * the found position, a null view and an id equal to the position. Items are matched with
     * equals against the adapter's items, and an item that is not offered fails with an
     * AssertionError.
     */
    private static void pick(Spinner spinner, String item) {
        for (int i = 0; i < spinner.getAdapter().getCount(); i++) {
            if (item.equals(spinner.getAdapter().getItem(i))) {
                spinner.setSelection(i);
                spinner.getOnItemSelectedListener().onItemSelected(spinner, null, i, i);
                return;
            }
        }
        throw new AssertionError(item + " not offered");
    }
}
