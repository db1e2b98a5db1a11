/*
 * Checks that the widget's list service reads the folder stored for a widget id and serves one row
 * per message in that folder. The configuration for widget 7 is written directly through
 * WidgetConf and the folder is synced. The service's RemoteViewsFactory is then created and asked
 * for its rows, and the first row is inflated so its subject can be read.
 */
package lv.inbox.mailapp.screens;

import android.accounts.Account;
import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.RemoteViewsService;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import eu.inbox.mailapp.R;
import lv.inbox.mailapp.activity.widget.InboxAppWidgetService;
import lv.inbox.mailapp.activity.widget.WidgetConfigurationActivity;
import lv.inbox.testing.Accounts;
import lv.inbox.testing.AppTestRunner;
import lv.inbox.testing.Screens;
import lv.inbox.testing.StandIns;
import lv.inbox.testing.Syncs;

import stubs.mailserver.MailServer;

import static org.junit.Assert.assertEquals;

@RunWith(AppTestRunner.class)
public class WidgetTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void widgetListsTheConfiguredFolder() throws Exception {
        MailServer server = StandIns.startMailServer();
        StandIns.setUpDevice(app);
        Account alice = Accounts.signIn(app, server, "alice@mail.example");
        Syncs.sync(app, alice, 8, null);
        // Id 7 is arbitrary, since the stored configuration is keyed by it; the same 7 goes into
        // the service intent.
        new WidgetConfigurationActivity.WidgetConf(7, app).setAccount(alice.name).setMailbox("INBOX/Receipts");

        Intent intent = new Intent(app, InboxAppWidgetService.class).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 7);
        // The folder is synced after configuration and before the factory is created, so the
        // factory has the message when it loads.
        Syncs.sync(app, alice, 128, "INBOX/Receipts");
        RemoteViewsService.RemoteViewsFactory rows = Robolectric.buildService(InboxAppWidgetService.class, intent).create().get()
                .onGetViewFactory(intent);
        // onCreate is called by hand, as the widget host would, before the count is asked for.
        rows.onCreate();
        assertEquals(1, rows.getCount());
        // apply inflates the RemoteViews into a real view under a throwaway parent, so the subject
        // text can be read.
        View row = rows.getViewAt(0).apply(app, new FrameLayout(app));
        assertEquals("Your order 1042", ((TextView) row.findViewById(R.id.textSubject)).getText().toString());
    }
}
