/*
 * Checked exception carrying only a message, with no status code field.
 */
package lv.inbox.mailapp.rest;

/**
 * A REST call answered with a status other than success.
 */
public class HttpException extends Exception {
    public HttpException(String message) {
        super(message);
    }
}
