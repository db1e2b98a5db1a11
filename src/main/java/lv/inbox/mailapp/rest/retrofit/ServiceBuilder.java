/*
 * Builds Retrofit service instances on an OkHttp client taken from MailAppModule's builder. That
 * client sets a fixed user-agent and extra headers, and when an account is given it also sets a
 * bearer token from AuthenticationHelper. Create the builder with a base URL and an optional
 * account, adjust it with the fluent setters, then call build once for each service interface;
 * each call makes a new client and Retrofit. AuthenticatedInterceptor is also used on its own by
 * the other REST clients. BaseHeaderInterceptor adds the user-agent and headers without any token.
 */
package lv.inbox.mailapp.rest.retrofit;

import android.accounts.Account;
import android.content.Context;

import androidx.annotation.NonNull;

import com.github.dmstocking.optional.java.util.Optional;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import lv.inbox.auth.AuthenticationHelper;
import lv.inbox.mailapp.MailAppModule;
import lv.inbox.mailapp.util.AndroidUtils;
import lv.inbox.mailapp.util.AppConf;
import lv.inbox.mailapp.util.StringUtils;

import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.logging.HttpLoggingInterceptor;

import retrofit2.CallAdapter;
import retrofit2.Converter;
import retrofit2.Retrofit;
import retrofit2.adapter.rxjava.RxJavaCallAdapterFactory;
import retrofit2.converter.gson.GsonConverterFactory;

import timber.log.Timber;

public class ServiceBuilder {

    private static final String TAG = "lv.inbox.mailapp.rest.retrofit.ServiceBuilder";
    private final Optional<Account> accountOption;
    private final Context context;
    private String baseUrl;
    private String userAgent;
    private CallAdapter.Factory callAdapterFactory;
    private final AuthenticationHelper authenticationHelper;
    private Converter.Factory converterFactory;
    private Map<String, String> addHeaders;
    /**
     * Defaults to true; disableCache affects only clients built after it is called.
     */
    private boolean cacheEnabled = true;
    public ServiceBuilder disableCache() {
        cacheEnabled = false;
        return this;
    }

    public ServiceBuilder(@NonNull String baseUrl,
                          @NonNull AuthenticationHelper authenticationHelper,
                          @NonNull Context context,
                          Optional<Account> accountOption,
                          Converter.Factory converterFactory
    ) {
        // The map must exist before the constructor's own addHeader calls below.
        addHeaders = new HashMap<>();
        callAdapterFactory = RxJavaCallAdapterFactory.create();
        this.baseUrl = baseUrl;
        this.authenticationHelper = authenticationHelper;
        this.context = context;
        this.accountOption = accountOption;
        this.converterFactory = converterFactory;
        // This is the default user-agent from AppConf; setUserAgent can replace it before build.
        setUserAgent(AppConf.get(context).getUA());
        addHeader("X-Client-Id", AndroidUtils.getId(context));
        // X-User-Id is sent only when an account is present.
        accountOption.ifPresent(a -> {
            addHeader("X-User-Id", a.name);
        });
    }

    public ServiceBuilder(@NonNull String baseUrl,
                          @NonNull AuthenticationHelper authenticationHelper,
                          @NonNull Context context,
                          Optional<Account> accountOption) {
        // When no converter is given, responses are parsed with Gson.
        this(baseUrl, authenticationHelper, context, accountOption, GsonConverterFactory.create());
    }

    public ServiceBuilder setCallAdapterFactory(CallAdapter.Factory callAdapterFactory) {
        this.callAdapterFactory = callAdapterFactory;
        return this;
    }

    public ServiceBuilder setConverterFactory(Converter.Factory converterFactory) {
        this.converterFactory = converterFactory;
        return this;
    }

    public ServiceBuilder setUserAgent(String ua) {
        this.userAgent = ua;
        return this;
    }

    /**
     * The interceptor keeps this same map object, not a copy, so a header added after build still
     * shows up on requests from services already built.
     */
    public ServiceBuilder addHeader(String key, String value) {
        this.addHeaders.put(key, value);
        return this;
    }

    public <T> T build(Class<T> clazz) {

        // Only null is checked here; whether the URL is well-formed is left to Retrofit.
        if (baseUrl == null) {
            throw new IllegalArgumentException("baseUrl could not be null");
        }

        OkHttpClient.Builder client = builder(
                context,
                new AuthenticatedInterceptor(userAgent, authenticationHelper, addHeaders, accountOption),
                cacheEnabled
        );

        Retrofit retrofit = new Retrofit.Builder()
                .client(client.build())
                .baseUrl(baseUrl)
                .addCallAdapterFactory(callAdapterFactory)
                .addConverterFactory(converterFactory)
                .build();

        return retrofit.create(clazz);
    }

    /**
     * Equivalent to passing cacheEnabled = true.
     */
    public static OkHttpClient.Builder builder(Context context, Interceptor interceptor) {
        return builder(context, interceptor, true);
    }

    public static OkHttpClient.Builder builder(Context context, Interceptor interceptor, Boolean cacheEnabled) {

        HttpLoggingInterceptor logging = new HttpLoggingInterceptor(msg -> {
            Timber.tag("ServiceBuilder").d(msg);
        });

        logging.setLevel(HttpLoggingInterceptor.Level.NONE);

        // The given interceptor is added before logging, so the logger sees the headers it added.
        final OkHttpClient.Builder newHttpClient = MailAppModule.okHttpClientBuilder()
                .addInterceptor(interceptor)
                .addInterceptor(logging);

        // Boolean.FALSE.equals treats null as enabled, so builder(context, interceptor, null)
        // keeps the cache.
        if (Boolean.FALSE.equals(cacheEnabled)) {
            // cache(null) removes whatever cache the shared builder set up.
            newHttpClient.cache(null);
        }

        return newHttpClient;

    }

    public interface Factory {
        ServiceBuilder create(String baseUrl, Optional<Account> accountOption);
    }

    /**
     * Adds the user-agent, the given headers and, for a present account, an Authorization bearer
     * header, and drops the token when the server answers 401.
     */
    public static class AuthenticatedInterceptor implements Interceptor {

        private final String userAgent;
        private final Map<String, String> headers;
        private final AuthenticationHelper authenticationHelper;
        private final Optional<Account> account;
        private final Timber.Tree log = Timber.tag("lv.inbox.mailapp.rest.retrofit.AuthenticatedInterceptor");

        public AuthenticatedInterceptor(@NonNull String userAgent, @NonNull AuthenticationHelper authenticationHelper, @NonNull Map<String, String> headers, Optional<Account> account) {
            this.userAgent = userAgent;
            this.headers = headers;
            this.authenticationHelper = authenticationHelper;
            this.account = account;
        }

        @Override
        public Response intercept(Chain chain) throws IOException {
            // Removing before adding replaces any User-Agent already on the request, so exactly
            // one is sent.
            Request.Builder request = chain.request().newBuilder();
            request.removeHeader("User-Agent");
            request.addHeader("User-Agent", userAgent);

            log.d("Intercepted account: " + account);

            // Crash reports get a SHA-1 of the account name, or an empty string when there is no
            // account.
            FirebaseCrashlytics.getInstance().setCustomKey("account", account.map(a -> StringUtils.sha1Encode(a.name)).orElse(""));


            // getAccessTokenBlocking runs on the OkHttp call thread. An absent account or a null
            // token leaves the request without an Authorization header.
            Optional<String> accessToken = account.flatMap(
                    account -> Optional.ofNullable(authenticationHelper.getAccessTokenBlocking(account))
            );

            accessToken.ifPresent(c -> request.addHeader("Authorization", "Bearer " + c));

            // addHeader appends, so a header of the same name already on the request is kept
            // alongside the new value.
            for(Map.Entry<String, String> header : headers.entrySet()) {
                request.addHeader(header.getKey(), header.getValue());
            }

            Request req = request.build();
            log.d(req.toString() + ", with token: " + accessToken.isPresent());
            Response response = chain.proceed(req);
            log.d("Response: " + response.toString());

            // On 401 the token just used is invalidated so that a later request obtains a fresh
            // one; this response is returned as is, without a retry.
            if (response.code() == 401) {
                accessToken.ifPresent(authenticationHelper::invalidateAccessToken);
            }

            return response;
        }
    }

    /**
     * Same user-agent replacement and extra headers as AuthenticatedInterceptor, with no token and
     * no 401 handling.
     */
    public static class BaseHeaderInterceptor implements Interceptor {

        private final String userAgent;
        private final Map<String, String> headers;

        public BaseHeaderInterceptor(@NonNull String userAgent, @NonNull Map<String, String> headers) {
            this.userAgent = userAgent;
            this.headers = headers;
        }

        @Override
        public Response intercept(Chain chain) throws IOException {

            Request.Builder request = chain.request().newBuilder();
            request.removeHeader("User-Agent");
            request.addHeader("User-Agent", userAgent);

            for(Map.Entry<String, String> header : headers.entrySet()) {
                request.addHeader(header.getKey(), header.getValue());
            }

            return chain.proceed(request.build());
        }
    }
}
