/*
 * Obtains a push token and registers it with the push server, together with the names of every
 * device account of the app's configured account type. registerAsync uses Firebase messaging when
 * Google Play services reports SUCCESS, and the HMS instance-ID service otherwise. It drops an
 * empty token and calls PushApiService.register away from the main thread. Back on the main thread
 * it stores the token in Prefs, marks UserPrefs as registered and notifies the listener. A failure
 * from either token source or from the server call goes to the listener's onError instead.
 */
package lv.inbox.mailapp.notification;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.tasks.Task;
import com.google.firebase.messaging.FirebaseMessaging;
import com.huawei.agconnect.config.AGConnectServicesConfig;
import com.huawei.hms.aaid.HmsInstanceId;

import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

import lv.inbox.mailapp.rest.model.GCMRegister;
import lv.inbox.mailapp.rest.retrofit.PushApiService;
import lv.inbox.mailapp.util.AndroidUtils;
import lv.inbox.mailapp.util.AppConf;
import lv.inbox.mailapp.util.Prefs;
import lv.inbox.mailapp.util.UserPrefs;

import rx.Emitter;
import rx.Observable;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

public class NotificationRegistrant {

    private static final String TAG = NotificationRegistrant.class.getName();
    private final Context context;
    private final Prefs prefs;
    private final UserPrefs userPrefs;
    private final PushApiService pushApiService;

    /**
     * Single worker thread on which the Firebase token task delivers its success and failure
     * callbacks, instead of the main thread.
     */
    private Executor exec = Executors.newSingleThreadExecutor();

    public NotificationRegistrant(Context context, Prefs prefs, UserPrefs userPrefs, PushApiService pushApiService) {
        this.context = context;
        this.prefs = prefs;
        this.userPrefs = userPrefs;
        this.pushApiService = pushApiService;
    }

    /**
     * Callback for registerAsync, always invoked on the main thread; onRegistration gets the token
     * only after it has been stored.
     */
    public interface RegistrationListener {
        void onRegistration(String regId);

        void onError(Throwable e);
    }

    public interface Factory {
        NotificationRegistrant create(Account account);
    }

    /**
     * Bridges the asynchronous Firebase task into an Observable: success emits the token and
     * completes, and failure sends the exception to onError. LATEST backpressure keeps only the
     * newest value if the subscriber lags.
     */
    private Observable<String> getTokenFromFCM(){
        return Observable.create(emitter->
            {
                Task<String> tokenTask = FirebaseMessaging.getInstance().getToken();
                tokenTask.addOnFailureListener(exec, (e)-> {
                        emitter.onError(e);
                        emitter.onCompleted();
                            });
                tokenTask.addOnSuccessListener(exec,s -> {
                    emitter.onNext(s);
                    emitter.onCompleted();
                            });

        }, Emitter.BackpressureMode.LATEST);
    }

    /**
     * Fetches the HMS token synchronously inside the subscription, using the app id read from the
     * AGConnect configuration, and turns any exception into onError. Because registerAsync
     * subscribes on Schedulers.io, this blocking call runs off the main thread.
     */
    private Observable<String> getTokenFromHMS(){
        return Observable.create(subscriber -> {
            try {
                HmsInstanceId instanceId = HmsInstanceId.getInstance(context);
                String appId = AGConnectServicesConfig.fromContext(context).getString("client/app_id");
                String token = instanceId.getToken(appId, "HCM");
                subscriber.onNext(token);
            } catch (Exception e) {
                subscriber.onError(e);
            }
            subscriber.onCompleted();
        });

    }

    private Observable<String> returnTokenFromServices() {

        // Any result other than SUCCESS, such as services being missing or needing an update,
        // selects HMS.
        if (GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(context) == ConnectionResult.SUCCESS) {
            return getTokenFromFCM();
        } else {
            return getTokenFromHMS();
        }
    }


    /**
     * Returns immediately; the work runs on an io thread. If the token is empty, the filter drops
     * it and the chain completes without calling either listener method.
     */
    public void registerAsync(RegistrationListener listener) {
        returnTokenFromServices()
                .filter((token) -> !token.isEmpty())
                .flatMap(regId -> {

                    // Collects the name of each account of the configured type so that one server
                    // registration covers all of them; with no accounts, the list is empty.
                    List<String> authAccounts = new LinkedList<>();
                    Account[] accounts = AccountManager.get(context).getAccountsByType(AppConf.get(context).getAccountType());
                    for (final Account account : accounts) {
                        authAccounts.add(account.name);
                    }
                    GCMRegister gcmRegister = AndroidUtils.getGCMRegister(regId, context, authAccounts);
                    // Maps the server response back to the token, so the subscriber receives the
                    // token and not the response body.
                    return pushApiService.register(gcmRegister).map((r) -> regId);
                })
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(regId -> {
                    // Runs only after the server call has succeeded, so the stored id and the
                    // registered flag reflect a completed registration.
                    prefs.storeRegId(regId);
                    userPrefs.setIsGcmRegistered(true);
                    listener.onRegistration(regId);
                }, throwable -> listener.onError(throwable));
    }
}
