/*
 * Builds the form maps for the two OAuth 2 token grants; both start from base, which adds
 * grant_type and the client id from AppConf.
 */
package lv.inbox.mailapp.rest.retrofit;

import java.util.HashMap;
import java.util.Map;

import lv.inbox.mailapp.util.AppConf;

/**
 * Form fields for Oauth2ApiService.requestToken. The app is a public client: it sends its client
 * id and no secret, and no redirect_uri, because the authorize request sends none either.
 */
public class Oauth2RequestParamBuilder {

    private final AppConf appConf;

    public Oauth2RequestParamBuilder(AppConf appConf) {
        this.appConf = appConf;
    }

    /**
     * Trades the code from the authorize redirect for an access and a refresh token.
     */
    public Map<String, String> accessTokenParamsByCode(String code) {
        // Gives grant_type=authorization_code, client_id and code.
        Map<String, String> params = base("authorization_code");
        params.put("code", code);
        return params;
    }

    public Map<String, String> accessTokenParamsByRefreshToken(String refreshToken) {
        Map<String, String> params = base("refresh_token");
        params.put("refresh_token", refreshToken);
        return params;
    }

    /**
     * A new HashMap on every call, so callers may add or change entries without affecting other
     * requests; a null client id from AppConf is stored as null.
     */
    private Map<String, String> base(String grantType) {
        Map<String, String> params = new HashMap<>();
        params.put("grant_type", grantType);
        params.put("client_id", appConf.getOauthClientID());
        return params;
    }
}
