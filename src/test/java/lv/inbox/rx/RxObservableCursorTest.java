/*
 * Verifies that RxObservableCursor runs its cursor factory again when the envelope list URI
 * changes: one cursor on subscription, a second after UIDs are saved to INBOX. The query runs on
 * the io scheduler, while the Handler ties RxObservableCursor's posted work to the main looper, so
 * the test idles that looper as it polls.
 */
package lv.inbox.rx;

import android.app.Application;
import android.database.Cursor;
import android.os.Handler;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import lv.inbox.mailapp.MailAppApplication;
import lv.inbox.mailapp.dal.InboxContentUriResolver;
import lv.inbox.mailapp.dal.envelope.EnvelopeDataSource;
import lv.inbox.mailapp.rest.model.MsgUIDSet;
import lv.inbox.mailapp.util.AppConf;
import lv.inbox.testing.AppTestRunner;
import lv.inbox.testing.StandIns;

import rx.Subscription;
import rx.schedulers.Schedulers;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(AppTestRunner.class)
public class RxObservableCursorTest {

    /**
     * Polls for up to 10 s, idling the main looper each round so posted work runs; on timeout it
     * returns quietly and leaves the size assertion to report the shortfall.
     */
    private static void await(List<?> list, int size) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 10000;
        while (list.size() < size && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }

    // The message list's cursor is queried anew when the provider reports a change of the envelopes.
    @Test
    public void emitsANewCursorWhenTheEnvelopesChange() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        StandIns.setUpDevice(app);
        AppConf appConf = MailAppApplication.getComponent(app).appConf();
        EnvelopeDataSource envelopes = new EnvelopeDataSource(app, "alice@mail.example");
        // Thread-safe, because cursors are added from the io thread while the test thread reads
        // the size.
        List<Cursor> cursors = new CopyOnWriteArrayList<>();

        // Anything RxObservableCursor posts to this Handler runs only when await idles the main
        // looper.
        Subscription s = RxObservableCursor.fromCursorFactory(app, InboxContentUriResolver.getEnvelopeListUri(appConf),
                        new Handler(Looper.getMainLooper()),
                        () -> envelopes.getCursorForEnvelopesByFolderFlagAndQuery("INBOX", 0, null))
                .subscribeOn(Schedulers.io())
                .subscribe(cursors::add);
        await(cursors, 1);
        assertEquals(1, cursors.size());

        // Saving UIDs into INBOX is the envelope change that should trigger the second query.
        envelopes.saveMsgUIDSet("INBOX", new MsgUIDSet(new long[]{1, 2}, null));
        await(cursors, 2);
        // Unsubscribing before the checks stops any later emission from changing the count.
        s.unsubscribe();

        assertEquals(2, cursors.size());
        assertEquals(0, cursors.get(1).getCount()); // saved uids wait for their envelopes (state 0)
        // The UIDs were stored even though the list query leaves them out.
        assertEquals(2, envelopes.getAllMaguidsInFolder("INBOX").length);
        // The subscriber only collects cursors, so the test closes them.
        cursors.forEach(Cursor::close);
    }
}
