/*
 * Corrects the rotation of a decoded photo by reading the orientation tag from its image file and
 * turning the bitmap to match.
 */
package lv.inbox.mailapp.util;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.media.ExifInterface;

import java.io.IOException;

import timber.log.Timber;

public class ImageTool {
    private static final String TAG = "ImageTool";

    /**
     * Turns the bitmap upright by the EXIF orientation of the file it was decoded from; without
     * one, or when the file can't be read, the bitmap is returned as it is.
     */
    public static Bitmap rotateImage(String path, Bitmap bitmap) {
        int degrees;
        try {
            int orientation = new ExifInterface(path).getAttributeInt(
                    ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
            switch (orientation) {
                case ExifInterface.ORIENTATION_ROTATE_90:
                    degrees = 90;
                    break;
                case ExifInterface.ORIENTATION_ROTATE_180:
                    degrees = 180;
                    break;
                case ExifInterface.ORIENTATION_ROTATE_270:
                    degrees = 270;
                    break;
                default:
                    // Any other value, ORIENTATION_NORMAL included, needs no turn, so the same
                    // bitmap object is returned.
                    return bitmap;
            }
        } catch (IOException e) {
            Timber.tag(TAG).w(e, "No EXIF orientation for %s", path);
            return bitmap;
        }
        Matrix matrix = new Matrix();
        matrix.postRotate(degrees);
        // Builds a new bitmap with filtering on; at 90 and 270 degrees the matrix swaps the sides,
        // so a 400x300 bitmap comes back as 300x400.
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
    }
}
