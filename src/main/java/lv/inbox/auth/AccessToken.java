/*
 * Holds the token endpoint's response: the access token, its expires_in lifetime and the refresh
 * token, all final and read back through plain getters.
 */
package lv.inbox.auth;

/**
 * Access token payload class
 */
public class AccessToken {
    public final String access_token;
    public final int expires_in;
    public final String refresh_token;

    /**
     * The no-argument form leaves both token strings null and expires_in at 0.
     */
    public AccessToken() {
        this(null, 0, null);
    }

    public AccessToken(String access_token, int expires_in, String refresh_token) {
        this.access_token = access_token;
        this.expires_in = expires_in;
        this.refresh_token = refresh_token;
    }


    public String getAccessToken() {
        return access_token;
    }

    public int getExpire() {
        return expires_in;
    }

    public String getRefreshToken() {
        return refresh_token;
    }
}
