package javax.mail.inbox;

import com.google.gson.Gson;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;

public class AddressTest {

    @Test
    public void parseRejectsEntriesWithoutLocalPartAndDomain() {
        assertThrows(AddressException.class, () -> Address.parse("bob"));
        assertThrows(AddressException.class, () -> Address.parse("ann@example.com, bob@"));
    }

    // OutboxItem.toContentValues writes gson.toJson(getTos()); OutboxHelper.cursorToItem reads it
    // back with gson.fromJson(.., InternetAddress[].class), and the sender encodes each one.
    @Test
    public void outboxRecipientsReadBackFromJsonAndEncodeForSending() {
        Gson gson = new Gson();
        InternetAddress[] tos = {new InternetAddress("\"Bērziņš, Jānis\" <janis@example.lv>"),
                new InternetAddress("ann@example.com")};

        InternetAddress[] back = gson.fromJson(gson.toJson(tos), InternetAddress[].class);

        assertEquals("janis@example.lv", back[0].getAddress());
        assertEquals("Bērziņš, Jānis", back[0].getPersonal());
        assertNull(back[1].getPersonal());
        assertEquals("ann@example.com", back[1].toEncodedString());
        Address sent = InternetAddress.parse(back[0].toEncodedString())[0];
        assertEquals("Bērziņš, Jānis", sent.getPersonal());
        assertEquals("janis@example.lv", sent.getAddress());
    }
}
