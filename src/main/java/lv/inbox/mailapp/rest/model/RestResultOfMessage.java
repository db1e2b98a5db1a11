/*
 * Specializes RestResult for a Message and adds a showRemoteImages flag, which starts false and
 * changes only through its setter; constructors forward to the superclass.
 */
package lv.inbox.mailapp.rest.model;

public class RestResultOfMessage extends RestResult<Message> {

    private boolean showRemoteImages;

    public void setShowRemoteImages(boolean showRemoteImages) {
        this.showRemoteImages = showRemoteImages;
    }

    public boolean showRemoteImages() {
        return showRemoteImages;
    }

    public RestResultOfMessage(Message result) {
		super(result);
	}

	public RestResultOfMessage() {
		super();
	}
	
	public RestResultOfMessage(Exception ex) {
		super(ex);
	}

}
