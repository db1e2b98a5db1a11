/*
 * Configures the Gemius audience SDK and sends one full page-view event per call to track. init
 * sets the app info, the script identifier from resources and a hit collector host built from a
 * resource prefix. track then turns logging off, overwrites the app info with another resource
 * string and tags the event with the activity's gemiusId as the screen parameter.
 */
package lv.inbox.mailapp.util;

import android.content.Context;

import com.gemius.sdk.Config;
import com.gemius.sdk.audience.AudienceConfig;
import com.gemius.sdk.audience.AudienceEvent;
import com.gemius.sdk.audience.BaseEvent;

import lv.inbox.mailapp.R;
import lv.inbox.mailapp.activity.AppStateFragmentActivity;

public class GemiusTracker {

    public static void init(Context context) {
        Config.setAppInfo("eu.inbox.mailapp", "6.8.2");
        AudienceConfig.getSingleton().setScriptIdentifier(context.getString(R.string.gemiusCode));
        String prefix = context.getString(R.string.gemiusPrefix);
        AudienceConfig.getSingleton().setHitCollectorHost("https://" + prefix + ".hit.gemius.pl");
    }

    public static void track(AppStateFragmentActivity activity) {
        Config.setLoggingEnabled(false);
        Config.setAppInfo(activity.getString(R.string.gemiusId), "6.8.2");
        AudienceEvent event = new AudienceEvent(activity);
        event.setEventType(BaseEvent.EventType.FULL_PAGEVIEW);
        event.addExtraParameter("screen", activity.gemiusId());
        event.sendEvent();
    }

}
