/*
 * Every call fills the same userId and folder path and returns Response<Unit>. Failures therefore
 * come back as status codes for the caller to check, rather than as exceptions.
 */
package lv.inbox.v2.rest

import lv.inbox.mailapp.rest.model.Folder
import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.DELETE
import retrofit2.http.PUT
import retrofit2.http.Path

/**
 * Folder calls of the mail API. folder is a full name such as "INBOX/work": Retrofit encodes its
 * "/" as one path segment.
 */
interface MapiService {

    /**
     * Without a body, this PUT creates the folder.
     */
    @PUT("/mailbox/{userId}/folders/{folder}")
    suspend fun createFolder(
        @Path("userId") userId: String,
        @Path("folder") folder: String
    ): Response<Unit>

    /**
     * Same route as createFolder; the body with the new full name makes it a rename.
     */
    @PUT("/mailbox/{userId}/folders/{folder}")
    suspend fun renameFolder(
        @Path("userId") userId: String,
        @Path("folder") folder: String,
        @Body update: Folder.FolderUpdate
    ): Response<Unit>

    /**
     * Removes the folder itself, where purgeFolder only empties it.
     */
    @DELETE("/mailbox/{userId}/folders/{folder}")
    suspend fun deleteFolder(
        @Path("userId") userId: String,
        @Path("folder") folder: String
    ): Response<Unit>

    /**
     * Deletes every message in the folder and keeps the folder: the messages route without a
     * msguids filter.
     */
    @DELETE("/mailbox/{userId}/folders/{folder}/messages")
    suspend fun purgeFolder(
        @Path("userId") userId: String,
        @Path("folder") folder: String
    ): Response<Unit>
}
