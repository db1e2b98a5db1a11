/*
 * Holds an error reply with a numeric code, an error name and a longer description.
 */
package lv.inbox.mailapp.rest.model;

public class RestError {
    private final int code;
    private final String error, error_description;

    public RestError() {
        // Defaults to code -1 with both texts null.
        this(-1, null, null);
    }

    public RestError(int code, String error, String error_description) {
        this.code = code;
        this.error = error;
        this.error_description = error_description;
    }

    public String getErrorDescription() {
        return error_description;
    }

    public String getError() {
        return error;
    }

    public int getCode() {
        return code;
    }
}
