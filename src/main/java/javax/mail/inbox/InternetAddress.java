/*
 * Extends Address with pass-through constructors and static helpers that turn parsing outcomes
 * into a boolean or an array rather than an exception. isValid uses Android's Rfc822Tokenizer,
 * while isValidAddress and parse use Address.parse.
 */
package javax.mail.inbox;

import android.text.util.Rfc822Tokenizer;

import java.io.Serializable;

public class InternetAddress extends Address implements Serializable {
    public InternetAddress(Address address) {
        super(address);
    }

    public InternetAddress(String address, String personal) {
        super(address, personal);
    }

    public InternetAddress(String address) {
        super(address);
    }

    public static boolean isValid(CharSequence charSequence) {
        // True as soon as the tokenizer yields at least one token.
        return Rfc822Tokenizer.tokenize(charSequence).length > 0;
    }

    public static boolean isValidAddress(String address) {
        boolean valid = false;
        try {
            if (Address.parse(address).length > 0) {
                valid = true;
            }
        } catch (Exception ignored) {
        }
        return valid;
    }

    public static Address[] parse(String address) {
        try {
            return Address.parse(address);
        } catch (AddressException ignored) {
            // On failure an empty array comes back, so callers can loop without a null check.
            return new Address[0];
        }
    }
}
