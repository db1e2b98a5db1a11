/*
 * Specializes RestResult for a MsgUIDSet; each constructor forwards its result, nothing, or
 * exception unchanged to the superclass.
 */
package lv.inbox.mailapp.rest.model;

public class RestResultOfMsgUIDResponse extends RestResult<MsgUIDSet> {

	public RestResultOfMsgUIDResponse(MsgUIDSet result) {
		super(result);
	}

	public RestResultOfMsgUIDResponse() {
		super();
	}
	
	public RestResultOfMsgUIDResponse(Exception ex) {
		super(ex);
	}

}
