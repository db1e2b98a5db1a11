// Stand-in for the Gemius SDK: not the real library; the audience service is not rebuilt here.
package com.gemius.sdk.audience;

public class AudienceConfig {

    private static final AudienceConfig SINGLETON = new AudienceConfig();

    private String scriptIdentifier;
    private String hitCollectorHost;

    private AudienceConfig() {
    }

    public static AudienceConfig getSingleton() {
        return SINGLETON;
    }

    public synchronized void setScriptIdentifier(String scriptIdentifier) {
        this.scriptIdentifier = scriptIdentifier;
    }

    public synchronized void setHitCollectorHost(String hitCollectorHost) {
        this.hitCollectorHost = hitCollectorHost;
    }

    synchronized String describe() {
        return scriptIdentifier + "@" + hitCollectorHost;
    }
}
