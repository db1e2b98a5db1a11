/*
 * Specializes RestResult for FolderDelta; each constructor forwards its result, nothing, or
 * exception unchanged to the superclass.
 */
package lv.inbox.mailapp.rest.model;

public class RestResultOfFolderDelta extends RestResult<FolderDelta> {

	public RestResultOfFolderDelta(FolderDelta result) {
		super(result);
	}

	public RestResultOfFolderDelta() {
		super();
	}
	
	public RestResultOfFolderDelta(Exception ex) {
		super(ex);
	}

}
