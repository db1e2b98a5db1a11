/*
 * Reads app settings from the appconf XML resource into a string map on first use and exposes
 * getters over it. Some getters combine those values with string resources or device data. Every
 * getter goes through getParsed, which parses once and caches the map in the instance. A failed
 * parse returns an empty map and leaves the cache empty, so the next call parses again. Numeric
 * and boolean getters fall back to defaults when a key is missing or malformed.
 */
package lv.inbox.mailapp.util;

import android.content.Context;
import android.content.res.XmlResourceParser;
import android.util.Log;

import java.util.HashMap;
import java.util.Map;

import lv.inbox.mailapp.R;

public class AppConf {

    private static String TAG = "lv.inbox.mailapp.util.AppConf";

    /**
     * Singleton created by get with the first context passed in. Contexts passed in later calls
     * are ignored.
     */
    private static AppConf instance;

    private Context context;

    private Map<String,String> conf;

    /**
     * 52,428,800 bytes (50 MiB). getMaxMessageSize uses it when the key is absent or is not a
     * valid long.
     */
    public static long DEFAULT_MAX_MESSAGE_SIZE = 50 * 1024 * 1024;

    @Deprecated
    public synchronized static AppConf get(Context ctx){
        if(instance == null){
            instance = new AppConf(ctx);
        }
        return instance;
    }
    
    public AppConf(Context ctx){
        this.context = ctx;
    }
    
    public String getMapiEndpoint(){
        return getParsed().get("mapiEndpoint");
    }

    public String getOauthTokenEndPoint() {
        return getParsed().get("oauthTokenEndPoint");
    }

    public String getFullAuthorizeEndpoint(String state) {
        // state and the client id are concatenated as they are, without URL encoding. getId
        // computes the hashed device id again each time this is called.
        return getOauthAuthorizeEndPoint()+"?client_id="+getOauthClientID()+"&response_type=code&state="+state+"&scope=mail&native_view=1&service=mapi_android&deviceID="+AndroidUtils.getId(context);
    }

    public String getOauthAuthorizeEndPoint() {
        return getParsed().get("oauthAuthorizeEndPoint");
    }
    public String getOauthClientID() {
        return getParsed().get("oauthClientID");
    }

    public String getFeedbackEmail(){
        return getParsed().get("feedbackEmail");
    }
    
    public String getFeedbackSubject(){
        return getParsed().get("feedbackSubject");
    }

    public String getAccountType(){
        return context.getString(R.string.accountType);
    }

    public String getContentAuthority() {
        return getParsed().get("contentAuthority");
    }

    /**
     * Reads the key spelled maxAttachementBytes, because keys must match the XML tag names
     * exactly.
     */
    public String maxAttachmentBytes(){
        return getParsed().get("maxAttachementBytes");
    }

    public String getGCMSenderId() {
        return getParsed().get("GCMSenderID");
    }

    public String getGELFHost() {
        return getParsed().get("GELFEndPoint");
    }

    public String getAppVersionCheckUri(){
        return getParsed().get("appVersionCheckUri");
    }

    /**
     * Each start tag's name becomes the current key, and text events are stored under it. An end
     * tag clears the key, so text outside a tag is never stored. For <b>x</b> this yields b=x, and
     * a repeated tag keeps its last text.
     */
    private Map<String,String> getParsed(){
        if(conf != null){
            return conf;
        }
        conf = new HashMap<String, String>();
        XmlResourceParser parser = context.getResources().getXml(R.xml.appconf);
        try {
            int evtType = parser.getEventType();
            String key = null;
            while(evtType != XmlResourceParser.END_DOCUMENT) {
                if (evtType == XmlResourceParser.START_TAG) {
                    key = parser.getName();
                }
                else if (evtType == XmlResourceParser.END_TAG) {
                    key = null;
                }
                else if (evtType == XmlResourceParser.TEXT && key != null) {
                    conf.put(key, parser.getText());
                }
                evtType = parser.next();
            }
        }
        catch(Exception e){
            Log.e(TAG,e.getMessage(),e);
            // Drops the partial map so the next call retries the parse. This call returns an empty
            // map, so getters see null values.
            conf = null;
            return new HashMap<String,String>();
        }
        return conf;
    }
    
    public boolean isAdsEnabled(){
        String ads = getParsed().get("adsEnabled");
        if(ads == null){
            return false;
        }
        try {
            // parseBoolean does not throw: only a case-insensitive "true" gives true, and any
            // other text gives false.
            return Boolean.parseBoolean(ads);
        } catch (Exception e){
            return false;
        }
    }

    public int getAdsPortalId(){
        String ads = getParsed().get("adsPortalId");
        if(ads == null){
            return 0;
        }
        try {
            return Integer.parseInt(ads);
        } catch (Exception e){
            return 0;
        }
    }

    public long getMaxMessageSize() {
        String maxSize = getParsed().get("maxMessageSize");
        if (maxSize == null) {
            return DEFAULT_MAX_MESSAGE_SIZE;
        }
        try {
            return Long.parseLong(maxSize);
        } catch (Exception e) {
            return DEFAULT_MAX_MESSAGE_SIZE;
        }
    }

    public String getLoginEndPoint() {
        return getParsed().get("loginEndPoint");
    }

    public String getCalendarEndPoint() {
        return getParsed().get("calendarEndPoint");
    }

    public String getGravatarEndPoint() {
        return getParsed().get("gravatarEndPoint");
    }

    public boolean isNewContactSyncEnabled() {
        // A missing key parses as false.
        return Boolean.parseBoolean(getParsed().get("newContactSyncEnabled"));
    }

    public boolean isGelfEnabled() {
        return Boolean.parseBoolean(getParsed().get("gelfEnabled"));
    }

    public String getUA(){
        // Lower-cases the app name and appends the package version code, which is 0 if the package
        // lookup fails.
        return context.getString(R.string.app_name).toLowerCase() + ".MailAppANDR/" + AndroidUtils.getAppVerionCode(context);
    }
}
