/*
 * Records the moment feedback was sent, as one millisecond timestamp under a single key in its own
 * app-private preferences file.
 */
package lv.inbox.mailapp.widget;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Keeps when the user last sent feedback, so that a feedback prompt is not shown again soon after.
 */
public class TimedFeedbackRequester {

    private static final String PREFS_NAME = "TimedFeedbackRequester";
    private static final String KEY_FEEDBACK_SENT_AT = "feedback_sent_at";

    private final SharedPreferences preferences;

    public TimedFeedbackRequester(Context context) {
        this.preferences = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    public void setFeedbackHasBeenSent() {
        // currentTimeMillis is wall-clock time, so a clock change moves it; apply updates memory
        // at once and writes to disk in the background.
        preferences.edit().putLong(KEY_FEEDBACK_SENT_AT, System.currentTimeMillis()).apply();
    }
}
