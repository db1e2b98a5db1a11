/*
 * Parses a mailto URI with two recipients and percent-encoded cc, subject and body, and checks
 * that MailTo decodes each field and splits the address lists into Address objects.
 */
package lv.inbox.mailapp.util;

import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import javax.mail.inbox.Address;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class MailToTest {

    @Test
    public void readsRecipientsCcSubjectAndBody() {
        // Encoded, ? and & inside values can't be read as query separators: %3F decodes to ?, %26
        // to &, %0A to a newline, %20 to a space, %3C and %3E to angle brackets.
        Uri uri = Uri.parse("mailto:ann@example.com,bob@example.com"
                + "?cc=Carl%20%3Ccarl@example.com%3E&subject=Lunch%3F&body=See%20you%0Aat%201%26");

        assertTrue(MailTo.isMailTo(uri));
        // A null URI gives false rather than an exception.
        assertFalse(MailTo.isMailTo(null));
        MailTo mailTo = MailTo.parse(uri);

        Address[] to = mailTo.getTo();
        assertEquals(2, to.length);
        assertEquals("ann@example.com", to[0].getAddress());
        assertEquals("bob@example.com", to[1].getAddress());
        assertEquals(1, mailTo.getCc().length);
        assertEquals("carl@example.com", mailTo.getCc()[0].getAddress());
        // Text before the angle brackets becomes the personal name, the bracketed part the
        // address.
        assertEquals("Carl", mailTo.getCc()[0].getPersonal());
        assertEquals("Lunch?", mailTo.getSubject());
        assertEquals("See you\nat 1&", mailTo.getBody());
    }
}
