/*
 * Bundles a push-token registration: the token, the user list, the device's id and name, the app
 * version code and a provider name. The constructor wraps the provider string in a Provider
 * object, so that name sits one level deeper than the other fields.
 */
package lv.inbox.mailapp.rest.model;

import java.io.Serializable;
import java.util.List;

public class GCMRegister implements Serializable {
    public final String token;
    public final List<String> users;
    public final Provider provider;
    public final String deviceId;
    public final String deviceName;
    public final int appVersionCode;

    public static class Provider {
        public final String name;

        public Provider(String name) {
            this.name = name;
        }
    }

    public GCMRegister(String token, String deviceId, String deviceName, int appVersionCode, List<String> users, String provider) {
        this.token = token;
        this.users = users;
        this.provider = new Provider(provider);
        this.deviceId = deviceId;
        this.deviceName = deviceName;
        this.appVersionCode = appVersionCode;
    }


}
