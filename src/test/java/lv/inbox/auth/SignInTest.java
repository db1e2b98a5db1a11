/*
 * Each test gets a mail server freshly started by StandIns and a prepared device. It then either
 * signs in through the authenticator activity's webview or stores tokens directly through
 * addAccount. The account keeps the refresh token as its password and the access token as its auth
 * token of type TYPE. userOf and refresh query the server directly over OkHttp, so the assertions
 * check what the server accepts, not only what is stored.
 */
package lv.inbox.auth;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Intent;
import android.os.Looper;

import com.github.dmstocking.optional.java.util.Optional;

import lv.inbox.mailapp.BuildConfig;
import lv.inbox.mailapp.MailAppApplication;
import lv.inbox.mailapp.MailAppModule;
import lv.inbox.mailapp.MessagingServiceImpl;
import lv.inbox.mailapp.rest.retrofit.MailApiService;
import lv.inbox.mailapp.util.AndroidUtils;
import lv.inbox.mailapp.util.Prefs;
import lv.inbox.mailapp.util.AppConf;
import lv.inbox.testing.AppTestRunner;
import lv.inbox.testing.Screens;
import lv.inbox.testing.SignIn;
import lv.inbox.testing.StandIns;

import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;


import retrofit2.HttpException;

import stubs.mailserver.MailServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/** Sign-in, the token refresh, logout and the version check against the stand-in server. */
@RunWith(AppTestRunner.class)
public class SignInTest {

    /**
     * Used both as the account type and as the auth token type.
     */
    private static final String TYPE = "eu.inbox.account";
    private static final String ALICE = "alice@mail.example";

    private MailServer server;
    private MailAppApplication app;
    private AccountManager am;

    @Before
    public void setUp() throws Exception {
        server = StandIns.startMailServer();
        app = (MailAppApplication) RuntimeEnvironment.getApplication();
        StandIns.setUpDevice(app);
        am = AccountManager.get(app);
    }

    @Test
    public void signInCreatesTheAccountWithItsTokens() throws Exception {
        InboxAccountAuthenticatorActivity activity = startLogin();

        SignIn.submitLogin(activity.webview, ALICE, "alice-secret");

        Account account = SignIn.awaitAccount(app, TYPE, ALICE, 10_000);
        assertEquals(ALICE, userOf(am.peekAuthToken(account, TYPE)));
        // The stored password must be a refresh token that the server exchanges for a working
        // access token.
        assertEquals(ALICE, userOf(refresh(am.getPassword(account))));
    }

    @Test
    public void wrongPasswordKeepsTheLoginForm() throws Exception {
        InboxAccountAuthenticatorActivity activity = startLogin();

        // A refused login makes submitLogin return null. The main looper is then idled, so any
        // posted work has run before the checks.
        assertNull(SignIn.submitLogin(activity.webview, ALICE, "wrong"));
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(0, am.getAccountsByType(TYPE).length);
        assertFalse(activity.isFinishing());
        assertSame(activity.webview, shadowOf(activity).getContentView());
    }

    @Test
    public void expiredAccessTokenIsRefreshedThroughTheAuthenticator() throws Exception {
        // A lifetime of -1 makes the tokens issued by addAccount already expired. Setting 3600
        // afterwards lets the refreshed token work.
        server.setTokenLifetime(-1);
        Account account = addAccount(ALICE);
        server.setTokenLifetime(3600);
        String expired = am.peekAuthToken(account, TYPE);

        // the REST layer meets the 401 and drops the cached token
        try {
            // Goes through the app's own service factory for this account, so the 401 meets the
            // same handling that real calls use.
            new MailAppModule(app).serviceBuilderFactory().create(AppConf.get(app).getMapiEndpoint(), Optional.of(account))
                    .build(MailApiService.class).folders(ALICE, false).toBlocking().first();
            fail("an expired token was accepted");
        } catch (HttpException e) {
            assertEquals(401, e.code());
        }
        assertNull(am.peekAuthToken(account, TYPE));

        // With no cached token, getAuthToken runs the authenticator. The authenticator must get a
        // new access token from the refresh token and cache it.
        String fresh = SignIn.getAuthToken(app, account, TYPE).getString(AccountManager.KEY_AUTHTOKEN);
        assertNotEquals(expired, fresh);
        assertEquals(ALICE, userOf(fresh));
        assertEquals(fresh, am.peekAuthToken(account, TYPE));
    }

    @Test
    public void refusedRefreshTokenRemovesTheAccount() throws Exception {
        Account account = new Account(ALICE, TYPE);
        // A refresh token the server does not know, so the authenticator's refresh is refused.
        am.addAccountExplicitly(account, "revoked-or-unknown", null);

        // The result is not checked; after the main looper is idled, the account must be gone.
        SignIn.getAuthToken(app, account, TYPE);
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(0, am.getAccountsByType(TYPE).length);
    }

    @Test
    public void logoutUnregistersThePushToken() throws Exception {
        Account account = addAccount(ALICE);
        // The server keys push tokens by this device id.
        String deviceId = AndroidUtils.getId(app);
        // Registration reaches the server asynchronously, so the test waits for it before logging
        // out.
        new MessagingServiceImpl(app).onNewToken("push-token", "GOOGLE");
        Screens.await("the push token registered", () -> server.pushTokens().containsKey(deviceId));

        assertTrue(SignIn.removeAccount(app, account));

        Screens.await("the push token removed", () -> !server.pushTokens().containsKey(deviceId));
    }

    // Logging out while the server cannot be reached still drops the account's stored token.
    @Test
    public void logoutOfflineStillDropsTheStoredToken() throws Exception {
        Account account = addAccount(ALICE);
        Prefs prefs = MailAppApplication.getComponent(app).prefs();
        // Seeds the stored token so the test can see it dropped.
        prefs.setAccessTokenForAccount(ALICE, am.peekAuthToken(account, TYPE));
        // With the server stopped, every logout call to it fails, yet removeAccount must still
        // return true.
        server.stop();

        assertTrue(SignIn.removeAccount(app, account));

        Screens.await("the token dropped", () -> prefs.getAccessTokenForAccount(ALICE) == null);
    }

    @Test
    public void versionCheckAnswersValid() {
        // A minimum equal to this build's version code must count as valid.
        server.setMinVersionCode(BuildConfig.VERSION_CODE);

        assertTrue(new MailAppModule(app).versionService().constraints().toBlocking().first().isValid());
    }

    /** The login activity as AccountManager.addAccount hands it out, started. */
    private InboxAccountAuthenticatorActivity startLogin() throws Exception {
        Intent intent = SignIn.addAccountIntent(app, TYPE, new SignIn.Result());
        ActivityController<InboxAccountAuthenticatorActivity> controller =
                Robolectric.buildActivity(InboxAccountAuthenticatorActivity.class, intent).setup();
        return controller.get();
    }

    /** The account as the authenticator activity leaves it after a sign-in. */
    private Account addAccount(String user) {
        // issueTokens returns the access token at index 0 and the refresh token at index 1; the
        // refresh token is stored as the account's password.
        String[] tokens = server.issueTokens(user);
        Account account = new Account(user, TYPE);
        am.addAccountExplicitly(account, tokens[1], null);
        am.setAuthToken(account, TYPE, tokens[0]);
        return account;
    }

    /** Whom the server takes an access token for; null if it refuses it. */
    private String userOf(String accessToken) throws Exception {
        Request request = new Request.Builder().url(server.baseUrl() + "/api/pub/user/data")
                .header("Authorization", "Bearer " + accessToken).build();
        try (Response r = new OkHttpClient().newCall(request).execute()) {
            // Any non-2xx status counts as a refusal and gives null.
            return r.isSuccessful() ? new JSONObject(r.body().string()).getString("username") : null;
        }
    }

    /** A new access token for a refresh token, from the server's token endpoint. */
    private String refresh(String refreshToken) throws Exception {
        Request request = new Request.Builder().url(server.baseUrl() + "/oauth2/token")
                .post(new FormBody.Builder().add("grant_type", "refresh_token").add("refresh_token", refreshToken).build()).build();
        try (Response r = new OkHttpClient().newCall(request).execute()) {
            // Null when the reply has no access_token, whatever its status.
            return new JSONObject(r.body().string()).optString("access_token", null);
        }
    }
}
