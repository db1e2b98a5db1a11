/*
 * Turns a Retrofit response body into a byte array by copying its stream into memory in 4096-byte
 * chunks. The factory returns the same kind of converter for every requested type, so once
 * registered it claims every response type that reaches it. create() is the static way to build
 * the factory.
 */
package lv.inbox.mailapp.rest.retrofit.converter;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.annotation.Annotation;
import java.lang.reflect.Type;

import okhttp3.ResponseBody;

import retrofit2.Converter;
import retrofit2.Retrofit;

public class ByteArrayConverterFactory extends Converter.Factory {

    @Override
    @SuppressWarnings("NullableProblems")
    public Converter<ResponseBody, ?> responseBodyConverter(Type type,
                                                            Annotation[] annotations, Retrofit retrofit) {

        // Type and annotations are ignored, and a new converter is made on each lookup.
        return new ToIOConverter();
    }

    public static Converter.Factory create() {
        return new ByteArrayConverterFactory();
    }

    public static class ToIOConverter implements Converter<ResponseBody, byte[]> {

        private static final String TAG = ByteArrayConverterFactory.ToIOConverter.class.getName();

        @Override
        public byte[] convert(final ResponseBody body) throws IOException {

            ByteArrayOutputStream baos = null;
            try {
                InputStream inputStream = body.byteStream();
                baos = new ByteArrayOutputStream();
                // Read the data from the InputStream
                byte[] buffer = new byte[4096];
                int bytesRead;
                // read() returns -1 at end of stream, which ends the loop. The whole body is held
                // in memory, so a 10 MB download needs a 10 MB array.
                while ((bytesRead = inputStream.read(buffer)) > 0) {

                    baos.write(buffer, 0, bytesRead);
                }

            } catch (Throwable e) {

                // Any failure while reading, including an IOException, reaches the caller as an
                // unchecked RuntimeException that wraps it.
                throw new RuntimeException(e);
            } finally {
                if (baos != null) {
                    baos.close();
                }

            }

            // Closing a ByteArrayOutputStream has no effect, so its bytes can still be read here
            // after the finally block.
            return baos.toByteArray();
        }
    }
}
