/*
 * Streams an attachment into an OkHttp multipart request. The constructor keeps the stream, type
 * and size, and writeTo copies the stream into the request sink through Okio.
 */
package lv.inbox.mailapp.rest.retrofit;

import java.io.IOException;
import java.io.InputStream;

import okhttp3.MediaType;
import okhttp3.RequestBody;

import okio.BufferedSink;
import okio.Okio;
import okio.Source;

/**
 * A multipart file part read from a stream while the request is written, so an attachment is
 * never held in memory whole. The stream is closed after one write, so the body can't be resent.
 */
public class InputStreamRequestBodyPart extends RequestBody {

    private final InputStream in;
    private final MediaType mediaType;
    private final long size;

    /**
     * The name is only the part's file name, which MailerRequestBuilder sets on the part itself.
     */
    public InputStreamRequestBodyPart(InputStream in, String name, String mime, long size) {
        this.in = in;
        // A null mime gives a part without a Content-Type. An unparseable mime also gets null from
        // MediaType.parse, with the same effect.
        this.mediaType = mime == null ? null : MediaType.parse(mime);
        this.size = size;
    }

    @Override
    public MediaType contentType() {
        return mediaType;
    }

    /**
     * -1 (unknown) makes OkHttp send the part without a Content-Length.
     */
    @Override
    public long contentLength() {
        return size;
    }

    @Override
    public void writeTo(BufferedSink sink) throws IOException {
        // try-with-resources closes the Okio source, and with it the stream, even if the copy
        // fails.
        try (Source source = Okio.source(in)) {
            sink.writeAll(source);
        }
    }
}
