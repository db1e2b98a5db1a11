/*
 * Specializes RestResult for a single Folder; each constructor forwards its argument unchanged to
 * the superclass.
 */
package lv.inbox.mailapp.rest.model;

public class RestResultOfFolderInfo extends RestResult<Folder> {

	public RestResultOfFolderInfo(Folder result) {
		super(result);
	}

	public RestResultOfFolderInfo() {
		super();
	}

	public RestResultOfFolderInfo(Exception ex) {
		super(ex);
	}

}
