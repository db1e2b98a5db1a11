/*
 * Handles a broadcast announcing an account removal: it unregisters the device from push for that
 * account, then deletes the account's stored token, its local data and preferences, and calls the
 * inbox widget update for every widget id of every installed provider. The receiver injects its
 * own dependencies on the first onReceive. The work runs as one Rx chain: the push call and
 * cleanup are subscribed on the io scheduler, results are observed on the main thread, and cleanup
 * follows the push call even when that call fails.
 */
package lv.inbox.auth;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProviderInfo;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.github.dmstocking.optional.java.util.Optional;

import java.util.LinkedList;
import java.util.List;

import javax.inject.Inject;

import lv.inbox.mailapp.MailAppApplication;
import lv.inbox.mailapp.activity.widget.InboxAppWidgetProvider;
import lv.inbox.mailapp.dal.account.AccountDataSource;
import lv.inbox.mailapp.rest.model.GCMRegister;
import lv.inbox.mailapp.rest.retrofit.PushApiService;
import lv.inbox.mailapp.rest.retrofit.ServiceBuilder;
import lv.inbox.mailapp.util.AndroidUtils;
import lv.inbox.mailapp.util.AppConf;
import lv.inbox.mailapp.util.Prefs;
import lv.inbox.v2.folders.data.FolderRepository;

import rx.Observable;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;
import rx.subscriptions.CompositeSubscription;

/**
 * Broadcast reciever for account removal: unregisters push for the removed account
 * and drops its local data
 */
public class AccountChangedReciever extends BroadcastReceiver {
    public static final String TAG = AccountChangedReciever.class.getName();
    /**
     * Guards the one-time injection so later broadcasts to the same instance reuse the injected
     * fields.
     */
    public boolean isInjected = false;
    /**
     * Collects the cleanup chains started by this receiver instance.
     */
    public CompositeSubscription subscriptions = new CompositeSubscription();

    @Inject
    public AppConf appConf;

    @Inject
    public AccountManager am;

    @Inject
    public ServiceBuilder.Factory serviceBuilderFactory;

    @Inject
    public FolderRepository folderRepository;

    @Override
    public void onReceive(final Context context, final Intent intent) {
        if (!isInjected) {
            MailAppApplication.getComponent(context).inject(this);
            isInjected = true;
        }

        Bundle extras = intent.getExtras();

        // A broadcast without extras carries no account, so there is nothing to do.
        if (extras == null) {
            return;
        }

        final String operation = extras.getString("operation");

        // Key names match what InboxAccountAuthenticator.getAccountRemovalAllowed puts on the
        // intent; the account is checked before the operation, so a missing account is logged even
        // when the operation is also missing.
        final Account removedAccount = extras.getParcelable("account");
        if (removedAccount == null) {
            Log.e(TAG, "Recieved null account");
            return;
        }

        if (operation == null) {
            return;
        }

        // Only the remove operation is handled; any other value is ignored.
        if (operation.equals("remove")) {
            final Prefs prefs = MailAppApplication.getComponent(context).prefs();

            // Collects the names of the app's accounts other than the removed one, compared by
            // Account equality (name and type); for example with accounts a, b and c and b
            // removed, the list is a, c. The removed account may still be listed here, so it is
            // filtered out.
            List<String> activeAccounts = new LinkedList<>();
            for (Account account : am.getAccountsByType(appConf.getAccountType())) {
                if (!account.equals(removedAccount)) {
                    activeAccounts.add(account.name);
                }
            }
            // Only the deviceId of this register payload is used in the call below.
            GCMRegister gcmRegister = AndroidUtils.getGCMRegister(prefs.getRegId(), context, activeAccounts);
            // The push service is built against the mapi endpoint with an empty optional argument.
            PushApiService pushApiService = serviceBuilderFactory.create(appConf.getMapiEndpoint(), Optional.empty()).build(PushApiService.class);
            // The stored token and local data are dropped after the unregister call emits. If it
            // fails, the failure is logged and the local data is still removed. On
            // completion the whole CompositeSubscription is unsubscribed.
            subscriptions.add(
                    pushApiService.unregisterByDeviceIdWithToken(gcmRegister.deviceId, prefs.getAccessTokenForAccount(removedAccount.name))
                            .onErrorReturn((t) -> {
                                // Returning null turns the error into a normal emission, so
                                // flatMap still receives a value.
                                Log.e(TAG, "Push unregister failed: " + t.getMessage());
                                return null;
                            })
                            .flatMap((value) -> {
                                // The token is removed first, inside the flatMap function, before
                                // the inner observable runs the rest of the cleanup.
                                prefs.removeAccessTokenForAccount(removedAccount.name);

                                return Observable.<Void>create((subscriber) -> {
                                    // Database data for the account is dropped before its
                                    // preferences.
                                    AccountDataSource.dropDataForAccount(context.getContentResolver(), removedAccount, appConf, folderRepository);
                                    Prefs.dropDataForAccount(context, removedAccount);

                                    // Widget errors are caught and logged so they cannot keep the
                                    // chain from completing.
                                    try {
                                        AppWidgetManager instance = AppWidgetManager.getInstance(context);
                                        for (AppWidgetProviderInfo widgetProviderInfo : instance.getInstalledProviders()) {
                                            // Ids are looked up per installed provider, and the
                                            // inbox widget update runs for each id.
                                            for (int appWidgetId : instance.getAppWidgetIds(widgetProviderInfo.provider)) {
                                                InboxAppWidgetProvider.updateAppWidget(context, instance, appWidgetId);
                                            }
                                        }
                                    } catch (Exception e) {
                                        Log.e(TAG, "Weird error, while processing widgets: " + e.getMessage());
                                    }

                                    // Without this call the outer chain never completes, so the
                                    // completion action would not run.
                                    subscriber.onCompleted();
                                });
                            })
                            .subscribeOn(Schedulers.io())
                            .observeOn(AndroidSchedulers.mainThread())
                            .subscribe((request) -> {
                            }, (t) -> {
                            }, subscriptions::unsubscribe)
            );
        }
    }
}
