/*
 * Wraps AccountManager for the app's account type: checking that an account exists, choosing or
 * creating the active account, and fetching auth tokens. getAccount emits the account to use: with
 * no accounts it starts the add-account flow, otherwise Prefs picks one or asks the user to choose
 * through the listener. The chosen account is stored as the active user and a token is fetched
 * before it is emitted. Token methods either block, wrap a blocking call in an Observable, or use
 * AccountManager's async callbacks, and the callback variants also store the token in Prefs. The
 * active user name in Prefs is read and written across these paths.
 */
package lv.inbox.auth;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AccountManagerCallback;
import android.accounts.AccountManagerFuture;
import android.accounts.AuthenticatorException;
import android.accounts.OperationCanceledException;
import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;

import androidx.appcompat.app.AlertDialog;

import eu.inbox.mailapp.R;

import java.io.IOException;

import lv.inbox.mailapp.rest.AuthorizationException;
import lv.inbox.mailapp.util.AppConf;
import lv.inbox.mailapp.util.Prefs;

import rx.Observable;

/**
 * Helper class to manage android authorisation
 */
public class AuthenticationHelper {
    public static final String TAG = AuthenticationHelper.class.getName();

    public Context context;
    public Prefs prefs;
    public AppConf appConf;
    /**
     * Used by the token methods; invalidateAccessToken, isValidAccount and getAccount instead get
     * a manager from the context.
     */
    public final AccountManager accountManager;

    public AuthenticationHelper(Context context, Prefs prefs, AppConf appConf, AccountManager accountManager) {
        this.context = context;
        this.prefs = prefs;
        this.appConf = appConf;
        this.accountManager = accountManager;
    }

    /**
     * invalidates the given token in the account manager
     *
     * @param access_token : token to invalidate
     */
    public void invalidateAccessToken(String access_token) {
        if (access_token == null) {
            return;
        }

        AccountManager accountManager = AccountManager.get(context);
        accountManager.invalidateAuthToken(appConf.getAccountType(), access_token);
    }

    /**
     * tests if account exists in system
     *
     * @param accName : name of account to test
     * @return <i>true</i> if account exists and <i>false</i> in other case
     */
    public final boolean isValidAccount(String accName) {
        AccountManager accountManager = AccountManager.get(context);

        final Account[] accounts = accountManager.getAccountsByType(appConf.getAccountType());
        for (Account account : accounts) {
            // Names compare ignoring letter case, so a stored name that differs only in case still
            // counts as valid.
            if (account.name.equalsIgnoreCase(accName)) {
                return true;
            }
        }

        return false;
    }

    public Account getCachedAccount() {
        // Returns null both when no active user is stored and when that name matches no account of
        // the app's type; the new Account keeps the stored name's spelling, not the matched
        // account's.
        if (prefs.getActiveUser() == null || !isValidAccount(prefs.getActiveUser())) {
            return null;
        } else {
            return new Account(prefs.getActiveUser(), appConf.getAccountType());
        }
    }

    /**
     * returns account object for active account stored in preferences.
     * If no account exists yet, starts the add account flow
     *
     * @param activity : activity in which context we receiving account
     * @return observable of the selected account.
     */
    public Observable<Account> getAccount(final Activity activity) {
        // Nothing runs until subscription; each subscriber re-reads the accounts and may show a
        // dialog or the add-account screen.
        return Observable.create(subscriber -> {
            AccountManager accountManager = AccountManager.get(context);

            final Account[] availableAccounts = accountManager.getAccountsByType(appConf.getAccountType());

            // Passed to Prefs.getSelectedAccount, which reports back through one of these two
            // methods.
            Prefs.SelectedAccountListener accsListener = new Prefs.SelectedAccountListener() {
                @Override
                public void onAccountRecieved(final Account account) {
                    // The active user is stored before the token fetch, so the token request is
                    // made for the account already saved as active.
                    prefs.setActiveUser(account.name);

                    getAccessToken(account, activity)
                            .subscribe((authToken) -> {
                                // If the stored active user changed while the token was fetched,
                                // the newer one is emitted; for example chosen a but prefs now
                                // hold b, so Account(b, type) is emitted.
                                if (prefs.getActiveUser() == null || prefs.getActiveUser().equals(account.name)) {
                                    subscriber.onNext(account);
                                } else {
                                    subscriber.onNext(new Account(prefs.getActiveUser(), appConf.getAccountType()));
                                }

                                subscriber.onCompleted();
                            }, subscriber::onError);
                }

                @Override
                public void selectActiveAccount(final Account[] allAccounts) {
                    // The dialog cannot be cancelled, so the user must pick an account for the
                    // observable to emit.
                    AlertDialog.Builder builder = new AlertDialog.Builder(activity);

                    builder.setTitle(R.string.select_account);
                    final AccountArrayAdapter accountArrayAdapter = new AccountArrayAdapter(activity);
                    accountArrayAdapter.addAll(allAccounts);

                    builder.setAdapter(accountArrayAdapter, (dialog, which) -> {
                        Account account = accountArrayAdapter.getItem(which);

                        prefs.setActiveUser(account.name);

                        onAccountRecieved(account);
                    }).setCancelable(false);

                    AlertDialog dialog = builder.create();
                    dialog.show();
                }
            };

            // With no accounts of the app's type the add-account flow starts, with the account
            // type also passed as the auth token type.
            if (availableAccounts.length < 1) {
                // A null handler makes AccountManager run the callback on the main thread.
                Handler handler = null;
                accountManager.addAccount(appConf.getAccountType(), appConf.getAccountType(), null, null, activity, new AccountManagerCallback<Bundle>() {
                    @Override
                    public void run(AccountManagerFuture<Bundle> future) {
                        try {
                            Bundle payload = future.getResult();
                            String accountName = payload.getString(AccountManager.KEY_ACCOUNT_NAME);
                            String accountType = payload.getString(AccountManager.KEY_ACCOUNT_TYPE);

                            // The listener saves the new account as active user and starts
                            // fetching its token; the next line also emits the account directly.
                            accsListener.onAccountRecieved(new Account(accountName, accountType));
                            subscriber.onNext(new Account(accountName, accountType));
                        } catch (final OperationCanceledException e) {
                            Log.e(TAG, "Account requesting canceled", e);
                            subscriber.onError(e);
                        } catch (final Exception e) {
                            Log.e(TAG, "Error while requesting account", e);
                            subscriber.onError(e);
                        }

                        subscriber.onCompleted();
                    }
                }, handler);
            } else {
                prefs.getSelectedAccount(availableAccounts, accsListener);
            }
        });
    }

    /**
     * gets authToken blocking
     *
     * @param account : account object to auth
     * @return auth token for the account
     */
    public String getAccessTokenBlocking(final Account account) {
        try {
            // notifyAuthFailure true makes AccountManager post a notification and return null when
            // credentials are needed, and that null becomes an AuthorizationException; the call
            // blocks and must not run on the main thread.
            final String authToken = accountManager.blockingGetAuthToken(account, appConf.getAccountType(), true);

            if (authToken == null) {
                throw new AuthorizationException("access_token is null");
            }

            return authToken;
        } catch (final OperationCanceledException e1) {
            throw new RuntimeException(e1);
        } catch (final IOException e1) {
            throw new RuntimeException(e1);
        } catch (final AuthenticatorException e1) {
            throw new RuntimeException(e1);
        } catch (final AuthorizationException e1) {
            throw new RuntimeException(e1);
        }
    }

    public Observable<String> getAccessTokenSync(final Account account) {
        // The blocking fetch runs on the subscribing thread; unlike getAccessTokenBlocking, a null
        // token is emitted as it is.
        return Observable.create((subscriber) -> {
            try {
                final String authToken = accountManager.blockingGetAuthToken(account, appConf.getAccountType(), true);
                subscriber.onNext(authToken);
            } catch (final Throwable e) {
                subscriber.onError(e);
            }

            subscriber.onCompleted();
        });
    }

    /**
     * gets access token for selected account.
     * A cached token is returned directly, otherwise it is requested from the account manager.
     *
     * @param account  Account
     * @param activity activity used to prompt for credentials
     * @return observable of the access token
     */
    public Observable<String> getAccessToken(final Account account, final Activity activity) {
        return Observable.create(subscriber -> {
            try {
                final String cachedAuthToken;

                // A token already cached by AccountManager is emitted at once, with no network
                // call or login screen.
                cachedAuthToken = accountManager.peekAuthToken(account, appConf.getAccountType());

                if (cachedAuthToken != null) {
                    subscriber.onNext(cachedAuthToken);
                    subscriber.onCompleted();
                    return;
                }

                // Emits the fetched token without completing; getAccount's listener completes its
                // own observable after the first token.
                AccountManagerCallback<Bundle> callback = future -> {
                    final Bundle bnd;
                    try {
                        bnd = future.getResult();

                        String authToken = bnd.getString(AccountManager.KEY_AUTHTOKEN);

                        // The token is also kept in Prefs under the account name, where
                        // AccountChangedReciever reads it for the push unregister call.
                        prefs.setAccessTokenForAccount(account.name, authToken);
                        subscriber.onNext(authToken);
                    } catch (OperationCanceledException | AuthenticatorException | IOException e) {
                        subscriber.onError(e);
                    }
                };

                // Passing the activity lets AccountManager start the login screen itself when the
                // authenticator answers with an intent.
                accountManager.getAuthToken(account, appConf.getAccountType(), null, activity, callback, null);
            } catch (IllegalArgumentException e) {
                // Preferences are cleared and the process exits only for this exact message; other
                // messages take no action here.
                if (e.getMessage().equals("no such account")) {
                    prefs.clear();
                    System.exit(1);
                }
            }
        });
    }

    /**
     * gets access token for selected account from the account manager.
     *
     * @param account Account
     * @param handler handler the callback runs on
     * @return observable of the access token
     */
    public Observable<String> getAccessToken(final Account account, final Handler handler) {
        // Unlike the Activity variant it skips the cached-token check and passes notifyAuthFailure
        // false, so when credentials are needed the bundle holds an intent and the stored and
        // emitted KEY_AUTHTOKEN is null.
        return Observable.create(subscriber -> {
            try {
                AccountManagerCallback<Bundle> callback = future -> {
                    try {
                        final Bundle bnd = future.getResult();

                        String authToken = bnd.getString(AccountManager.KEY_AUTHTOKEN);

                        prefs.setAccessTokenForAccount(account.name, authToken);
                        subscriber.onNext(authToken);
                    } catch (OperationCanceledException | AuthenticatorException | IOException e) {
                        subscriber.onError(e);
                    }
                };

                // The callback runs on the given handler's thread, or on the main thread when
                // handler is null.
                accountManager.getAuthToken(account, appConf.getAccountType(), false, callback, handler);
            } catch (IllegalArgumentException e) {
                if (e.getMessage().equals("no such account")) {
                    prefs.clear();
                    System.exit(1);
                }
            }
        });
    }
}
