/*
 * Calls the app's account authenticator and login page the way Android's account system and a
 * browser would. authenticator finds the authenticator service in the manifest, creates it and
 * wraps its binder. addAccountIntent, getAuthToken and removeAccount each call that binder with a
 * Result that records the answer. submitLogin completes the login activity's web step over HTTP
 * and reports the outcome to its WebViewClient, and awaitAccount waits for the account the app
 * then creates. Nothing is kept between calls except what AccountManager stores.
 */
package lv.inbox.testing;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.IAccountAuthenticator;
import android.accounts.IAccountAuthenticatorResponse;
import android.app.Application;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.os.Looper;
import android.os.RemoteException;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.IOException;
import java.util.List;

import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowWebView;

import static org.robolectric.Shadows.shadowOf;

/**
 * Plays the parts Robolectric leaves out of sign-in: the system's (ShadowAccountManager binds no
 * authenticator, so the app's authenticator is reached through its service's binder, as the
 * system would) and the browser's (a WebView loads no page, so the stand-in's login page is
 * fetched, the form posted and the redirect handed to the activity's WebViewClient).
 */
public final class SignIn {

    private SignIn() {
    }

    /** What the authenticator answers through its response binder. */
    public static final class Result extends IAccountAuthenticatorResponse.Stub {
        /**
         * Each field is written by one callback and stays at its default (null, 0 or false) when
         * that callback never came. Callers read the fields right after the call returns, so they
         * see only an answer given during the call.
         */
        public Bundle bundle;
        public int errorCode;
        public String errorMessage;
        public boolean continued;

        @Override
        public void onResult(Bundle value) {
            bundle = value;
        }

        @Override
        public void onRequestContinued() {
            // Recorded, but nothing in this helper waits for an answer that comes after
            // continuing.
            continued = true;
        }

        @Override
        public void onError(int code, String message) {
            // An error leaves bundle as it was, which is why callers print errorMessage next to
            // it.
            errorCode = code;
            errorMessage = message;
        }
    }

    /**
     * The authenticator of the app's service for AccountManager.ACTION_AUTHENTICATOR_INTENT,
     * created and bound like the system does; the caller gets the system's ACCOUNT_MANAGER
     * permission, which the authenticator's binder checks.
     */
    public static IAccountAuthenticator authenticator(Context context) {
        // Limited to this app's package, so another package's authenticator is never resolved.
        Intent intent = new Intent(AccountManager.ACTION_AUTHENTICATOR_INTENT).setPackage(context.getPackageName());
        List<ResolveInfo> services = context.getPackageManager().queryIntentServices(intent, PackageManager.GET_META_DATA);
        // A manifest without the service fails the test here, not later with a null binder.
        if (services.isEmpty()) {
            throw new AssertionError("no service for " + intent.getAction() + " in the manifest");
        }
        // Granted to the whole application, so the permission also holds for every later call
        // through the binder.
        shadowOf((Application) context.getApplicationContext()).grantPermissions(Manifest.permission.ACCOUNT_MANAGER);
        try {
            // The first resolved service is used, and each call builds and creates a new instance,
            // so onCreate runs again.
            Service service = create(Class.forName(services.get(0).serviceInfo.name).asSubclass(Service.class), intent);
            // asInterface on a binder from this process returns the local object, so the calls run
            // synchronously on the caller's thread.
            return IAccountAuthenticator.Stub.asInterface(service.onBind(intent));
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    private static <T extends Service> T create(Class<T> serviceClass, Intent intent) {
        // create() runs onCreate only; the caller then calls onBind with the same intent.
        return Robolectric.buildService(serviceClass, intent).create().get();
    }

    /** AccountManager.addAccount's first half: the intent of the login activity, carrying result. */
    public static Intent addAccountIntent(Context context, String accountType, Result result) throws RemoteException {
        // The account type is passed as the auth token type as well, with no required features and
        // empty options.
        authenticator(context).addAccount(result, accountType, accountType, null, new Bundle());
        // An answer without KEY_INTENT, such as an error or a direct account result, fails here
        // and prints both the bundle and the message.
        if (result.bundle == null || result.bundle.getParcelable(AccountManager.KEY_INTENT) == null) {
            throw new AssertionError("addAccount gave no intent: " + result.bundle + " " + result.errorMessage);
        }
        return result.bundle.getParcelable(AccountManager.KEY_INTENT);
    }

    /**
     * AccountManager.getAuthToken as the system runs it: the cached token if any, else the
     * authenticator's answer, whose token the system then caches.
     */
    public static Bundle getAuthToken(Context context, Account account, String authTokenType) throws RemoteException {
        AccountManager am = AccountManager.get(context);
        // A cached token skips the authenticator, so the returned Bundle then holds only
        // KEY_AUTHTOKEN, without the account name or type.
        String cached = am.peekAuthToken(account, authTokenType);
        if (cached != null) {
            Bundle b = new Bundle();
            b.putString(AccountManager.KEY_AUTHTOKEN, cached);
            return b;
        }
        Result result = new Result();
        authenticator(context).getAuthToken(result, account, authTokenType, new Bundle());
        // Only a token is cached; an answer carrying an intent or an error is returned as it came
        // and may be null.
        if (result.bundle != null && result.bundle.getString(AccountManager.KEY_AUTHTOKEN) != null) {
            am.setAuthToken(account, authTokenType, result.bundle.getString(AccountManager.KEY_AUTHTOKEN));
        }
        return result.bundle;
    }

    /** AccountManager.removeAccount as the system runs it: asks the authenticator, then removes. */
    public static boolean removeAccount(Context context, Account account) throws RemoteException {
        Result result = new Result();
        authenticator(context).getAccountRemovalAllowed(result, account);
        // A missing answer counts as a refusal: a null bundle gives false and the account stays.
        boolean allowed = result.bundle != null && result.bundle.getBoolean(AccountManager.KEY_BOOLEAN_RESULT);
        // Removal runs only when allowed, and the result is whatever removeAccountExplicitly
        // reports.
        return allowed && AccountManager.get(context).removeAccountExplicitly(account);
    }

    /**
     * The browser's part: loads the URL the activity loaded into webView (the stand-in's login
     * page), posts its form with the given user and password, and hands the redirect to the
     * activity's WebViewClient. Call on the main thread (a Robolectric test's own thread);
     * returns the redirect URL, or null when the server refused the login and showed its form again.
     */
    public static String submitLogin(WebView webView, String user, String password) throws IOException {
        ShadowWebView shadow = shadowOf(webView);
        // The WebView never fetched this URL; it is only the last one the activity asked it to
        // load.
        String url = shadow.getLastLoadedUrl();
        WebViewClient client = shadow.getWebViewClient();
        if (url == null || client == null) {
            throw new AssertionError("the activity loaded no page or set no WebViewClient");
        }
        // Redirects are not followed, so the post's Location header reaches the WebViewClient as a
        // browser would see it.
        OkHttpClient http = new OkHttpClient.Builder().followRedirects(false).followSslRedirects(false).build();

        Document page;
        try (Response r = http.newCall(new Request.Builder().url(url).build()).execute()) {
            // The page URL is the base for parsing, so form.absUrl resolves a relative action
            // against it; the body is read whole before the response closes.
            page = Jsoup.parse(r.body().string(), url);
        }
        // Only the first form on the page is filled.
        Element form = page.selectFirst("form");
        if (form == null) {
            throw new AssertionError("no login form at " + url);
        }
        FormBody.Builder fields = new FormBody.Builder();
        // Every named input is sent, and select or textarea elements are not. username and
        // password get the given values, and any other input is sent with its own value; for
        // example, a hidden field goes back unchanged.
        for (Element input : form.select("input[name]")) {
            String name = input.attr("name");
            fields.add(name, name.equals("username") ? user : name.equals("password") ? password : input.val());
        }

        String action = form.absUrl("action");
        String location;
        try (Response r = http.newCall(new Request.Builder().url(action).post(fields.build()).build()).execute()) {
            // A response without Location is taken as a refusal, whatever its status.
            location = r.header("Location");
        }
        if (location == null) {
            // refused: the browser shows the page the post returned (the form again)
            client.onPageStarted(webView, action, null);
            // Both callbacks get the action URL, so the activity sees the returned page start and
            // finish loading.
            client.onPageFinished(webView, action);
            return null;
        }

        // A client that takes the redirect itself (returns true) gets no page callbacks. Otherwise
        // the WebView would load the URL, so both page callbacks are sent.
        if (!client.shouldOverrideUrlLoading(webView, location)) {
            client.onPageStarted(webView, location, null);
            client.onPageFinished(webView, location);
        }
        // The redirect is returned in both cases so the test can inspect it.
        return location;
    }

    /** Runs the main looper until an account of that type and name exists. */
    public static Account awaitAccount(Context context, String accountType, String name, long timeoutMillis) throws InterruptedException {
        AccountManager am = AccountManager.get(context);
        // The deadline is checked after each scan, so even a timeout of 0 gives one idle and one
        // scan.
        long deadline = System.currentTimeMillis() + timeoutMillis;
        while (true) {
            // Idles first, so account creation posted to the main thread can run before each scan.
            shadowOf(Looper.getMainLooper()).idle();
            for (Account a : am.getAccountsByType(accountType)) {
                // Names must match exactly; other accounts of the type are ignored.
                if (a.name.equals(name)) {
                    return a;
                }
            }
            if (System.currentTimeMillis() > deadline) {
                throw new AssertionError("no account " + name + " after " + timeoutMillis + " ms");
            }
            Thread.sleep(10);
        }
    }
}
