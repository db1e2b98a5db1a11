// Stand-in for the Gemius SDK: not the real library; the audience service is not rebuilt here.
// Holds the app info and the logging switch that AudienceEvent uses.
package com.gemius.sdk;

public class Config {

    private static String appName;
    private static String appVersion;
    private static boolean loggingEnabled = true;

    public static synchronized void setAppInfo(String name, String version) {
        appName = name;
        appVersion = version;
    }

    public static synchronized void setLoggingEnabled(boolean enabled) {
        loggingEnabled = enabled;
    }

    public static synchronized String appInfo() {
        return appName + "/" + appVersion;
    }

    public static synchronized boolean isLoggingEnabled() {
        return loggingEnabled;
    }
}
