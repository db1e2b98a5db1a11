/*
 * Opens the settings screen for a signed-in account and drives its preferences as a user would,
 * then checks the effect elsewhere. The effects checked are the theme and avatar style taken by
 * the next screens, the push registration dropped on the test server, the no-push dialog leading
 * back to the settings, and feedback delivered as mail. setUp starts the server and signs in one
 * account before each test. open() builds a fresh PreferencesActivity and returns its
 * PrefsFragment. choose() applies a value the way the preference UI would, so a listener that
 * vetoes the change fails the test.
 */
package lv.inbox.mailapp.screens;

import android.accounts.Account;
import android.app.Application;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.preference.Preference;
import android.preference.TwoStatePreference;
import android.preference.ListPreference;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;

import eu.inbox.mailapp.R;
import lv.inbox.android.avatar.GravatarAvatarProvider;
import lv.inbox.mailapp.MailAppApplication;
import lv.inbox.mailapp.MailAppModule;
import lv.inbox.mailapp.MailAppModule_AvatarProviderFactory;
import lv.inbox.mailapp.activity.settings.PreferencesActivity;
import lv.inbox.mailapp.activity.settings.SendFeedbackActivity;
import lv.inbox.mailapp.MessagingServiceImpl;
import lv.inbox.mailapp.activity.main.MainActivity;
import lv.inbox.mailapp.util.AndroidUtils;
import lv.inbox.mailapp.util.Prefs;
import lv.inbox.testing.Accounts;
import lv.inbox.testing.AppTestRunner;
import lv.inbox.testing.Screens;
import lv.inbox.testing.StandIns;

import stubs.mailserver.MailServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(AppTestRunner.class)
public class PreferencesScreenTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private MailServer server;
    private Account alice;

    @Before
    public void setUp() throws Exception {
        // Server, device setup and sign-in are repeated before every test, and the account signed
        // in here is the one every screen below is opened for.
        server = StandIns.startMailServer();
        StandIns.setUpDevice(app);
        alice = Accounts.signIn(app, server, "alice@mail.example");
    }

    // Theme and avatar style ask for a restart; the screens started next take the new values.
    @Test
    public void themeAndAvatarStyleTakeEffectOnTheNextStart() {
        PreferencesActivity.PrefsFragment settings = open();
        choose(settings.findPreference("theme"), "dark");
        // The dialog is only checked for being shown and is never answered, so nothing here
        // depends on the restart itself.
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        choose(settings.findPreference("avatar_style"), "identicon");

        // A newly built activity must come up with the dark theme resource, which shows that the
        // stored value is read at creation.
        PreferencesActivity next = Robolectric.buildActivity(PreferencesActivity.class, intent()).setup().get();
        assertEquals(R.style.Theme_Inbox_Dark, (int) shadowOf(next).callGetThemeResId());
        // Building the provider straight from the module's factory shows what the app would now
        // inject: with identicon stored, a GravatarAvatarProvider.
        assertTrue(MailAppModule_AvatarProviderFactory.avatarProvider(new MailAppModule((MailAppApplication) app))
                instanceof GravatarAvatarProvider);
    }

    // Push off drops the device's registration on the server. (Push on needs Play services or
    // HMS, which the settings screen checks first and which the host lacks, so only off is tested.)
    @Test
    public void pushOffUnregistersTheDevice() {
        // The server's push-token map is keyed by this device id, so the id is read before
        // registering.
        String deviceId = AndroidUtils.getId(app);
        // Delivering a new token through the messaging service registers the device the same way a
        // token refresh would.
        new MessagingServiceImpl(app).onNewToken("push-token", "GOOGLE");
        // Registration reaches the server asynchronously, so the test waits until the token map
        // holds the device id.
        Screens.await("the device registered", () -> server.pushTokens().containsKey(deviceId));

        // false is a Boolean, so choose() treats the push preference as two-state and unchecks it.
        choose(open().findPreference(Prefs.KEY_PUSH_ENABLED), false);

        // The two effects are awaited separately: first the server dropping the device, then the
        // stored push flag turning off.
        Screens.await("the device unregistered", () -> !server.pushTokens().containsKey(deviceId));
        Screens.await("push recorded off", () -> !MailAppApplication.getComponent(app).prefs().isPushEnabled());
    }

    // Without Play services, the main screen turns push off and offers the settings in a dialog.
    @Test
    public void theNoPushDialogOpensTheSettings() {
        // The push state is stored as off before the main screen is built.
        MailAppApplication.getComponent(app).prefs().setPushState(false);
        Robolectric.buildActivity(MainActivity.class, new Intent(app, MainActivity.class).putExtra(Prefs.ACTIVE_USER, alice.name)).setup();
        // Every dialog shown so far is scanned, and only the one whose message is the no-push text
        // is answered with its positive button. If none matches, no click happens.
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            TextView message = dialog.findViewById(android.R.id.message);
            // Dialogs without a standard message view return null here and are skipped.
            if (message != null && message.getText().toString().equals(app.getString(R.string.notifications_are_disabled_coz_of_play_services))) {
                ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            }
        }
        // The intent started by the dialog's button is used to build the next screen, so this
        // checks that the button leads to the settings fragment.
        PreferencesActivity screen = Robolectric.buildActivity(PreferencesActivity.class,
                Screens.started(app, PreferencesActivity.class)).setup().get();
        assertTrue(screen.getFragmentManager().findFragmentById(android.R.id.content) instanceof PreferencesActivity.PrefsFragment);
    }

    /**
     * Every settings screen in these tests is opened for the signed-in account through the
     * active-user extra.
     */
    private Intent intent() {
        return new Intent(app, PreferencesActivity.class).putExtra(Prefs.ACTIVE_USER, alice.name);
    }

    private PreferencesActivity.PrefsFragment open() {
        PreferencesActivity screen = Robolectric.buildActivity(PreferencesActivity.class, intent()).setup().get();
        // The fragment is looked up at android.R.id.content through the platform fragment manager,
        // in keeping with the android.preference classes used here.
        return (PreferencesActivity.PrefsFragment) screen.getFragmentManager().findFragmentById(android.R.id.content);
    }

    // As the preference's own dialog or click does: the listener first, then the value stored.
    private static void choose(Preference preference, Object value) {
        // A veto fails the test with the key and the value in its message, and the value is stored
        // only after the listener accepted it.
        assertTrue(preference.getKey() + " refused " + value, preference.getOnPreferenceChangeListener()
                .onPreferenceChange(preference, value));
        // Only two kinds are handled: a ListPreference takes the value as a String, and anything
        // else is cast to TwoStatePreference and takes a Boolean.
        if (preference instanceof ListPreference) {
            ((ListPreference) preference).setValue((String) value);
        } else {
            ((TwoStatePreference) preference).setChecked((Boolean) value);
        }
    }

    // Send feedback is reached from the settings.
    @Test
    public void feedbackIsSentToTheFeedbackAddress() {
        // The feedback screen is opened directly for the account rather than by navigating through
        // the settings.
        SendFeedbackActivity feedback = Robolectric.buildActivity(SendFeedbackActivity.class,
                new Intent(app, SendFeedbackActivity.class).putExtra(Prefs.ACTIVE_USER, alice.name)).setup().get();
        ((EditText) feedback.findViewById(R.id.feedback_compose)).setText("Sync stops at night");
        feedback.onOptionsItemSelected(new RoboMenuItem(R.id.feedback_send));
        // The server records each sent mail as an array of strings, and the wait ends at the first
        // one.
        Screens.await("the feedback sent", () -> !server.outbound().isEmpty());
        List<String[]> sent = server.outbound();
        // The first entry's first two fields must be the account's address and the feedback
        // address.
        assertEquals("alice@mail.example", sent.get(0)[0]);
        assertEquals("feedback@mailservice.example", sent.get(0)[1]);
        // After sending, the screen finishes itself, so the test waits for that instead of
        // checking at once.
        Screens.await("the screen closed", feedback::isFinishing);
    }
}
