/*
 * Specializes RestResult for a MessageList; each constructor forwards its result, nothing, or
 * exception unchanged to the superclass.
 */
package lv.inbox.mailapp.rest.model;

public class RestResultOfMessageList extends RestResult<MessageList> {

	public RestResultOfMessageList(MessageList result) {
		super(result);
	}

	public RestResultOfMessageList() {
		super();
	}
	
	public RestResultOfMessageList(Exception ex) {
		super(ex);
	}

}
