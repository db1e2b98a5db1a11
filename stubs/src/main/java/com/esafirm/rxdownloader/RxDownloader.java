// Stand-in for the esafirm RxDownloader: not the real library. download() fetches the request's
// URI with its headers itself (OkHttp, on the io scheduler) instead of handing it to the device's
// DownloadManager, saves the body at the request's destination and emits the saved file's URI
// string on the main thread. DownloadManager.Request has no getters, so its fields are read by
// reflection.
package com.esafirm.rxdownloader;

import android.app.DownloadManager;
import android.content.Context;
import android.net.Uri;
import android.os.Environment;
import android.util.Pair;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.util.List;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;
import rx.Observable;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

public class RxDownloader {

    private static RxDownloader instance;

    private final Context context;
    private final OkHttpClient client = new OkHttpClient();

    private RxDownloader(Context context) {
        this.context = context;
    }

    public static synchronized RxDownloader getInstance(Context context) {
        if (instance == null) {
            instance = new RxDownloader(context.getApplicationContext());
        }
        return instance;
    }

    /**
     * Only the URI, destination and headers are read from the request. Its title, description,
     * notification and network settings are ignored, so no download notification appears, unlike
     * with DownloadManager, which shows one by default.
     */
    public Observable<String> download(DownloadManager.Request request) {
        Uri uri = field(request, "mUri");
        Uri destination = field(request, "mDestinationUri");
        List<Pair<String, String>> headers = field(request, "mRequestHeaders");
        return Observable.fromCallable(() -> fetch(uri, destination, headers))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread());
    }

    private String fetch(Uri uri, Uri destination, List<Pair<String, String>> headers) throws IOException {
        File file = destination != null
                ? new File(destination.getPath())
                : new File(context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), uri.getLastPathSegment());
        File dir = file.getParentFile();
        if (dir != null && !dir.isDirectory() && !dir.mkdirs()) {
            throw new IOException("Cannot create " + dir);
        }
        Request.Builder builder = new Request.Builder().url(uri.toString());
        if (headers != null) {
            for (Pair<String, String> header : headers) {
                builder.addHeader(header.first, header.second);
            }
        }
        try (Response response = client.newCall(builder.build()).execute()) {
            ResponseBody body = response.body();
            if (!response.isSuccessful() || body == null) {
                throw new IOException("Download of " + uri + " failed: HTTP " + response.code());
            }
            try (InputStream in = body.byteStream(); OutputStream out = new FileOutputStream(file)) {
                byte[] buffer = new byte[8192];
                int n;
                while ((n = in.read(buffer)) > 0) {
                    out.write(buffer, 0, n);
                }
            }
        }
        return Uri.fromFile(file).toString();
    }

    @SuppressWarnings("unchecked")
    private static <T> T field(DownloadManager.Request request, String name) {
        try {
            Field f = DownloadManager.Request.class.getDeclaredField(name);
            f.setAccessible(true);
            return (T) f.get(request);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("DownloadManager.Request has no " + name, e);
        }
    }
}
