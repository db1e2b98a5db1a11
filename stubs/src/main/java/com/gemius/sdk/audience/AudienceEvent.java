// Stand-in for the Gemius SDK: not the real library; the audience service is not rebuilt here.
// sendEvent logs the event (when Config's logging is on) and sends nothing.
package com.gemius.sdk.audience;

import android.content.Context;
import android.util.Log;

import com.gemius.sdk.Config;

public class AudienceEvent extends BaseEvent {

    private static final String TAG = "Gemius-standin";

    public AudienceEvent(Context context) {
    }

    public void sendEvent() {
        if (Config.isLoggingEnabled()) {
            Log.d(TAG, "event (not sent): " + eventType + " " + extraParameters + " app "
                    + Config.appInfo() + " script " + AudienceConfig.getSingleton().describe());
        }
    }
}
