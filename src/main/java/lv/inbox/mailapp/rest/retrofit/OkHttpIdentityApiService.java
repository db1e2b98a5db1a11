/*
 * Implements IdentityApiService by hand with OkHttp rather than a Retrofit proxy, building the
 * identity URL from the login endpoint and a token fetched for the bound account. read returns an
 * Observable whose work runs again on each subscription, on the subscribing thread, because both
 * the token lookup and the HTTP call block. A successful JSON response is parsed with Gson into
 * one Identity, and any failure along the way goes to onError.
 */
package lv.inbox.mailapp.rest.retrofit;

import android.accounts.Account;
import android.content.Context;

import com.google.gson.Gson;

import java.io.IOException;
import java.util.HashMap;

import lv.inbox.auth.AuthenticationHelper;
import lv.inbox.mailapp.rest.model.Identity;
import lv.inbox.mailapp.util.AppConf;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import rx.Observable;
import rx.Subscriber;

import timber.log.Timber;

/**
 * Identity API service bound to an {@code Account}.
 */
public class OkHttpIdentityApiService implements IdentityApiService {
    private static final String TAG = "OkHttpIdentityApiService";

    private final Account account;
    private final AuthenticationHelper authenticationHelper;

    private final AppConf appConf;
    private final Gson gson;
    private final OkHttpClient client;

    public OkHttpIdentityApiService(Account account, Context context, AppConf appConf, Gson gson, AuthenticationHelper authenticationHelper) {
        this.appConf = appConf;
        this.gson = gson;
        this.authenticationHelper = authenticationHelper;
        this.account = account;
        // The extra header map is empty, so the interceptor receives only the user agent from
        // AppConf besides it.
        HashMap<String, String> headers = new HashMap<>();
        this.client =
                ServiceBuilder.builder(context, new ServiceBuilder.BaseHeaderInterceptor(appConf.getUA(), headers)).build();
    }

    @Override
    public Observable<Identity> read() {
        return Observable.create(o -> {
            try {
                // Blocks until the helper returns a token for the account; an exception here skips
                // the request and reaches onError.
                String token = authenticationHelper.getAccessTokenBlocking(account);
                String url = appConf.getLoginEndPoint() +
                        "/api/1/user/identity/identity" +
                        "?access_token=" + token;

                Request request = new Request.Builder().url(url).get()
                        .addHeader("content-type", "application/json").build();
                // The body is read and parsed only for a successful HTTP status. Any failure before
                // onNext reaches the subscriber through onError.
                Response response = client.newCall(request).execute();
                if (!response.isSuccessful()) {
                    response.close();
                    throw new IOException("Identity service returned HTTP " + response.code());
                }
                // OkHttp's string() reads the whole body and closes it, which also releases the
                // response.
                String responseJson = response.body().string();
                // The full identity JSON is written to the debug log.
                Timber.tag(TAG).d("Got response from identity service: %s", responseJson);
                o.onNext(gson.fromJson(responseJson, Identity.class));
            } catch (Throwable t) {
                Timber.tag(TAG).e(t, "Error while querying identity service");
                o.onError(t);
            }
            o.onCompleted();
        });
    }
}
