/*
 * Checks that AppConf, built on the Robolectric application, returns every endpoint, the content
 * authority, the account type and the message-size limit exactly as the appconf resource of these
 * builds sets them.
 */
package lv.inbox.mailapp.util;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class AppConfTest {

    // The overlay (stubs/res/xml/appconf.xml) is what the builds here carry.
    @Test
    public void readsEveryEndpointOfAppconf() {
        // AppConf takes the application as its context, so every value below comes from the
        // resources this build merges, and a changed overlay entry fails only its own assertion.
        AppConf conf = new AppConf(RuntimeEnvironment.getApplication());

        assertEquals("http://127.0.0.1:8765", conf.getMapiEndpoint());
        assertEquals("http://127.0.0.1:8765", conf.getLoginEndPoint());
        assertEquals("http://127.0.0.1:8765/oauth2/token", conf.getOauthTokenEndPoint());
        assertEquals("http://127.0.0.1:8765/oauth2/authorize", conf.getOauthAuthorizeEndPoint());
        assertEquals("http://127.0.0.1:5232/dav/cal", conf.getCalendarEndPoint());
        assertEquals("http://127.0.0.1:8765/avatar/", conf.getGravatarEndPoint());
        assertEquals("http://127.0.0.1:8765/version/android", conf.getAppVersionCheckUri());
        assertEquals("eu.inbox.provider", conf.getContentAuthority());
        assertEquals("eu.inbox.account", conf.getAccountType());
        // The L suffix makes the expected value a long, so the long overload of assertEquals
        // compares it with getMaxMessageSize().
        assertEquals(52428800L, conf.getMaxMessageSize());
    }
}
