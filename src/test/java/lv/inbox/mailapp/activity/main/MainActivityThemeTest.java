/*
 * Writes each value the theme setting accepts to the default preferences and starts MainActivity
 * fresh for it. It then checks the theme the activity applied and that the drawer slider and the
 * message list frame were inflated. signIn runs first for each test, with a server started by
 * StandIns.
 */
package lv.inbox.mailapp.activity.main;

import android.app.Application;
import android.content.res.Resources;
import android.preference.PreferenceManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import lv.inbox.mailapp.R;
import lv.inbox.mailapp.util.Prefs;
import lv.inbox.testing.Accounts;
import lv.inbox.testing.AppTestRunner;
import lv.inbox.testing.StandIns;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

@RunWith(AppTestRunner.class)
public class MainActivityThemeTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void signIn() throws Exception {
        StandIns.setUpDevice(app);
        Accounts.signIn(app, StandIns.startMailServer(), "alice@mail.example");
        // a debug build's first start removes every account
        app.getSharedPreferences(Prefs.SHARED_PREFS, 0).edit().putBoolean("first_run", false).commit();
    }

    // Each value the theme setting offers inflates the main screen, drawer included.
    @Test
    public void everyThemeInflatesTheMainScreen() {
        // names and styles are parallel arrays: index i pairs a stored value with the style it
        // must select. A new theme needs an entry in both arrays at the same place.
        String[] names = {"light", "dark", "red", "orange", "green", "blue", "purple", "pink"};
        int[] styles = {R.style.Theme_Inbox_Light, R.style.Theme_Inbox_Dark, R.style.Theme_Inbox_Red,
                R.style.Theme_Inbox_Orange, R.style.Theme_Inbox_Green, R.style.Theme_Inbox_Blue,
                R.style.Theme_Inbox_Purple, R.style.Theme_Inbox_Pink};
        Resources res = app.getResources();
        for (int i = 0; i < names.length; i++) {
            // commit writes synchronously, so the value is stored before the activity reads it.
            PreferenceManager.getDefaultSharedPreferences(app).edit().putString(Prefs.KEY_THEME, names[i]).commit();
            ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
            MainActivity activity = controller.get();

            // Compares resource entry names rather than ids, with the theme value as the failure
            // message, so a mismatch names both styles.
            assertEquals(names[i], res.getResourceEntryName(styles[i]), themeOf(activity));
            assertNotNull(names[i], activity.findViewById(R.id.slider));
            assertNotNull(names[i], activity.findViewById(R.id.message_list_frame));
            // Each activity is fully torn down before the next value is written.
            controller.pause().stop().destroy();
        }
    }

    private static String themeOf(MainActivity activity) {
        // The shadow reports the theme resource id the activity was given.
        return activity.getResources().getResourceEntryName(
                org.robolectric.Shadows.shadowOf(activity).callGetThemeResId());
    }
}
