// Stand-in for Picasso's own OkHttp3Downloader (a later Picasso release has it, without
// Picasso.with): not the real class. It hands every call on to the served
// com.jakewharton.picasso.OkHttp3Downloader, which is final, so this class delegates to it.
package com.squareup.picasso;

import android.content.Context;
import android.net.Uri;

import java.io.IOException;

public class OkHttp3Downloader implements Downloader {

    private final com.jakewharton.picasso.OkHttp3Downloader delegate;

    public OkHttp3Downloader(Context context, long maxSize) {
        delegate = new com.jakewharton.picasso.OkHttp3Downloader(context, maxSize);
    }

    @Override
    public Response load(Uri uri, int networkPolicy) throws IOException {
        return delegate.load(uri, networkPolicy);
    }

    @Override
    public void shutdown() {
        delegate.shutdown();
    }
}
