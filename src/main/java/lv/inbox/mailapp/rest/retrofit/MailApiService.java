/*
 * Declares the Retrofit endpoints of the mailbox REST API for one user id: mailbox info, folder
 * create, rename, delete and listing, message fetch, move, delete and flag updates, search, quick
 * sync, and per-message spam, block and unsubscribe actions. Retrofit fills each {placeholder} in
 * the path from the @Path argument with the same name and appends @Query arguments to the URL.
 * Most methods return an RxJava Observable that performs the request when subscribed, while the
 * two Call methods let a caller execute the same request synchronously. Only mailboxInfo takes an
 * access token as a parameter.
 */
package lv.inbox.mailapp.rest.retrofit;

import java.io.File;

import lv.inbox.mailapp.rest.model.Folder;
import lv.inbox.mailapp.rest.model.FolderDelta;
import lv.inbox.mailapp.rest.model.MailboxInfo;
import lv.inbox.mailapp.rest.model.Message;
import lv.inbox.mailapp.rest.model.MessageList;
import lv.inbox.mailapp.rest.model.MessagesMove;
import lv.inbox.mailapp.rest.model.MsgUIDSet;
import lv.inbox.mailapp.rest.model.MultipleMessageUpdate;
import lv.inbox.mailapp.rest.model.PurgeBatch;
import lv.inbox.mailapp.rest.model.Unsubscribe;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.DELETE;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.PUT;
import retrofit2.http.Path;
import retrofit2.http.Query;

import rx.Observable;

public interface MailApiService {
	
	/**
	 * The token travels here as the access_token query parameter, unlike every other endpoint in
	 * this interface.
	 */
	@GET("/mailbox/{userId}/info")
	Observable<MailboxInfo> mailboxInfo(@Path("userId") String userId, @Query("access_token") String accessToken);

	/**
	 * Same PUT URL as renameFolder but sent without a body.
	 */
	@PUT("/mailbox/{userId}/folders/{folder}")
	Observable<Void> createFolder(@Path("userId") String userId, @Path("folder") String folderDisplayName);
	
	/**
	 * The FolderUpdate body is what distinguishes a rename from createFolder on the same URL.
	 */
	@PUT("/mailbox/{userId}/folders/{folder}")
	Observable<Void> renameFolder(@Path("userId") String userId, @Path("folder") String folderDisplayName, @Body Folder.FolderUpdate update);
	
	@DELETE("/mailbox/{userId}/folders/{folder}")
	Observable<Void> deleteFolder(@Path("userId") String userId, @Path("folder") String folderDisplayName);

	/**
	 * invalidateCache is sent as the literal query value true or false.
	 */
	@GET("/mailbox/{userId}/folders")
	Observable<Folder[]> folders(@Path("userId") String userId, @Query("invalidateCache") boolean invalidateCache);

	@GET("/mailbox/{userId}/folders/{folder}")
	Observable<Folder> folderInfo(@Path("userId") String userId, @Path("folder") String folderDisplayName);

	/**
	 * All UIDs travel in one msguids query value that the caller builds.
	 */
	@DELETE("/mailbox/{userId}/folders/{folder}/messages")
	Observable<Void> deleteMessages(@Path("userId") String userId, @Path("folder") String folderDisplayName, @Query("msguids") String msguids);
	
	@POST("/mailbox/{userId}/folders/{folder}/messages/_move")
	Observable<Void> moveMessages(@Path("userId") String userId, @Path("folder") String folderDisplayName, @Body MessagesMove move);

	/**
	 * Retrofit appends txttype, peek, remote_images and maxlen as query parameters, for example
	 * ?txttype=html&peek=true&remote_images=false&maxlen=1000.
	 */
	@GET("/mailbox/{userId}/folders/{folder}/messages/{msguid}")
	Observable<Message> message(@Path("userId") String userId, @Path("folder")  String folderDisplayName, @Path("msguid")  long msguid, @Query("txttype")  String textType, @Query("peek")  boolean peek, @Query("remote_images") boolean remote_img,  @Query("maxlen")  long maxlen);

	/**
	 * Same raw URL as messageEml; only the declared return type File differs, and that type
	 * selects which response converter handles the body.
	 */
	@GET("/mailbox/{userId}/folders/{folder}/messages/{msguid}/raw")
	Observable<File> messageEmlAsByteStream(@Path("userId") String userId, @Path("folder") String folderDisplayName, @Path("msguid")  long msguid);

	@GET("/mailbox/{userId}/folders/{folder}/messages/{msguid}/raw")
	Observable<String> messageEml(@Path("userId") String userId, @Path("folder") String folderDisplayName, @Path("msguid")  long msguid);
	
	/**
	 * The UID set is sent as the request body, and the matching messages come back as one
	 * MessageList.
	 */
	@POST("/mailbox/{userId}/folders/{folder}/msguids")
	Observable<MessageList> messagesByMsgUIDs(@Path("userId") String userId, @Path("folder") String folderDisplayName, @Body MsgUIDSet messageUIDSet);

	/**
	 * Call form of messagesByMsgUIDs for synchronous use through execute() instead of a
	 * subscription.
	 */
	@POST("/mailbox/{userId}/folders/{folder}/msguids")
	Call<MessageList> blockingMessagesByMsgUIDs(@Path("userId") String userId, @Path("folder") String folderDisplayName, @Body MsgUIDSet messageUIDSet);

	/**
	 * Flag changes for many messages go in one body to the folder's messages URL.
	 */
	@PUT("/mailbox/{userId}/folders/{folder}/messages")
	Observable<Void> updateMessageFlags(@Path("userId") String userId, @Path("folder") String folderDisplayName, @Body MultipleMessageUpdate update);
	
	@DELETE("/mailbox/{userId}/folders/{folder}/_recent")
	Observable<Void> clearRecent(@Path("userId") String userId, @Path("folder") String folderDisplayName);

	/**
	 * encoded = true makes Retrofit insert the query value as given, so the caller passes an
	 * already percent-encoded value and it is not encoded twice.
	 */
	@GET("/mailbox/{userId}/folders/{folder}/messages")
	Observable<MessageList> searchFolder(@Path("userId") String userId,
                                         @Path("folder") String folderDisplayName,
                                         @Query("limit") int pageSize,
                                         @Query(encoded = true, value = "query") String query);

	@GET("/mailbox/{userid}/folders/{folder}/_qsync")
	Observable<FolderDelta> qsync(@Path("userid") String userId, @Path("folder") String folderId, @Query("highestmodseq")  long highestModSeq,  @Query("uidvalidity") long uidValidity);
	
	/**
	 * Call form of qsync for blocking execution, with the same path and query parameters.
	 */
	@GET("/mailbox/{userid}/folders/{folder}/_qsync")
	Call<FolderDelta> blockingQsync(@Path("userid") String userId, @Path("folder") String folderDisplayName, @Query("highestmodseq")  long highestModSeq,  @Query("uidvalidity") long uidValidity);

	@GET("/mailbox/{userId}/folders/{folder}/msguids")
	Observable<MsgUIDSet> uidsByFolder(@Path("userId") String userId, @Path("folder") String folderDisplayName);
	
	/**
	 * The /v2 endpoints each act on one message given by folder and UID; unsubscribe is the only
	 * one of them that returns a body.
	 */
	@POST("/v2/mailbox/{userId}/folders/{folder}/messages/{msguid}/unsubscribe")
	Observable<Unsubscribe> unsubscribe(@Path("userId") String userId, @Path("folder") String folderDisplayName, @Path("msguid") long msguid);

	@POST("/v2/mailbox/{userId}/folders/{folder}/messages/{msguid}/blockSender")
	Observable<Void> blockSender(@Path("userId") String userId, @Path("folder") String folderDisplayName, @Path("msguid") long msguid);
	
  /**
   * Purges messages in a batch request.
   * 
   * @param batch to purge
   */
	@POST("/mailbox/batch")
	Observable<Void> purgeMessages(@Body PurgeBatch[] batch);

	@POST("/v2/mailbox/{userId}/folders/{folder}/messages/{msguid}/notSpam")
	Observable<Void> notSpam(@Path("userId") String userId, @Path("folder") String folderDisplayName, @Path("msguid") long msguid);

	@POST("/v2/mailbox/{userId}/folders/{folder}/messages/{msguid}/report")
	Observable<Void> reportSpam(@Path("userId") String userId, @Path("folder") String folderDisplayName, @Path("msguid") long msguid);
}
