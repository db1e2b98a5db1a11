/*
 * Specializes RestResult for an Identity; each constructor forwards its argument unchanged to the
 * superclass.
 */
package lv.inbox.mailapp.rest.model;

public class RestResultOfIdentity extends RestResult<Identity> {

	public RestResultOfIdentity(Identity result) {
		super(result);
	}

	public RestResultOfIdentity() {
		super();
	}
	
	public RestResultOfIdentity(Exception ex) {
		super(ex);
	}

}
