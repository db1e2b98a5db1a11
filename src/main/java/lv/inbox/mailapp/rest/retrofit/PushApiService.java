/*
 * Retrofit declarations for push tokens: registering a device token and deleting a device's
 * registration by device id, either with or without an access_token query parameter. The nested
 * Factory creates an instance for a given Account.
 */
package lv.inbox.mailapp.rest.retrofit;

import android.accounts.Account;

import lv.inbox.mailapp.rest.model.GCMRegister;

import retrofit2.http.Body;
import retrofit2.http.DELETE;
import retrofit2.http.POST;
import retrofit2.http.Path;
import retrofit2.http.Query;

import rx.Observable;

public interface PushApiService {

    interface Factory {
        PushApiService create(Account account);
    }

    /**
     * A leading slash resolves against the host root, so any path in the base URL is dropped.
     */
    @POST("/tokens")
    Observable<Void> register(@Body GCMRegister gcmRegister);

    /**
     * encoded = true puts deviceId into the path without percent-encoding, so callers must pass a
     * value that is already path-safe.
     */
    @DELETE("/tokens/deviceid/{deviceId}")
    Observable<Void> unregisterByDeviceId(
            @Path(encoded = true, value = "deviceId") String deviceId
    );

    /**
     * Same endpoint, with the token sent as an access_token query parameter.
     */
    @DELETE("/tokens/deviceid/{deviceId}")
    Observable<Void> unregisterByDeviceIdWithToken(
            @Path(encoded = true, value = "deviceId") String deviceId,
            @Query("access_token") String accessToken
    );
}
