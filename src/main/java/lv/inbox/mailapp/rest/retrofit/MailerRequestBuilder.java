/*
 * Builds a multipart/form-data request body for sending a message, adding recipients as indexed
 * fields such as to[0] and to[1], a subject, an HTML message body, an optional sender name and
 * flag, a reference to an original message, and attachments. Local attachments are streamed as
 * file parts, while non-local ones are sent only as attachment reference ids. Every field
 * accumulates in one shared builder and each method returns this so calls chain, with build called
 * last. Calling a method twice adds its fields twice.
 */
package lv.inbox.mailapp.rest.retrofit;

import javax.mail.inbox.InternetAddress;

import lv.inbox.mailapp.rest.model.ComposeAttachment;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;

public class MailerRequestBuilder {
	
	private static String TAG = "MailerRequestBuilder";
	public MultipartBody.Builder builder = new MultipartBody.Builder().setType(MediaType.parse("multipart/form-data"));

	public MailerRequestBuilder prepareMessage(String fromName_orNull, InternetAddress[] to, InternetAddress[] cc, InternetAddress[] bcc, 
			String subject, String textBody, ComposeAttachment[] attachments ) {
		
		// Each array must be non-null; an empty array adds no fields, and index i gives names such
		// as cc[0] and cc[1].
		for( int i=0,m=to.length; i<m; i++ ) builder.addFormDataPart( "to["+i+"]", to[i].toEncodedString());
		for( int i=0,m=cc.length; i<m; i++ ) builder.addFormDataPart( "cc["+i+"]", cc[i].toEncodedString());
		for( int i=0,m=bcc.length; i<m; i++ ) builder.addFormDataPart( "bcc["+i+"]", bcc[i].toEncodedString());

		builder.addFormDataPart("subject", subject);
		// A null body becomes an empty string, so the message field is always present.
		if( textBody == null) {
			textBody = "";
		}
		builder.addFormDataPart("message", textBody);
		// texttype is always HTML, whatever the body holds.
		builder.addFormDataPart("texttype", "HTML");
		
		if( fromName_orNull != null ) builder.addFormDataPart("personal-from", fromName_orNull );
		
		// Only local attachments are uploaded here, with the attachment name used as both the
		// field name and the filename; non-local ones are referenced through withAttachRefs.
		for (ComposeAttachment att : attachments) {
			if (att.isLocal()) {
				builder.addFormDataPart(att.getName(), att.getName(), new InputStreamRequestBodyPart(att.in(), att.getName(), att.getMime(), att.getSize()));
			}
		}
		return this;
	}
	
	/**
	 * Provide IMAP flag.
	 * 
	 * @param flagIfProvided (e.g. \Seen)
	 * @return self
	 */
	public MailerRequestBuilder withFlagIfProvided( String flagIfProvided ) {
		if( flagIfProvided != null ) builder.addFormDataPart("flag", flagIfProvided );
		return this;
	}

	/**
	 * Mark message reference.
	 *
	 * @param folderId
	 * @param msguid
	 * @return self
	 */
	public MailerRequestBuilder withMessageRef( String folderId, long msguid ) {
		// A reference is added only when both a folder and a non-zero UID are given, so a UID of 0
		// means there is no reference.
		if( folderId != null && msguid != 0 ) {
			builder.addFormDataPart("ref-message.folder", folderId );
			builder.addFormDataPart("ref-message.msguid", Long.toString(msguid) );
		}
		return this;
	}
	
	/**
	 * Mark attachment reference.
	 *
	 * @param attachs
	 * @return self
	 */
	public MailerRequestBuilder withAttachRefs( ComposeAttachment[] attachs ) {
		
		// Indices follow the full array, so for local, remote, remote the fields are
		// attachment-refs[1] and attachment-refs[2], and index 0 is skipped.
		for( int i=0,l=attachs.length; i<l; i++ ) {
			if( !attachs[i].isLocal() ) {
				builder.addFormDataPart("ref-message.attachment-refs["+i+"]", Integer.toString(attachs[i].getId()));
			}
		}
		return this;
	}	

	public RequestBody build() {
		return builder.build();
	}
}
