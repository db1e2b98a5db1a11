// Stand-in for the esafirm image picker: not the real library. start() opens ImagePickerActivity,
// which lets the system picker (ACTION_GET_CONTENT) choose an image and hands back its file path;
// the caller reads it in onActivityResult with shouldHandle/getFirstImageOrNull.
package com.esafirm.imagepicker.features;

import android.app.Activity;
import android.content.Intent;

import com.esafirm.imagepicker.model.Image;

public class ImagePicker {

    public static final int RC_IMAGE_PICKER = 553;
    static final String EXTRA_MULTIPLE = "imagepicker.multiple";
    static final String EXTRA_PATHS = "imagepicker.paths";

    private final Activity activity;
    private boolean multiple = true;

    private ImagePicker(Activity activity) {
        this.activity = activity;
    }

    public static ImagePicker create(Activity activity) {
        return new ImagePicker(activity);
    }

    // The system picker returns at once, which is what ALL asks for.
    public ImagePicker returnMode(ReturnMode mode) {
        return this;
    }

    // The system picker has its own folder browsing and camera sources; these choices don't apply.
    public ImagePicker folderMode(boolean folderMode) {
        return this;
    }

    public ImagePicker showCamera(boolean showCamera) {
        return this;
    }

    public ImagePicker single() {
        multiple = false;
        return this;
    }

    public void start() {
        Intent intent = new Intent(activity, ImagePickerActivity.class);
        intent.putExtra(EXTRA_MULTIPLE, multiple);
        activity.startActivityForResult(intent, RC_IMAGE_PICKER);
    }

    public static boolean shouldHandle(int requestCode, int resultCode, Intent data) {
        return requestCode == RC_IMAGE_PICKER && resultCode == Activity.RESULT_OK && data != null;
    }

    public static Image getFirstImageOrNull(Intent data) {
        if (data == null) {
            return null;
        }
        String[] paths = data.getStringArrayExtra(EXTRA_PATHS);
        if (paths == null || paths.length == 0) {
            return null;
        }
        return new Image(paths[0]);
    }
}
