/*
 * Runs an in-app OAuth login in a WebView and turns the outcome into an Android device account.
 * onCreate injects dependencies, clears session cookies and cache, and loads the authorize
 * endpoint with a random state value. Every finished page is checked for a redirect carrying
 * "code=" and that state; the code is then exchanged for tokens, mailbox info is fetched, and
 * either a new account is created (auth token, sync, user-data sync, push registration, permission
 * dialog) or an existing account's password is updated. Links to the Google accounts host are sent
 * to native Google Sign-In, whose server auth code is loaded back into the WebView through a
 * callback URL, so login still completes through the same page check. The activity result is
 * always set before finishing, so the AccountManager caller gets either the account extras or a
 * cancel.
 */
package lv.inbox.auth;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.preference.PreferenceManager;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityCompat;

import com.github.dmstocking.optional.java.util.Optional;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.tasks.Task;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import eu.inbox.mailapp.R;

import im.delight.android.webview.AdvancedWebView;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import javax.inject.Inject;

import lv.inbox.mailapp.MailAppApplication;
import lv.inbox.mailapp.notification.NotificationRegistrant;
import lv.inbox.mailapp.rest.model.MailboxInfo;
import lv.inbox.mailapp.rest.retrofit.MailApiService;
import lv.inbox.mailapp.rest.retrofit.Oauth2ApiService;
import lv.inbox.mailapp.rest.retrofit.Oauth2RequestParamBuilder;
import lv.inbox.mailapp.rest.retrofit.ServiceBuilder;
import lv.inbox.mailapp.util.AndroidUtils;
import lv.inbox.mailapp.util.AppConf;
import lv.inbox.mailapp.util.GaTracker;
import lv.inbox.mailapp.util.Prefs;
import lv.inbox.mailapp.util.UserPrefs;
import lv.inbox.mailapp.widget.FullScreenLoadingProgress;
import lv.inbox.v2.android.AccountAuthenticatorAppCompatActivity;
import lv.inbox.v2.rest.UserAuthentication;
import lv.inbox.v2.sync.userdata.UserDataSyncer;

import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

import timber.log.Timber;

public class InboxAccountAuthenticatorActivity extends AccountAuthenticatorAppCompatActivity implements ActivityCompat.OnRequestPermissionsResultCallback {

    /**
     * Intent extra keys used to carry the refresh token and the plus flag from the result intent
     * and read them back a few lines later.
     */
    private static final String PARAM_USER_PASS = "PARAM_USER_PASS";
    private static final String PARAM_IS_PLUS_USER = "PARAM_IS_PLUS_USER";
    public static final Timber.Tree log = Timber.tag("InboxAccountAuthenticatorActivity");

    /**
     * Injected fields stay null until the inject call in onCreate, so any code that uses them must
     * run after that call.
     */
    @Inject public Prefs prefs;
    @Inject public AccountManager accountManager;
    @Inject public AppConf appConf;
    @Inject public ServiceBuilder.Factory serviceBuilderFactory;
    @Inject public NotificationRegistrant.Factory notificationRegistrantFactory;
    @Inject public UserPrefs.Factory userPrefsFactory;
    @Inject public SyncPermissions permissions;
    @Inject public UserDataSyncer.Factory userDataSyncerFactory;

    public FullScreenLoadingProgress loading;
    public AdvancedWebView webview;
    /**
     * Set once per onCreate and compared with the redirect URL in onPageFinished; a redirect
     * without this exact value is ignored.
     */
    public String oauthState;
    public GoogleSignInClient mGoogleSignInClient;

    /**
     * Request code for the native sign-in intent, matched in onActivityResult.
     */
    private static final int RC_SIGN_IN = 443;

    /**
     * Created in onCreate, which runs before onStart, so onStart and onStop can always use it.
     */
    public GaTracker tracker;
    /**
     * Written by askEnablePermissions and read in onRequestPermissionsResult, so the permission
     * result is tied to the account being set up.
     */
    public Account currentAccount;

    @Override
    public void onStart() {
        super.onStart();
        tracker.trackActivityStart();
    }

    @Override
    public void onStop() {
        super.onStop();
        tracker.trackActivityStop();
    }

    /**
     * Fallback used when the real account name could not be added: each level appends one space to
     * the name, removes any leftover account with that padded name on API 22+, then tries to add
     * it. On failure it recurses with the padded account while numtries >= 0, so a call with 50
     * tries numtries 50 down to -1, which is 52 attempts, with names like "a@b ", "a@b  " and so
     * on. It returns the name of the last attempt it made, whether or not that attempt succeeded.
     */
    public final String accountAdder(Account acc, String pass, int numtries) {
        Account fallbackAccount = new Account(acc.name + " ", acc.type);
        if (Build.VERSION.SDK_INT >= 22) {
            boolean isRemoved = accountManager.removeAccountExplicitly(fallbackAccount);
            FirebaseCrashlytics.getInstance().log("Try account removal: " + fallbackAccount + ", result: " + isRemoved);
        }
        FirebaseCrashlytics.getInstance().log("Trying add account in fallback: " + fallbackAccount);
        boolean accExplicitlyAdded = accountManager.addAccountExplicitly(fallbackAccount, pass, null);
        if (!accExplicitlyAdded && numtries >= 0) {
            return accountAdder(fallbackAccount, pass, numtries - 1);
        } else {
            return fallbackAccount.name;
        }
    }

    /**
     * Removes only session cookies (persistent ones are kept), using flush on API 22+ and a
     * CookieSyncManager sync on older versions, then deletes the cache including disk files and
     * the back history, so the login page does not start from an earlier session.
     */
    @SuppressWarnings("deprecation")
    public final void resetWebView(WebView webview) {
        if (Build.VERSION.SDK_INT >= 22) {
            log.d("Using clearCookies code for API >=%s", String.valueOf(22));
            CookieManager.getInstance().removeSessionCookies(null);
            CookieManager.getInstance().flush();
        } else {
            log.d("Using clearCookies code for API <%s", String.valueOf(22));
            CookieSyncManager cookieSyncMngr = CookieSyncManager.createInstance(getApplicationContext());
            cookieSyncMngr.startSync();
            CookieManager cookieManager = CookieManager.getInstance();
            cookieManager.removeSessionCookie();
            cookieSyncMngr.stopSync();
            cookieSyncMngr.sync();
        }
        webview.clearCache(true);
        webview.clearHistory();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        PreferenceManager.setDefaultValues(this, R.xml.preferences, false);
        loading = new FullScreenLoadingProgress(this);

        tracker = new GaTracker(this, getString(R.string.ga_trackingId));
        // Must come before any use of appConf, prefs or the factories below.
        MailAppApplication.getComponent(getApplicationContext()).inject(this);

        log.i("Starting task to retrieve request token.");
        // The cookie is only logged; nothing below depends on it.
        String cookie = CookieManager.getInstance().getCookie(appConf.getFullAuthorizeEndpoint("cookie"));
        log.d("Cookies found: %s", cookie);

        setTitle(R.string.authorization);
        getSupportActionBar().hide();

        // Configure sign-in to request a server auth code and the user's email address.
        GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestServerAuthCode("YOUR_SERVER_CLIENT_ID.apps.googleusercontent.com")
                .requestEmail()
                .build();

        // Build a GoogleSignInClient with the options specified by gso.
        mGoogleSignInClient = GoogleSignIn.getClient(this, gso);

        webview = new AdvancedWebView(this);
        // Runs before the settings and clients are set, so the first load starts without earlier
        // session cookies.
        resetWebView(webview);

        // Use WebSettings to adjust WebView settings
        WebSettings webSettings = webview.getSettings();
        // Multiple-window support makes the WebView call onCreateWindow for links that open a new
        // window, and those are sent to an external app instead.
        webSettings.setJavaScriptEnabled(true);
        webSettings.setSupportMultipleWindows(true); // enable multiple windows in webview

        // Setup the WebViewClient to override the url loading. At the end we extract the code parameter and pass to the
        // backend
        webview.setWebChromeClient(new WebChromeClient() {
            @Override
            public boolean onCreateWindow(WebView view, boolean isDialog, boolean isUserGesture, Message resultMsg) {
                // The target URL is taken from the hit-test extra of the last tap rather than from
                // resultMsg; returning false tells the WebView that no new window was created.
                WebView.HitTestResult result = view.getHitTestResult();
                String data = result.getExtra();
                Context context = view.getContext();
                Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(data));
                context.startActivity(browserIntent);
                return false;
            }
        });
        webview.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView webView, String url) {
                log.d("Loading url: " + url);

                // Google account pages are never loaded in the WebView; native sign-in starts
                // instead, its result arrives in onActivityResult, and returning true cancels this
                // navigation.
                if (url.startsWith("https://accounts.google.com/")) {
                    Intent signInIntent = mGoogleSignInClient.getSignInIntent();
                    startActivityForResult(signInIntent, RC_SIGN_IN);
                    return true;
                } else if (url.contains("www.mailservice.example/?ignore_redirect=true") || url.contains("www.mailservice.example/?ignore_redirect=1")){
                    Intent intent = new Intent();
                    intent.setAction(Intent.ACTION_VIEW);
                    intent.addCategory(Intent.CATEGORY_BROWSABLE);
                    intent.setData(Uri.parse(url));
                    try {
                        startActivity(intent);
                        return true;
                    } catch (Exception e) {
                        return false;
                    }

                } else {
                    return false;
                }

            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                loading.show();
            }

            @Override
            public void onPageFinished(WebView webView, String url) {
                loading.hide();
                log.d("InboxAccountAuthenticatorActivity onPageFinished: %s", url);
                // Substring checks only: a URL such as "...?state=<oauthState>&code=abc" passes,
                // while any page without both "code=" and this activity's state returns here, so
                // ordinary pages and other login attempts are ignored.
                if (!url.contains("code=") || !url.contains("state=" + oauthState)) {
                    return;
                }

                log.d("Found uri:" + url);
                final String code = extractCode(url);
                log.d("Retrieved code");

                Oauth2RequestParamBuilder o2Params = new Oauth2RequestParamBuilder(appConf);
                // Exchanges the code for tokens at the login endpoint, then queries mailbox info
                // with the new access token and pairs both in a Tuple. Network work runs on the io
                // scheduler, and the handlers run on the main thread because they touch
                // AccountManager, dialogs and the activity result. A failure in either call
                // reaches the error handler below.
                serviceBuilderFactory.create(appConf.getLoginEndPoint(), Optional.empty())
                        .build(Oauth2ApiService.class)
                        .requestToken(o2Params.accessTokenParamsByCode(code))
                        .flatMap(token -> {
                            // A fixed username is sent; the account's real email is taken from the
                            // returned MailboxInfo.
                            final String username = "authorizing@mailhost.example";
                            return serviceBuilderFactory.create(appConf.getMapiEndpoint(), Optional.empty()).build(MailApiService.class)
                                    .mailboxInfo(username, token.getAccessToken())
                                    .map(info -> new Tuple<>(token, info));
                        })
                        .subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(tokenAndUserInfo -> {
                            // authorization is ok, code is reused to get account info
                            final MailboxInfo userInfo = tokenAndUserInfo.right;
                            final AccessToken token = tokenAndUserInfo.left;

                            final Intent result = new Intent();

                            // Uses the AccountManager key names so setAccountAuthenticatorResult
                            // can pass these extras straight to the caller; the refresh token is
                            // stored as the account password.
                            result.putExtra(AccountManager.KEY_ACCOUNT_TYPE, appConf.getAccountType());
                            result.putExtra(AccountManager.KEY_AUTHTOKEN, token.getAccessToken());
                            result.putExtra(PARAM_USER_PASS, token.getRefreshToken());
                            result.putExtra(PARAM_IS_PLUS_USER, userInfo.isPlus());

                            result.putExtra(AccountManager.KEY_ACCOUNT_NAME, userInfo.getEmail());
                            // Set before the account is added; the fallback path below overwrites
                            // it if a padded name is used.
                            prefs.setActiveUser(userInfo.getEmail());

                            Account account = new Account(userInfo.getEmail(), appConf.getAccountType());

                            String accountPassword = result.getStringExtra(PARAM_USER_PASS);
                            boolean isPlusUser = result.getBooleanExtra(PARAM_IS_PLUS_USER, false);
                            // Compares names within the configured account type; see
                            // accountExists.
                            boolean isNewAccount = !accountExists(account);
                            FirebaseCrashlytics.getInstance().log("Is adding new account: " + isNewAccount);
                            if (isNewAccount) {
                                // A default notification tone is stored only when none is set, and
                                // only when a new account is added.
                                if (prefs.getNotificationTone() == null) {
                                    Uri defaultUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
                                    prefs.setNotificationTone(defaultUri);
                                }

                                String authtoken = result.getStringExtra(AccountManager.KEY_AUTHTOKEN);
                                String authtokenType = appConf.getAccountType();
                                // Creating the account on the device and setting the auth token we got
                                boolean addSuccessfull = accountManager.addAccountExplicitly(account, accountPassword, null);
                                if (!addSuccessfull) {
                                    FirebaseCrashlytics.getInstance().log("Failed to add account, accountManager.addAccountExplicitly returned false");
                                    // Removes the account under its original name before the
                                    // fallback tries padded names.
                                    boolean isRemoved = accountManager.removeAccountExplicitly(account);
                                    FirebaseCrashlytics.getInstance().log("XYZ: account noy added, isRemoved before adder: " + isRemoved);
                                    String actuallyAddedName = accountAdder(account, accountPassword, 50);
                                    if (actuallyAddedName == null) {
                                        log.e("Failed after 10 trues, account not added");
                                        throw new RuntimeException("Failed to add account :(");
                                    } else {
                                        result.putExtra(AccountManager.KEY_ACCOUNT_NAME, actuallyAddedName);
                                        prefs.setActiveUser(actuallyAddedName);
                                    }
                                    // From here on, the padded name is used for the auth token,
                                    // user prefs, sync and push registration.
                                    account = new Account(actuallyAddedName, appConf.getAccountType());
                                    log.d("ADDED after fallback: " + actuallyAddedName);
                                }
                                // The account type string also serves as the token type.
                                accountManager.setAuthToken(account, authtokenType, authtoken);
                                UserPrefs userPrefs = userPrefsFactory.create(account);
                                userPrefs.setIsPlus(isPlusUser);

                                ContentResolver.setIsSyncable(account, appConf.getContentAuthority(), 1);

                                // A copy is needed because account may be reassigned above, and
                                // the lambda needs an effectively final value.
                                Account finalAccount = account;
                                // The permission dialog appears only after the user-data sync
                                // calls back, and the result is set only once that dialog closes.
                                // This path never calls finish here; the dialog's No button or
                                // onRequestPermissionsResult does. The callback must return a
                                // value, so it returns null.
                                userDataSyncerFactory.create(new UserAuthentication(account, authtoken))
                                        .performSyncFromServerJava(InboxAccountAuthenticatorActivity.this, () -> {
                                            askEnablePermissions(finalAccount, () -> {
                                                userPrefs.setCalendarPermissionAsked(true);
                                                setAccountAuthenticatorResult(result.getExtras());
                                                setResult(RESULT_OK, result);
                                            });
                                            return null;
                                        });

                                log.e("Atuhenticated account: " + account);
                                // Push registration runs asynchronously, and its outcome is only
                                // logged; it never changes the activity result.
                                notificationRegistrantFactory.create(account).registerAsync(new NotificationRegistrant.RegistrationListener() {
                                    @Override
                                    public void onRegistration(String regId) {
                                        log.d("Succefullty registered: " + regId);
                                    }

                                    @Override
                                    public void onError(Throwable error) {
                                        log.e("Error registering with google", error);
                                    }
                                });
                            } else {
                                // An existing account gets only its password (the refresh token)
                                // updated; no auth token is set on this path, and the activity
                                // finishes at once.
                                accountManager.setPassword(account, accountPassword);
                                setAccountAuthenticatorResult(result.getExtras());
                                setResult(RESULT_OK, result);
                                finish();
                            }
                        }, error -> {
                            // Any failure in the token or mailbox calls, or in the handler above,
                            // cancels the login.
                            log.e("Got error, while adding account", error);
                            final Intent result = new Intent();
                            setResult(RESULT_CANCELED, result);
                            finish();
                        }, () -> {
                        });
            }

            // Precondition: url contains "code=", which onPageFinished has checked. It takes the
            // text after the first "code=" up to the first "#", so "cb?state=s&code=abc#x" gives
            // "abc"; any parameters that follow code stay in the value.
            public final String extractCode(String url) {
                String[] parts = url
                        .split("code=");
                parts = parts[1]
                        .split("#");
                final String code = parts[0];
                return code;
            }
        });

        // Generate the oauth state token that we will use to verify the server response after login.
        oauthState = UUID.randomUUID().toString();

        final Map<String, String> headers = new HashMap<>();
        // The client id header is sent with the first request; addHttpHeader below also registers
        // it with AdvancedWebView for later loads that it makes.
        headers.put("X-Client-Id", AndroidUtils.getId(getApplicationContext()));
        log.d("Loading URL: %s", appConf.getFullAuthorizeEndpoint(oauthState));
        webview.loadUrl(appConf.getFullAuthorizeEndpoint(oauthState), headers);
        webview.addHttpHeader("X-Client-Id", AndroidUtils.getId(getApplicationContext()));

        setContentView(webview);
    }

    /**
     * The dialog cannot be cancelled, so only Yes or No closes it, and both run the listener,
     * which sets RESULT_OK. Yes requests permissions with code 0 and leaves the activity open
     * until onRequestPermissionsResult finishes it; No finishes at once.
     */
    public final void askEnablePermissions(Account account, Runnable cancelDialogListener) {
        currentAccount = account;
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.ask_enable_sync_title);
        builder
                .setMessage(R.string.ask_enable_sync)
                .setPositiveButton(R.string.yes, (dialog, which) -> {
                    permissions.ask(0, InboxAccountAuthenticatorActivity.this);
                    dialog.dismiss();
                    cancelDialogListener.run();
                })
                .setNegativeButton(R.string.no, (dialog, which) -> {
                    dialog.dismiss();
                    cancelDialogListener.run();
                    finish();
                })
                .setCancelable(false)
                .show();
    }

    // It will be needed if the user presses the back button
    @Override
    public void onBackPressed() {
        log.d("BACK PRESSED XXXXXXX");
        // Setting RESULT_CANCELED tells the AccountManager caller that no account was added.
        final Intent result = new Intent();
        setResult(RESULT_CANCELED, result);
        finish();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // Applies the permission result to the account stored by askEnablePermissions, then
        // finishes whether or not anything was granted.
        this.permissions.resolve(requestCode, currentAccount, permissions, grantResults);
        finish();
    }

    // look up if the android account with that name and type exists
    public final boolean accountExists(Account account) {
        Context context = getApplicationContext();
        AccountManager am = AccountManager.get(context);
        Account[] accounts = am.getAccountsByType(account.type);
        boolean result = false;

        for (Account a : accounts) {
            if (a.name.equals(account.name)) {
                result = true;
                break;
            }
        }
        return result;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only the native sign-in request is handled; other request codes only reach the
        // superclass.
        if (requestCode == RC_SIGN_IN) {
            // The Task returned from this call is always completed, no need to attach
            // a listener.
            log.d("result:  + data");
            Task<GoogleSignInAccount> task = GoogleSignIn.getSignedInAccountFromIntent(data);
            handleSignInResult(task);
        }
    }

    /**
     * getResult throws ApiException when sign-in fails or is cancelled; the user then sees a toast
     * with the status code, and the WebView stays on its current page.
     */
    public final void handleSignInResult(Task<GoogleSignInAccount> completedTask) {
        try {
            GoogleSignInAccount account = completedTask.getResult(ApiException.class);
            onAfterGoogleAuthenticated(account);
        } catch (ApiException e) {
            // The ApiException status code indicates the detailed failure reason.
            // Please refer to the GoogleSignInStatusCodes class reference for more information.
            log.w("signInResult:failed code=" + e.getStatusCode());
            Toast.makeText(this, "Signup failed, " + e.getMessage() + ", code " + e.getStatusCode(), Toast.LENGTH_LONG).show();
        }
    }

    public final void onAfterGoogleAuthenticated(GoogleSignInAccount account) {
        log.d("onAfterGoogleAuthenticated: " + account);
        // Loads the server's social callback with the Google server auth code, so the pages that
        // follow go through the same onPageFinished check, and login completes only if a later
        // page carries "code=" and the state.
        String navigateTo = appConf.getLoginEndPoint() + "/social/google/callback?code=" + account.getServerAuthCode() + "&client_id=YOUR_SERVER_CLIENT_ID.apps.googleusercontent.com&scope=email+profile+https%3A%2F%2Fwww.googleapis.com%2Fauth%2Fuserinfo.email+openid+https%3A%2F%2Fwww.googleapis.com%2Fauth%2Fuserinfo.profile&authuser=1&prompt=none";
        log.d("Loading url, after google auth");
        webview.loadUrl(navigateTo);
    }

    /**
     * Immutable pair that carries the token (left) and the mailbox info (right) from flatMap to
     * the subscriber.
     */
    public static class Tuple<X, Y> {
        public final X left;
        public final Y right;

        public Tuple(X x, Y y) {
            this.left = x;
            this.right = y;
        }
    }
}
