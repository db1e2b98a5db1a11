/*
 * Timber tree that forwards only ERROR and ASSERT priorities to Crashlytics, writing each as a
 * "priority/tag: message" log line, e.g. "6/Sync: timeout", and recording any attached Throwable
 * as a non-fatal report.
 */
package lv.inbox.mailapp.util.log;

import android.util.Log;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import timber.log.Timber;

public class CrashlyticsTree extends Timber.Tree {

    private final FirebaseCrashlytics crashlytics;

    public CrashlyticsTree() {
        crashlytics = FirebaseCrashlytics.getInstance();
    }

    @Override
    public void log(int priority, String tag, String message, Throwable t) {
        crashlytics.log(priority + "/" + tag + ": " + message);
        if (t != null) {
            crashlytics.recordException(t);
        }
    }

    @Override
    public boolean isLoggable(String tag, int priority) {
        return priority >= Log.ERROR;
    }
}
