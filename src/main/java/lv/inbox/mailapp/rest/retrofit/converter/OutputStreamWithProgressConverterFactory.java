/*
 * Streams a Retrofit response body into a caller-supplied OutputStream and reports progress as an
 * rx Observable of chunk sizes. The factory answers only for return types whose raw type is
 * Observable, so Retrofit falls through to other factories for the rest. Nothing is read until the
 * Observable is subscribed. The copy then runs on the subscribing thread unless a scheduler moves
 * it.
 */
package lv.inbox.mailapp.rest.retrofit.converter;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.annotation.Annotation;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;

import okhttp3.ResponseBody;

import retrofit2.Converter;
import retrofit2.Retrofit;

import rx.Observable;

public class OutputStreamWithProgressConverterFactory extends Converter.Factory {

    private final OutputStream out;

    public OutputStreamWithProgressConverterFactory(OutputStream out) {
        this.out = out;
    }

    public static Converter.Factory create(OutputStream out) {
        return new OutputStreamWithProgressConverterFactory(out);
    }

    @Override
    public Converter<ResponseBody, ?> responseBodyConverter(Type type, Annotation[] annotations, Retrofit retrofit) {
        if (type instanceof ParameterizedType
                && ((ParameterizedType) type).getRawType() == Observable.class) {
            return new ConverterImpl(out);
        }
        // Returning null tells Retrofit that this factory cannot convert the type, so the next
        // registered factory is asked.
        return null;
    }

    public static class ConverterImpl implements Converter<ResponseBody, Observable<Integer>> {

        /**
         * The stream is written to but never flushed or closed here, so whoever passed it in has
         * to close it.
         */
        private final OutputStream out;

        public ConverterImpl(OutputStream out) {
            this.out = out;
        }

        @Override
        public Observable<Integer> convert(final ResponseBody body) throws IOException {
            return Observable.create(subscriber -> {
                try {
                    InputStream inputStream = body.byteStream();
                    // Read the data from the InputStream
                    byte[] buffer = new byte[4096];
                    int bytesRead;
                    while ((bytesRead = inputStream.read(buffer)) > 0) {

                        out.write(buffer, 0, bytesRead);
                        // Emits the size of each chunk, not a running total. If each read fills
                        // the buffer, a 10000-byte body gives 4096, 4096 and 1808, and a
                        // subscriber adds them up to track progress.
                        subscriber.onNext(bytesRead);
                    }

                    subscriber.onCompleted();
                } catch (Throwable e) {
                    // Errors end the sequence through onError instead of being thrown, and bytes
                    // already written stay in the output stream.
                    subscriber.onError(e);
                }
            });
        }
    }
}
