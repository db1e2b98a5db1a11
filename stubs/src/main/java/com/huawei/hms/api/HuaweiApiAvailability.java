// Stand-in for Huawei Mobile Services: not the real library; HMS is not rebuilt here. The host has
// no HMS Core, so the answer is always "missing".
package com.huawei.hms.api;

import android.content.Context;

public class HuaweiApiAvailability {

    // same value as Play services' ConnectionResult.SERVICE_MISSING, which the app compares with
    public static final int SERVICE_MISSING = 1;

    private static final HuaweiApiAvailability INSTANCE = new HuaweiApiAvailability();

    private HuaweiApiAvailability() {
    }

    public static HuaweiApiAvailability getInstance() {
        return INSTANCE;
    }

    public int isHuaweiMobileServicesAvailable(Context context) {
        return SERVICE_MISSING;
    }
}
