/*
 * Checked exception, so callers must handle a lost sign-in explicitly.
 */
package lv.inbox.mailapp.rest;

/**
 * No usable access token for the account; the user has to sign in again.
 */
public class AuthorizationException extends Exception {
    public AuthorizationException(String message) {
        super(message);
    }
}
