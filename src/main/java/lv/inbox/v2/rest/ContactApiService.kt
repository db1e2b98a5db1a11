/*
 * Retrofit turns each annotated suspend function into one HTTP call. The two @Streaming calls hand
 * back the raw ResponseBody, which the caller reads and closes itself. The other calls are
 * converted into the companion's response classes or into a ByteArray. syncStream takes a sequence
 * id such as the one that starts the snapshot stream.
 */
package lv.inbox.v2.rest

import lv.inbox.mailapp.sync.contacts.entity.Contact
import okhttp3.ResponseBody
import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.DELETE
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.PUT
import retrofit2.http.Path
import retrofit2.http.Query
import retrofit2.http.Streaming

/**
 * Contacts of the account in the UserAuthentication the service was built with. The two streams
 * hold one JSON object per line and are read while they arrive.
 */
interface ContactApiService {

    /**
     * Every contact and group, after a line with the sequence id the snapshot stands at.
     */
    @Streaming
    @GET("/contacts/snapshot")
    suspend fun snapshotStream(@Query("stream") stream: Boolean): ResponseBody

    /**
     * The changes made after seqId, one SyncResponse per line.
     */
    @Streaming
    @GET("/contacts/sync/{seqId}")
    suspend fun syncStream(@Path("seqId") seqId: Long): ResponseBody

    /**
     * The contact's picture scaled to fit width x height, as raw image bytes.
     */
    @GET("/contacts/{id}/picture")
    suspend fun getPic(
        @Path("id") id: String,
        @Query("w") width: Int,
        @Query("h") height: Int
    ): ByteArray

    @POST("/contacts")
    suspend fun add(@Body contact: Contact): AddResponse

    /**
     * Addresses the contact by remoteName, not by the id that getPic and delete use.
     */
    @PUT("/contacts/{remoteName}")
    suspend fun update(@Path("remoteName") remoteName: String, @Body contact: Contact): UpdateResponse

    /**
     * Returning Response<Unit> gives the caller the status instead of an exception on an error
     * status, so the caller must check isSuccessful itself.
     */
    @DELETE("/contacts/{id}")
    suspend fun delete(@Path("id") id: String): Response<Unit>

    companion object {

        // The id the server gave the new contact is in result.contact.id.
        data class AddResponse(val result: AddResult)

        // The nesting mirrors the JSON reply, so the new contact is read as result.contact.
        data class AddResult(val contact: Contact)

        /**
         * seqId is the sequence id of the change; 0 or less means the update was refused.
         * request echoes the contact as the server stored it.
         */
        data class UpdateResponse(val seqId: Long, val request: Contact? = null)
    }
}
