/*
 * AccountManager authenticator for the app's accounts: it hands out access tokens, renews them
 * through the OAuth2 token endpoint, and returns an intent for InboxAccountAuthenticatorActivity
 * when no token can be had. getAuthToken first peeks the cached token, then tries a blocking
 * refresh with limited retries, and removes the account when the endpoint answers 400. Removal is
 * always allowed, and an explicit broadcast to AccountChangedReciever starts push unregister and
 * local cleanup. Dependencies are injected in the constructor from the application component.
 */
package lv.inbox.auth;

import android.accounts.AbstractAccountAuthenticator;
import android.accounts.Account;
import android.accounts.AccountAuthenticatorResponse;
import android.accounts.AccountManager;
import android.accounts.AccountManagerCallback;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import com.github.dmstocking.optional.java.util.Optional;

import javax.inject.Inject;

import lv.inbox.mailapp.MailAppApplication;
import lv.inbox.mailapp.rest.retrofit.Oauth2ApiService;
import lv.inbox.mailapp.rest.retrofit.Oauth2RequestParamBuilder;
import lv.inbox.mailapp.rest.retrofit.ServiceBuilder;
import lv.inbox.mailapp.util.AppConf;
import lv.inbox.mailapp.util.Prefs;

import retrofit2.HttpException;

/**
 * Inbox account authenticator
 */
public class InboxAccountAuthenticator extends AbstractAccountAuthenticator {

    /**
     * Extras keys put on the intent that starts InboxAccountAuthenticatorActivity.
     */
    public static final String ARG_ACCOUNT_TYPE = "ARG_ACCOUNT_TYPE";
    public static final String ARG_AUTH_TYPE = "ARG_AUTH_TYPE";


    public static final String TAG = InboxAccountAuthenticator.class.getName();
    public static final String PARAM_USER_PASS = "PARAM_USER_PASS";
    public static final String PARAM_IS_PLUS_USER = "PARAM_IS_PLUS_USER";

    @Inject
    public AccountManager accountManager;
    @Inject
    public AppConf appConf;
    @Inject
    public AuthenticationHelper authenticationHelper;
    @Inject
    public Prefs prefs;
    @Inject
    public ServiceBuilder.Factory serviceBuilderFactory;

    public Context context;

    public InboxAccountAuthenticator(Context context) {
        super(context);
        this.context = context;

        // Injecting here sets the fields before AccountManager can call any authenticator method.
        MailAppApplication.getComponent(this.context).inject(this);
    }

    @Override
    public Bundle addAccount(AccountAuthenticatorResponse response, String accountType, String authTokenType, String[] requiredFeatures, Bundle options) {
        Intent intent = new Intent(context, InboxAccountAuthenticatorActivity.class);
        intent.putExtra(ARG_ACCOUNT_TYPE, accountType);
        intent.putExtra(ARG_AUTH_TYPE, authTokenType);
        intent.putExtra(AccountManager.KEY_ACCOUNT_AUTHENTICATOR_RESPONSE, response);

        Bundle bundle = new Bundle();
        bundle.putParcelable(AccountManager.KEY_INTENT, intent);
        return bundle;
    }

    /**
     * returns autToken to app
     *
     * @param response     : AccountAuthenticatorResponse object from activity requested token
     * @param account      : account bound to requested token
     * @param authTokenType: requested token type
     * @param options      : options from the caller
     * @return bundle with token or another action it needs to proceed
     */
    @Override
    public Bundle getAuthToken(AccountAuthenticatorResponse response, Account account, String authTokenType, Bundle options) {
        // A null or empty cached token falls through to the refresh attempt.
        String accessToken = accountManager.peekAuthToken(account, authTokenType);
        Oauth2RequestParamBuilder oauth2RequestParamBuilder = new Oauth2RequestParamBuilder(appConf);
        Oauth2ApiService oauth2ApiService = serviceBuilderFactory.create(appConf.getLoginEndPoint(), Optional.empty()).build(Oauth2ApiService.class);

        if (TextUtils.isEmpty(accessToken)) {
            // the refresh token is stored as the account password
            String refreshToken = accountManager.getPassword(account);

            if (refreshToken != null) {
                try {
                    // The retry predicate gets the attempt count and the error: any HttpException
                    // stops at once, other errors are retried while the count is below 3, so at
                    // most three requests are made; for example two network failures and then a
                    // success still yield a token.
                    AccessToken token = oauth2ApiService.requestToken(oauth2RequestParamBuilder.accessTokenParamsByRefreshToken(refreshToken))
                            .retry((integer, throwable) -> !(throwable instanceof HttpException) && integer < 3)
                            .toBlocking()
                            .first();

                    // The response's refresh token replaces the stored one, so the next refresh
                    // uses the newest value.
                    accountManager.setPassword(account, token.getRefreshToken());
                    accessToken = token.getAccessToken();
                } catch (HttpException e) {
                    Log.e(TAG, "Failed to retrieve token by refresh token, removing account", e);

                    // Only a 400 status removes the account; other HTTP errors keep it and fall
                    // through to the login intent below.
                    if (e.code() == 400) {
                        // The active user is cleared whatever the removal result; the result is
                        // only logged.
                        AccountManagerCallback<Boolean> callback = future -> {
                            try {
                                Log.e(TAG, "Account removal result: " + future.getResult());
                            } catch (final Exception e1) {
                                //noinspection EmptyCatchBlock
                            }
                            prefs.removeActiveUser();
                        };

                        // Removing the account makes AccountManager call getAccountRemovalAllowed
                        // below, which starts the cleanup broadcast.
                        accountManager.removeAccount(account, callback, null);
                    }
                }
            }
        }

        // A token from the cache or the refresh is returned as the standard name, type and token
        // bundle.
        if (!TextUtils.isEmpty(accessToken)) {
            final Bundle result = new Bundle();
            result.putString(AccountManager.KEY_ACCOUNT_NAME, account.name);
            result.putString(AccountManager.KEY_ACCOUNT_TYPE, account.type);
            result.putString(AccountManager.KEY_AUTHTOKEN, accessToken);
            return result;
        }

        // When the account no longer exists the caller gets a canceled error instead of a login
        // screen.
        if (!exists(account)) {
            Log.e(TAG, "Account already removed: " + account);

            response.onError(AccountManager.ERROR_CODE_CANCELED, "Account already removed");
            Bundle result = new Bundle();
            result.putParcelable(AccountManager.KEY_ACCOUNT_AUTHENTICATOR_RESPONSE, response);
            return result;
        }

        // Otherwise the login activity is returned as an intent, as in addAccount but with the
        // account's own type.
        Intent intent = new Intent(context, InboxAccountAuthenticatorActivity.class);
        intent.putExtra(ARG_ACCOUNT_TYPE, account.type);
        intent.putExtra(ARG_AUTH_TYPE, authTokenType);

        intent.putExtra(AccountManager.KEY_ACCOUNT_AUTHENTICATOR_RESPONSE, response);

        final Bundle bundle = new Bundle();
        bundle.putParcelable(AccountManager.KEY_INTENT, intent);
        return bundle;
    }

    /**
     * Matches by exact, case-sensitive name within the app's type, unlike
     * AuthenticationHelper.isValidAccount, which ignores case.
     */
    public final boolean exists(Account account) {
        final Account[] accounts = accountManager.getAccountsByType(appConf.getAccountType());
        for (final Account existingAccount : accounts) {
            if (existingAccount.name.equals(account.name)) {
                return true;
            }
        }

        return false;
    }

    @Override
    public Bundle getAccountRemovalAllowed(AccountAuthenticatorResponse response, Account account) {
        // The explicit broadcast is sent before removal is confirmed; a failure to send is ignored
        // and removal is still allowed.
        try {
            Intent intent = new Intent();
            intent.setClass(context, AccountChangedReciever.class);
            intent.putExtra("account", account);
            intent.putExtra("operation", "remove");

            context.sendBroadcast(intent);
        } catch (Throwable e) {
        }

        final Bundle result = new Bundle();
        result.putBoolean(AccountManager.KEY_BOOLEAN_RESULT, true);
        return result;
    }

    /**
     * editProperties, confirmCredentials, updateCredentials and getAuthTokenLabel are not
     * supported and return null.
     */
    @Override
    public Bundle editProperties(AccountAuthenticatorResponse response, String accountType) {
        return null;
    }

    @Override
    public Bundle confirmCredentials(AccountAuthenticatorResponse response, Account account, Bundle options) {
        return null;
    }

    @Override
    public Bundle updateCredentials(AccountAuthenticatorResponse response, Account account, String authTokenType, Bundle options) {
        return null;
    }

    @Override
    public String getAuthTokenLabel(String authTokenType) {
        return null;
    }

    @Override
    public Bundle hasFeatures(AccountAuthenticatorResponse response, Account account, String[] features) {
        // No features are supported, so every feature query answers false.
        final Bundle result = new Bundle();
        result.putBoolean(AccountManager.KEY_BOOLEAN_RESULT, false);
        return result;
    }

    /**
     * Callback pair reporting either a token with its account or an error.
     */
    public interface OnAuthTokenRecievedListener {
        void onAuthTokenRecieved(String authToken, Account account);

        void onError(final Throwable e);
    }
}
