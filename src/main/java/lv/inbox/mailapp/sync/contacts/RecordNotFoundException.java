/*
 * A subtype of LocalStorageException for a missing record. Both constructors use a fixed not-found
 * message, with or without a cause.
 */
package lv.inbox.mailapp.sync.contacts;

public class RecordNotFoundException extends LocalStorageException {
    private static final long serialVersionUID = 4961024282198632578L;

    private static final String detailMessage = "Record not found in local content provider";

    public RecordNotFoundException(Throwable throwable) {
        super(detailMessage, throwable);
    }

    public RecordNotFoundException() {
        super(detailMessage);
    }
}
