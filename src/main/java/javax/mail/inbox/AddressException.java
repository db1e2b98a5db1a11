/*
 * Checked exception that Address.parse throws, carrying the offending entry or list text.
 */
package javax.mail.inbox;

/**
 * Text that does not hold valid mail addresses.
 */
public class AddressException extends Exception {
    public AddressException(String message) {
        super(message);
    }
}
