/*
 * Adds one queued item whose recipients include a display name with a comma and non-ASCII letters,
 * then reads it back by id. It checks both addresses, then checks that the encoded form parses
 * back to the same name and address.
 */
package lv.inbox.mailapp.dal.outbox;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

import java.util.Date;

import javax.mail.inbox.Address;
import javax.mail.inbox.InternetAddress;

import lv.inbox.testing.AppTestRunner;
import lv.inbox.testing.StandIns;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

@RunWith(AppTestRunner.class)
public class OutboxDataSourceTest {

    // The queue stores the recipients as JSON through the provider and reads them back for sending.
    @Test
    public void queuedRecipientsComeBackAsAddressesAndEncodeForSending() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        StandIns.setUpDevice(context);
        OutboxDataSource outbox = new OutboxDataSource(context);
        // The comma forces the name to be quoted, and the letters need encoding when sent.
        InternetAddress[] tos = {new InternetAddress("\"Bērziņš, Jānis\" <janis@example.lv>"),
                new InternetAddress("ann@example.com")};
        outbox.add(new OutboxItem(0, 1, "alice@mail.example", null, "Hi", tos, new Date(), 0,
                OutboxItem.STATUS_QUEUED, null, new Date(), "INBOX", 0, 0, false));

        // The test relies on the first item stored in a fresh setup getting id 1.
        InternetAddress[] back = outbox.findById(1).getTos();

        assertEquals("janis@example.lv", back[0].getAddress());
        assertEquals("Bērziņš, Jānis", back[0].getPersonal());
        assertNull(back[1].getPersonal());
        // With no name, the encoded form is the bare address.
        assertEquals("ann@example.com", back[1].toEncodedString());
        Address sent = InternetAddress.parse(back[0].toEncodedString())[0];
        assertEquals("Bērziņš, Jānis", sent.getPersonal());
        assertEquals("janis@example.lv", sent.getAddress());
    }
}
