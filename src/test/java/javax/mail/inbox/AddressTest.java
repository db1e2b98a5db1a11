/*
 * Address.parse must throw for an entry without "@", and for a list in which only the second entry
 * lacks a domain.
 */
package javax.mail.inbox;

import org.junit.Test;

import static org.junit.Assert.assertThrows;

public class AddressTest {

    @Test
    public void parseRejectsEntriesWithoutLocalPartAndDomain() {
        assertThrows(AddressException.class, () -> Address.parse("bob"));
        assertThrows(AddressException.class, () -> Address.parse("ann@example.com, bob@"));
    }
}
