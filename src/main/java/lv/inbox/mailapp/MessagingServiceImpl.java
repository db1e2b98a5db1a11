/*
 * Handles push messaging events: a new push token is registered with the push API once for each
 * account of the app's account type, and incoming message data starts mail sync or toggles ads.
 * Its dependencies are field-injected in the constructor from the application component.
 * Prefs.isPushEnabled gates both entry points. Token registration runs on a private single-thread
 * executor, while onMessage runs on the caller's thread.
 */
package lv.inbox.mailapp;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.util.Log;

import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

import javax.inject.Inject;

import lv.inbox.mailapp.rest.model.GCMRegister;
import lv.inbox.mailapp.rest.retrofit.PushApiService;
import lv.inbox.mailapp.sync.MailSyncRequester;
import lv.inbox.mailapp.util.AndroidUtils;
import lv.inbox.mailapp.util.AppConf;
import lv.inbox.mailapp.util.FolderNameCodec;
import lv.inbox.mailapp.util.Prefs;

public class MessagingServiceImpl {
    private static final String TAG = "MessagingServiceImpl";
    private Context context;
    /**
     * A single worker thread runs token registrations one at a time, in submission order, off the
     * caller's thread.
     */
    private final Executor executor = Executors.newSingleThreadExecutor();

    @Inject
    public Prefs prefs;

    @Inject
    public MailSyncRequester syncRequester;

    @Inject
    public PushApiService.Factory pushServiceFactory;

    @Inject
    public AccountManager am;

    @Inject
    public AppConf appConf;

    public MessagingServiceImpl(Context context) {
        MailAppApplication.getComponent(context).inject(this);
        this.context = context;
    }


    /**
     * Returns immediately; the push check and the network calls happen later on the executor
     * thread.
     */
    public void onNewToken(final String token, final String provider) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                if (!prefs.isPushEnabled()) {
                    return;
                }

                // All account names are gathered first so that every request carries the full
                // list. For example, with accounts a and b, two requests are sent and both carry
                // [a, b].
                Account[] accounts = am.getAccountsByType(appConf.getAccountType());
                List<String> uidList = new LinkedList<>();
                for (Account account : accounts) {
                    uidList.add(account.name);
                }

                for (Account account : accounts) {
                    GCMRegister req = new GCMRegister(token, AndroidUtils.getId(context),
                            AndroidUtils.getDeviceName(), AndroidUtils.getAppVerionCode(context),
                            uidList, provider);
                    // subscribe() has no callbacks, so the result and any error of each request
                    // are ignored, and a failure for one account does not stop the others.
                    pushServiceFactory.create(account).register(req).subscribe();
                }
            }
        });
    }


    /**
     * Uses the context parameter rather than the stored field when requesting sync.
     */
    public void onMessage(Context context, Map data) {
        if (!prefs.isPushEnabled()) {
            Log.w(TAG, "Push is disabled, but got message");
            return;
        }

        // A null or empty payload gives no target, so sync is requested for every account of the
        // configured type.
        if (data == null || data.isEmpty()) {
            Log.e(TAG, "NULL extras recieved, sync all accounts");
            syncRequester.requestSyncAllAcconts(appConf.getContentAuthority(), appConf.getAccountType(), context);
            return;
        }

        // The payload values are cast to String, so a non-String value throws ClassCastException;
        // a missing key yields null.
        String action = (String) data.get("action");

        if (action != null && action.equals("ads")) { // advertisement notification
            String value = (String) data.get("value");
            // Boolean.parseBoolean gives true only for "true" in any letter case; null or any
            // other text turns ads off.
            prefs.setAdsEnabled(Boolean.parseBoolean(value));
        } else { // regular notification
            // Any payload whose action is not "ads", including one with no action, is treated as
            // new mail: sync is requested for the account in "email" and the folder named by the
            // decoded "mailbox" value.
            String message = (String) data.get("email");
            String mailFolder = (String) data.get("mailbox");

            syncRequester.requestSyncAccount(message, FolderNameCodec.decode(mailFolder), context,
                    appConf.getContentAuthority(), appConf.getAccountType());
        }
    }
}
