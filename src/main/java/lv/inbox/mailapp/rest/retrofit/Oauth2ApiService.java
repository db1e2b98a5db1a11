/*
 * Declares the OAuth2 token endpoint, which posts the map's entries as form fields and emits an
 * AccessToken, and a logout call that sends the token as a query parameter and returns the raw
 * response body as a Call.
 */
package lv.inbox.mailapp.rest.retrofit;

import java.util.Map;

import lv.inbox.auth.AccessToken;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.http.FieldMap;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Query;

import rx.Observable;

public interface Oauth2ApiService {

    @FormUrlEncoded
    @POST("/oauth2/token")
    Observable<AccessToken> requestToken(@FieldMap Map<String, String> fieldMap);

    @GET("/api/pub/user/logout")
    Call<ResponseBody> deleteToken(@Query("access_token") String accessToken);
}
