/*
 * Prepares what the app expects from its host before a test launches it: a device ANDROID_ID and a
 * freshly started MailServer. startMailServer keeps its server in mailServer. It also publishes a
 * stop action under a system property, so whichever sandbox starts next stops the old server
 * before binding the same port.
 */
package lv.inbox.testing;

import android.content.Context;
import android.provider.Settings;

import java.io.IOException;
import java.net.BindException;

import stubs.mailserver.MailServer;

/**
 * The host's parts a test needs before the app runs. Starts the stand-in servers that the overlay appconf (stubs/res/xml/appconf.xml) points the app at.
 */
public final class StandIns {

    /**
     * Belongs to this sandbox's copy of the class; the system property covers servers that other
     * copies started.
     */
    private static MailServer mailServer;
    private static final String RUNNING = "stubs.mailserver.running";

    private StandIns() {
    }

    /**
     * A device always has an ANDROID_ID, Robolectric's none; the app's device id (AndroidUtils.getId,
     * sent as X-Client-Id and deviceId) is made from it.
     */
    public static void setUpDevice(Context context) {
        // Written on every call, so each test's app derives its device id from the same
        // ANDROID_ID.
        Settings.Secure.putString(context.getContentResolver(), Settings.Secure.ANDROID_ID, "0123456789abcdef");
    }

    /**
     * A fresh mail server, seeded anew, on MailServer.DEFAULT_PORT; the one a previous test started
     * is stopped first, so no state leaks from test to test.
     */
    public static synchronized MailServer startMailServer() throws IOException, InterruptedException {
        if (mailServer != null) {
            mailServer.stop();
            mailServer = null;
        }
        // a test class in another Robolectric sandbox (another graphics mode) has its own copy of
        // this class, so the running server is also reachable through a JDK type
        Object other = System.getProperties().remove(RUNNING);
        if (other instanceof Runnable) {
            ((Runnable) other).run();
        }
        // the port of the server just stopped can take a moment to come free
        for (int attempt = 0; ; attempt++) {
            try {
                mailServer = MailServer.start(MailServer.DEFAULT_PORT);
                // Published only after the bind succeeded, so a failed start leaves no stop action
                // behind.
                System.getProperties().put(RUNNING, (Runnable) mailServer::stop);
                return mailServer;
            } catch (BindException e) {
                if (attempt >= 50) {
                    throw e;
                }
                Thread.sleep(100);
            }
        }
    }
}
