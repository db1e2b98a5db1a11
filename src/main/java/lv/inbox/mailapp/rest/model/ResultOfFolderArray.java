/*
 * Specializes RestResult for an array of Folder; each constructor forwards its argument unchanged
 * to the superclass.
 */
package lv.inbox.mailapp.rest.model;

public class ResultOfFolderArray extends RestResult<Folder[]> {

	public ResultOfFolderArray(Folder[] result) {
		super(result);
	}

	public ResultOfFolderArray() {
		super();
	}

	public ResultOfFolderArray(Exception ex) {
		super(ex);
	}

}
