/*
 * Specializes RestResult for MailboxInfo; each constructor forwards its result, nothing, or
 * exception unchanged to the superclass.
 */
package lv.inbox.mailapp.rest.model;

public class RestResultOfMailboxInfo extends RestResult<MailboxInfo> {

	public RestResultOfMailboxInfo(MailboxInfo result) {
		super(result);
	}

	public RestResultOfMailboxInfo() {
		super();
	}
	
	public RestResultOfMailboxInfo(Exception ex) {
		super(ex);
	}

}
