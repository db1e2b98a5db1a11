/*
 * Keeps a single loading flag in its own shared-preferences file and notifies one listener of
 * changes. setLoading calls the registered listener directly and then commits the value.
 * registerListener also hooks a preference change listener, so writes to the same file from
 * elsewhere reach the listener too. The preferences are opened lazily and then reused.
 */
package lv.inbox.mailapp.util;

import android.content.Context;
import android.content.SharedPreferences;

public class LoadingState {

    private static final String IS_LOADING_KEY = "is_loading";
    private static final String SHARED_PREFS = "LoadingState";
    private SharedPreferences prefs;
    private final Context context;

    /**
     * Kept in a field because SharedPreferences holds change listeners only through weak
     * references.
     */
    private SharedPreferences.OnSharedPreferenceChangeListener shredPrefsListener;
    private LoadingStateChangeListener listener;

    private static final String TAG = "lv.inbox.mailapp.util.LoadingState";

    public interface LoadingStateChangeListener {
        void onStateChange(boolean newState);
    }

    public LoadingState(Context context) {
        this.context = context;
    }

    public void registerListener(final LoadingStateChangeListener listener) {
        this.listener = listener;

        shredPrefsListener = new SharedPreferences.OnSharedPreferenceChangeListener() {
            @Override
            public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
                // Reads whichever key changed as a boolean, defaulting to false. The only key this
                // class writes is is_loading.
                boolean isLoading = sharedPreferences.getBoolean(key, false);
                listener.onStateChange(isLoading);
            }
        };
        getPrefs().registerOnSharedPreferenceChangeListener(shredPrefsListener);
    }
    public void unregisterListener() {

        if (shredPrefsListener != null)
            getPrefs().unregisterOnSharedPreferenceChangeListener(shredPrefsListener);
    }

    public void setLoading(boolean isLoading) {
        if (listener != null)
            listener.onStateChange(isLoading);

        // commit writes synchronously, so isLoading sees the new value as soon as this returns.
        getPrefs().edit().putBoolean(IS_LOADING_KEY, isLoading).commit();

    }


    public boolean isLoading() {
        return getPrefs().getBoolean(IS_LOADING_KEY, false);
    }

    private SharedPreferences getPrefs() {
        if (prefs == null) {
            if (!AndroidUtils.isPreHoneyComb()) {
                // Use multi process mode from Honeycomb on
                prefs = context.getSharedPreferences(SHARED_PREFS, Context.MODE_MULTI_PROCESS);
            } else {
                prefs = context.getSharedPreferences(SHARED_PREFS, 0);
            }
        }
        return prefs;
    }

}
