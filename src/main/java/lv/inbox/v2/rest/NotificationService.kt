/*
 * Declares the Retrofit calls for registering a device's push token with the server and for
 * managing that device's folder blacklist. register posts a Registration, and the two unregister
 * calls delete by device id, one of them adding an access_token query parameter. The blacklist
 * calls read a BlackList, add one folder, or remove one folder or all of them. Calls that return
 * Response leave status checks to the caller, while notificationBlacklist returns the parsed body.
 */
package lv.inbox.v2.rest

import androidx.annotation.Keep
import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.DELETE
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Path
import retrofit2.http.Query

interface NotificationService {

    @POST("/tokens")
    suspend fun register(@Body register: Registration): Response<Unit>

    /**
     * With encoded = true the deviceId goes into the path unchanged, so the caller must already
     * have percent-encoded any characters that need it.
     */
    @Keep
    @DELETE("/tokens/deviceid/{deviceId}")
    suspend fun unregisterByDeviceId(
        @Path(value = "deviceId", encoded = true) deviceId: String
    ): Response<Unit>



    /**
     * Uses the same path as unregisterByDeviceId, but the parameter named token fills the deviceId
     * segment and the access token is sent as the access_token query parameter.
     */
    @DELETE("/tokens/deviceid/{deviceId}")
    suspend fun unregisterByDeviceIdWithToken(
        @Path(value = "deviceId", encoded = true) token: String,
        @Query("access_token") accessToken: String
    ): Response<Unit>

    /**
     * Returns the parsed body rather than a Response, so a non-success status surfaces as an
     * exception from the suspend call.
     */
    @GET("/tokens/blacklist/devices/{deviceId}")
    suspend fun notificationBlacklist(@Path("deviceId") deviceId: String): BlackList

    @POST("/tokens/blacklist/devices/{deviceId}")
    suspend fun addToNotificationBlacklist(
        @Path("deviceId") deviceId: String,
        @Body request: BlacklistRequest
    ): Response<Unit>

    @DELETE("/tokens/blacklist/devices/{deviceId}/{folder}")
    suspend fun blacklistUnlistFolder(
        @Path("deviceId") deviceId: String,
        @Path("folder") folder: String
    ): Response<Unit>

    @DELETE("/tokens/blacklist/devices/{deviceId}")
    suspend fun blacklistUnlistAll(
        @Path("deviceId") deviceId: String
    ): Response<Unit>

    companion object {

        // provider defaults to GOOGLE, the only Provider constant, so callers normally leave it
        // out.
        @Keep
        data class Registration(
                @Keep
                val token: String,
                @Keep
                val deviceId: String,
                @Keep
                val deviceName: String,
                @Keep
                val appVersionCode: Int,
                @Keep
                val users: List<String>,
                @Keep
                val provider: Provider = Provider.GOOGLE
        )

        @Keep
        enum class Provider(@Keep val provider: String) {
            @Keep
            GOOGLE("GOOGLE")
        }

        @Keep
        data class Folder(val name: String)

        @Keep
        data class BlacklistRequest(val folder: String)

        @Keep
        data class BlackList(
            val email: String,
            val deviceId: String,
            val folders: Map<String, Folder>
        )
    }
}
