/*
 * A checked error for failing to reach the local contacts provider. Constructors given a message
 * pass it through, and the two that omit one fall back to a fixed default text.
 */
package lv.inbox.mailapp.sync.contacts;

public class LocalStorageException extends Exception {
    private static final long serialVersionUID = -7787658815291629529L;

    /**
     * The default text, used only by the constructors without a message parameter. In the others,
     * the parameter of the same name shadows this field.
     */
    private static final String detailMessage = "Couldn't access local content provider";

    public LocalStorageException(String detailMessage, Throwable throwable) {
        super(detailMessage, throwable);
    }

    public LocalStorageException(String detailMessage) {
        super(detailMessage);
    }

    public LocalStorageException(Throwable throwable) {
        super(detailMessage, throwable);
    }

    public LocalStorageException() {
        super(detailMessage);
    }
}
