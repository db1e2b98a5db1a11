/*
 * Downloads a URL into a local file and reports progress as running byte counts. It uses an OkHttp
 * client derived from the injected one, with a 60-second read timeout and the authenticating
 * interceptor. download first removes any access_token query parameter, so credentials travel only
 * in the Authorization header the interceptor adds. On subscription it skips an existing file
 * unless overwrite is set, fetches from the network, streams the body into the file and emits the
 * count after each chunk.
 */
package lv.inbox.mailapp.rest.retrofit;

import android.accounts.Account;
import android.content.Context;
import android.util.Log;

import com.github.dmstocking.optional.java.util.Optional;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import lv.inbox.auth.AuthenticationHelper;
import lv.inbox.mailapp.util.AndroidUtils;
import lv.inbox.mailapp.util.AppConf;
import lv.inbox.mailapp.util.Arrays;

import okhttp3.CacheControl;
import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Response;

import rx.Observable;

public class OkUriDownloader implements UriDownloader {

    private static final String TAG = "lv.inbox.mailapp.rest.retrofit.UriDownloader";

    private final OkHttpClient client;
    private final AppConf appConf;
    private final AuthenticationHelper authenticationHelper;
    private final Account account;

    public OkUriDownloader(Account account,
                           Context context,
                           AppConf appConf,
                           OkHttpClient client,
                           AuthenticationHelper authenticationHelper) {

        this.appConf = appConf;
        this.authenticationHelper = authenticationHelper;
        this.account = account;

        Map<String, String> addHeaders = new HashMap<>();
        addHeaders.put("X-Client-Id", AndroidUtils.getId(context));

        this.client = client.newBuilder()
                .readTimeout(60, TimeUnit.SECONDS)
                .addInterceptor(new ServiceBuilder.AuthenticatedInterceptor(
                        AppConf.get(context).getUA(), authenticationHelper, addHeaders, Optional.of(account)
                ))
                .build();
    }


    @Override
    public Observable<Long> download(String uri, File file, boolean overwrite) {
        // Stripping runs when download is called, not at subscription. HttpUrl.parse returns null
        // for an unparsable URL, which makes this throw NullPointerException straight to the
        // caller.
        String strippedUri = stripAccessToken(uri);
        return Observable.create(subscriber -> {
            try {
                // An existing file with overwrite false completes at once, without any onNext, so
                // observers see no progress values.
                if (file.exists() && !overwrite) {
                    subscriber.onCompleted();
                    return;
                }

                okhttp3.Request request = new okhttp3.Request.Builder().url(strippedUri).get()
                        .cacheControl(CacheControl.FORCE_NETWORK)
                        .build();
                Response response = client.newCall(request).execute();

                // Only exactly 200 counts as success; any other code, 206 included, ends the
                // stream with onError before the file is touched.
                if (response.code() != 200) {
                    subscriber.onError(new Exception("Attachment download failed with code: " + response.code()));
                    return;
                }

                InputStream is = response.body().byteStream();
                BufferedInputStream bis = null;
                FileOutputStream fis = null;
                try {
                    bis = new BufferedInputStream(is);
                    fis = new FileOutputStream(file);
                    // 256 * 128 = 32768 bytes are requested per read.
                    byte[] buffer = new byte[256 * 128];
                    int readBytes;
                    // The counter starts at 1, so every emitted value is one more than the bytes
                    // written; a first read of 32768 bytes emits 32769.
                    long totalRead = 1;
                    while ((readBytes = bis.read(buffer)) != -1) {
                        fis.write(Arrays.copyOf(buffer, readBytes));
                        totalRead += readBytes;
                        subscriber.onNext(totalRead);
                    }
                    subscriber.onCompleted();
                } catch (Throwable e) {
                    Log.e(TAG, "Error while downloadgin", e);
                    // The partial file is removed so that a later call with overwrite false does
                    // not mistake a truncated download for a finished one.
                    file.delete();
                    subscriber.onError(e);
                } finally {
                    // Errors while closing are only logged; the subscriber has already been given
                    // its outcome.
                    try {
                        if (bis != null) {
                            bis.close();
                        }
                        if (fis != null) {
                            fis.close();
                        }
                    } catch (Throwable e) {
                        Log.e(TAG, "Got error while closing resources", e);
                    }
                }
            } catch (Throwable e) {
                // This catch covers failures before streaming, such as execute throwing. The
                // subscriber gets onError, and the failure is also rethrown, wrapped in a
                // RuntimeException, out of the subscribe function.
                Log.e(TAG, "Error while on file ops", e);
                subscriber.onError(e);
                throw new RuntimeException(e);
            }
        });
    }

    /**
     * Removes every access_token parameter and keeps the others, so "?id=5&access_token=abc"
     * becomes "?id=5".
     */
    static private String stripAccessToken(String s) {
        return HttpUrl.parse(s).newBuilder().removeAllQueryParameters("access_token").build().toString();
    }
}
