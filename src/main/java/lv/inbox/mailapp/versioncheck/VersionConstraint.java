/*
 * Compares this build's version code with the server's minimum: VERSION_CODE 40 passes against
 * minVersionCode 40 and fails against 41.
 */
package lv.inbox.mailapp.versioncheck;

import lv.inbox.mailapp.BuildConfig;

/**
 * The server's answer to VersionService.constraints(), read by Gson. A missing minVersionCode is
 * 0, so an answer without it never forces an upgrade.
 */
public class VersionConstraint {

    private int minVersionCode;

    /**
     * False when this build is older than the oldest version the server accepts.
     */
    public boolean isValid() {
        return BuildConfig.VERSION_CODE >= minVersionCode;
    }
}
