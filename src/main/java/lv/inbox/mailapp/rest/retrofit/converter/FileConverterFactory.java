/*
 * Writes a Retrofit response body to one file, fixed when the factory is built, and returns that
 * File. The factory passes its file to each converter it makes, whatever the requested type. So
 * every call through a Retrofit instance using it writes to the same path, and a later download
 * replaces an earlier one.
 */
package lv.inbox.mailapp.rest.retrofit.converter;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.annotation.Annotation;
import java.lang.reflect.Type;

import okhttp3.ResponseBody;

import retrofit2.Converter;
import retrofit2.Retrofit;

public class FileConverterFactory extends Converter.Factory {

    /**
     * Destination shared by all converters that this factory creates.
     */
    private final File file;

    public FileConverterFactory(File file) {
        this.file = file;
    }


    public static Converter.Factory create(File file) {
        return new FileConverterFactory(file);
    }


    @Override
    @SuppressWarnings("NullableProblems")
    public Converter<ResponseBody, ?> responseBodyConverter(Type type,
                                                            Annotation[] annotations, Retrofit retrofit) {

        return new ToIOConverter(file);
    }

    public static class ToIOConverter implements Converter<ResponseBody, File> {

        private static final String TAG = FileConverterFactory.ToIOConverter.class.getName();

        private final File file;

        public ToIOConverter(File file) {
            this.file = file;
        }

        @Override
        public File convert(final ResponseBody responseBody) throws IOException {


            OutputStream baos = null;
            try {
                InputStream inputStream = responseBody.byteStream();

                // Opening a FileOutputStream this way truncates an existing file, so the old
                // content is gone once conversion starts, even if reading fails later.
                baos = new FileOutputStream(file);
                // Read the data from the InputStream
                byte[] buffer = new byte[4096];
                int bytesRead;
                // Copies in 4096-byte chunks until read() returns -1.
                while ((bytesRead = inputStream.read(buffer)) > 0) {

                    baos.write(buffer, 0, bytesRead);
                }

            } catch (Throwable e) {

                // Read and write failures are rethrown unchecked, and the finally block still
                // closes the file.
                throw new RuntimeException(e);
            } finally {
                if (baos != null) {
                    baos.close();
                }

            }

            // Returns the same File object that was passed in, not a new one.
            return this.file;
        }
    }
}
