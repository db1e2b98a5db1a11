package lv.inbox.mailapp.screens;

import android.accounts.Account;
import android.app.Application;
import android.content.Intent;
import android.widget.EditText;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;

import java.util.List;

import eu.inbox.mailapp.R;
import lv.inbox.mailapp.activity.settings.SendFeedbackActivity;
import lv.inbox.mailapp.util.Prefs;
import lv.inbox.testing.Accounts;
import lv.inbox.testing.AppTestRunner;
import lv.inbox.testing.Screens;
import lv.inbox.testing.StandIns;

import stubs.mailserver.MailServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(AppTestRunner.class)
public class SettingsScreenTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private MailServer server;
    private Account alice;

    @Before
    public void setUp() throws Exception {
        server = StandIns.startMailServer();
        StandIns.setUpDevice(app);
        alice = Accounts.signIn(app, server, "alice@mail.example");
    }

    @Test
    public void feedbackIsSentToTheFeedbackAddress() {
        SendFeedbackActivity feedback = Robolectric.buildActivity(SendFeedbackActivity.class,
                new Intent(app, SendFeedbackActivity.class).putExtra(Prefs.ACTIVE_USER, alice.name)).setup().get();
        ((EditText) feedback.findViewById(R.id.feedback_compose)).setText("Sync stops at night");
        feedback.onOptionsItemSelected(new RoboMenuItem(R.id.feedback_send));
        Screens.await("the feedback sent", () -> !server.outbound().isEmpty());
        List<String[]> sent = server.outbound();
        assertEquals("alice@mail.example", sent.get(0)[0]);
        assertEquals("feedback@mailservice.example", sent.get(0)[1]);
        Screens.await("the screen closed", feedback::isFinishing);
    }
}
