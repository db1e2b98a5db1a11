/*
 * Logger that sends every message, whatever its level, to the Crashlytics log buffer as bare text,
 * dropping the tag and any Throwable. Keys become Crashlytics custom keys. The buffered lines only
 * leave the device with a report, which flush forces by recording a placeholder non-fatal
 * exception.
 */
package lv.inbox.mailapp.util.log;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

public class CrashlyticsLogger implements Logger {

    private final FirebaseCrashlytics crashlytics;

    public CrashlyticsLogger() {
        crashlytics = FirebaseCrashlytics.getInstance();
    }

    @Override
    public void w(String tag, String message) {
        crashlytics.log(message);
    }

    @Override
    public void e(String tag, String message) {
        crashlytics.log(message);
    }

    @Override
    public void setKey(String key, String value) {
        crashlytics.setCustomKey(key, value);
    }

    @Override
    public void w(String tag, String message, Throwable e) {
        crashlytics.log(message);
    }

    @Override
    public void e(String tag, String message, Throwable e) {
        crashlytics.log(message);
    }

    @Override
    public void i(String tag, String message) {
        crashlytics.log(message);
    }

    @Override
    public void d(String tag, String message) {
        crashlytics.log(message);
    }

    @Override
    public void flush() {
        crashlytics.recordException(new Exception("DEBUG MESSAGES"));
    }
}
