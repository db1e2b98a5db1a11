/*
 * Wraps one ProgressDialog that is built on demand. getProgressDialog creates and configures it
 * once. show reuses it and does not show it again while it is visible. hide dismisses it only if
 * it exists and is showing.
 */
package lv.inbox.mailapp.widget;

import android.app.ProgressDialog;
import android.content.Context;

/**
 * A modal, non-cancelable progress dialog over the screen. The dialog is made on first use, not in
 * the constructor: some callers build this before they have a context (a fragment's property
 * initializer) and override show/hide so the dialog is never made.
 */
public class FullScreenLoadingProgress {

    private final Context context;
    private ProgressDialog progressDialog;

    public FullScreenLoadingProgress(Context context) {
        this.context = context;
    }

    public ProgressDialog getProgressDialog() {
        if (progressDialog == null) {
            progressDialog = new ProgressDialog(context);
            // Shows an indeterminate spinner, and neither back nor a touch outside closes it, so
            // only hide ends it.
            progressDialog.setIndeterminate(true);
            progressDialog.setCancelable(false);
            progressDialog.setCanceledOnTouchOutside(false);
        }
        return progressDialog;
    }

    public void show() {
        ProgressDialog dialog = getProgressDialog();
        // Repeated show calls leave an open dialog as it is.
        if (!dialog.isShowing()) {
            dialog.show();
        }
    }

    /**
     * Safe to call when show never ran: no dialog is made just to be hidden.
     */
    public void hide() {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }
}
