/*
 * Specializes RestResult for an array of Contact; each constructor forwards its argument unchanged
 * to the superclass.
 */
package lv.inbox.mailapp.rest.model;

public class ResultOfContactArray extends RestResult<Contact[]> {

	public ResultOfContactArray(Contact[] result) {
		super(result);
	}

	public ResultOfContactArray() {
		super();
	}
	
	public ResultOfContactArray(Exception ex) {
		super(ex);
	}

}
