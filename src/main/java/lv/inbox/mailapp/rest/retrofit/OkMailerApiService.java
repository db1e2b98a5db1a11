/*
 * Sends outgoing messages and saves drafts to the mail API through a private OkHttp client. That
 * client adds the user-agent, an X-Client-Id header and the account's bearer token via
 * ServiceBuilder.AuthenticatedInterceptor. Each method returns a cold Observable: the request is
 * built from AppConf's endpoint only when someone subscribes, runs synchronously on the
 * subscribing thread, and its Response goes to onNext. Network or I/O failures reach the
 * subscriber through onError.
 */
package lv.inbox.mailapp.rest.retrofit;

import android.accounts.Account;
import android.content.Context;

import com.github.dmstocking.optional.java.util.Optional;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import lv.inbox.auth.AuthenticationHelper;
import lv.inbox.mailapp.util.AndroidUtils;
import lv.inbox.mailapp.util.AppConf;
import lv.inbox.mailapp.util.StringUtils;

import okhttp3.OkHttpClient;
import okhttp3.Protocol;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.logging.HttpLoggingInterceptor;

import rx.Observable;

import timber.log.Timber;

public class OkMailerApiService implements MailerApiService {

    private static final String TAG = "OkMailerApiService";

    private final OkHttpClient client;
    private final AppConf appConf;
    private final Account account;

    public OkMailerApiService(Account account,
                              Context context,
                              AppConf appConf,
                              OkHttpClient client,
                              AuthenticationHelper authenticationHelper) {

        // The interceptor keeps this map and adds each entry as a header on every request sent by
        // this client.
        Map<String, String> addHeaders = new HashMap<>();
        addHeaders.put("X-Client-Id", AndroidUtils.getId(context));

        HttpLoggingInterceptor logging = new HttpLoggingInterceptor(msg -> {
            Timber.tag(TAG).d(msg);
        });

        // With level NONE the logging interceptor forwards traffic without writing anything to
        // Timber; raise the level to see request and response lines.
        logging.setLevel(HttpLoggingInterceptor.Level.NONE);

        // newBuilder derives a new client from the injected one and leaves the injected client
        // untouched. Logging is added first, so it sees requests before the authentication headers
        // are attached. Restricting protocols to HTTP/1.1 rules out HTTP/2 on these calls.
        this.client = client.newBuilder()
                .addInterceptor(logging)
                .addInterceptor(new ServiceBuilder.AuthenticatedInterceptor(
                        AppConf.get(context).getUA(), authenticationHelper, addHeaders, Optional.of(account)
                ))
                .protocols(Collections.singletonList(Protocol.HTTP_1_1))
                .build();
        this.appConf = appConf;
        this.account = account;
    }

    @Override
    public Observable<okhttp3.Response> send(RequestBody body) {
        return Observable
                .create(subscriber -> {
                    // The endpoint is read inside the subscribe function, so it reflects AppConf
                    // at subscription time, not when send was called.
                    String endpoint = appConf.getMapiEndpoint() + "/message/send";
                    okhttp3.Request request = new okhttp3.Request.Builder()
                            .url(endpoint)
                            .post(body)
                            .build();
                    Timber.tag(TAG).d("Request: %s", request.toString());

                    try {
                        // execute blocks until the server answers, so subscribe on a background
                        // thread, because Android forbids network calls on the main thread.
                        Response response = client.newCall(request).execute();
                        // Any status code is emitted; MessageDeliveryProcessor maps the codes.
                        subscriber.onNext(response);
                    } catch (Throwable e) {
                        Timber.tag(TAG).e(
                                "Got error on post: " + e.getMessage() + ", " + e.getClass().getSimpleName()
                        );
                        subscriber.onError(e);
                    }
                    subscriber.onCompleted();
                });
    }

    @Override
    public Observable<okhttp3.Response> saveDraft(RequestBody body, String folder) {
        return Observable.create(subscriber -> {
            // The account name goes into the path as is, while the folder passes through
            // StringUtils.urlencode first so that it stays a single path segment.
            String endpoint = appConf.getMapiEndpoint() + "/mailbox/" + account.name + "/folders/" + StringUtils.urlencode(folder) + "/messages";

            okhttp3.Request request = new okhttp3.Request.Builder()
                    .url(endpoint).post(body).build();

            Timber.tag(TAG).d("Request: %s", request.toString());

            try {
                Response response = client.newCall(request).execute();
                // string() reads the whole body into the log line, and that consumes it, so
                // subscribers get a Response whose body has already been read.
                Timber.tag(TAG).d("Got Response: %s", response.body().string());
                subscriber.onNext(response);
            } catch (Throwable e) {
                subscriber.onError(e);
            }
            subscriber.onCompleted();
        });
    }
}
