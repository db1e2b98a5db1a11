/*
 * Declares the Retrofit calls that read and update the account's contact profile and fetch a
 * profile by device id; read and byDeviceId return the parsed ProfileData, while update returns
 * the raw Response.
 */
package lv.inbox.v2.rest

import lv.inbox.mailapp.dal.profile.AccountProfile
import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Path

interface ProfileApiService {

    @GET("/contacts/profiles")
    suspend fun read(): AccountProfile.ProfileData

    @POST("/contacts/profiles")
    suspend fun update(@Body data: AccountProfile.ProfileData): Response<Unit>

    @GET("/contacts/profiles/device/{deviceId}")
    suspend fun byDeviceId(@Path("deviceId") deviceId: String) : AccountProfile.ProfileData
}
