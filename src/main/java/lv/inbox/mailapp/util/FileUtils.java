/*
 * Copies an input stream into a file in 4 KB chunks and closes both streams whatever happens.
 */
package lv.inbox.mailapp.util;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class FileUtils {
    public static void toFile(InputStream streamIn, File file) throws IOException {
        try {
            OutputStream outputStream = new FileOutputStream(file);

            try {
                byte[] buffer = new byte[4096];
                int bytesRead = 0;

                while ((bytesRead = streamIn.read(buffer)) != -1) {
                    outputStream.write(buffer, 0, bytesRead);
                }

                outputStream.flush();
            } finally {
                // A failure while closing the output is printed, not thrown, so it cannot hide an
                // earlier copy error. The input stream is closed in the outer finally, even if
                // opening the file fails.
                try {
                    outputStream.close();
                }
                catch(Exception e) {
                    e.printStackTrace();
                }
            }
        } finally {
            streamIn.close();
        }
    }
}
