// Stand-in for Huawei Mobile Services: not the real library; HMS is not rebuilt here. Without HMS
// Core (see HuaweiApiAvailability) no push token can be issued, so getToken fails.
package com.huawei.hms.aaid;

import android.content.Context;

public class HmsInstanceId {

    private HmsInstanceId() {
    }

    public static HmsInstanceId getInstance(Context context) {
        return new HmsInstanceId();
    }

    public String getToken(String appId, String scope) {
        // This throws the unchecked IllegalStateException; the real getToken declares the checked
        // ApiException instead.
        throw new IllegalStateException("HMS Core is not available: no " + scope + " token for app " + appId);
    }
}
