/*
 * Seeds the outbox through OutboxDataSource, opens OutboxActivity for the signed-in account named
 * in the ACTIVE_USER extra, and reads the shown rows through rows(). The second item is added
 * while the activity is open, so the list must pick it up without a restart. Each row is rendered
 * as its subject, plus " !" when the error flag is visible.
 */
package lv.inbox.mailapp.activity.outbox;

import android.accounts.Account;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.mail.inbox.InternetAddress;

import lv.inbox.mailapp.R;
import lv.inbox.mailapp.dal.outbox.OutboxDataSource;
import lv.inbox.mailapp.dal.outbox.OutboxItem;
import lv.inbox.mailapp.util.Prefs;
import lv.inbox.testing.Accounts;
import lv.inbox.testing.AppTestRunner;
import lv.inbox.testing.StandIns;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(AppTestRunner.class)
public class OutboxActivityTest {

    private final Application app = RuntimeEnvironment.getApplication();

    private static OutboxItem item(String subject, int status) throws Exception {
        // Only the subject and status vary. The failed status is what shows the flag, as "First !"
        // against "Second" shows.
        return new OutboxItem(0, 1, "alice@mail.example", null, subject,
                new InternetAddress[]{new InternetAddress("Bob <bob@mail.example>")}, new Date(), 1, status,
                "refused", new Date(), "INBOX", 0, 0, false);
    }

    /** Subject and error-icon visibility of each row shown, once the list shows count rows. */
    private static List<String> rows(RecyclerView list, int count) throws InterruptedException {
        List<String> rows = new ArrayList<>();
        // Polls every 10 ms for up to 10 s, since the list fills asynchronously.
        long deadline = System.currentTimeMillis() + 10000;
        while (rows.size() != count && System.currentTimeMillis() < deadline) {
            Thread.sleep(10);
            // Idling the main looper runs posted work. The explicit measure and layout at
            // 1080x1920 then create the row views, since no window lays the list out here.
            shadowOf(Looper.getMainLooper()).idle();
            list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
            list.layout(0, 0, 1080, 1920);
            rows.clear();
            for (int i = 0; i < list.getChildCount(); i++) {
                View row = list.getChildAt(i);
                rows.add(((TextView) row.findViewById(R.id.textSubject)).getText()
                        + (row.findViewById(R.id.flag_important).getVisibility() == View.VISIBLE ? " !" : ""));
            }
        }
        // Returns the rows from the last pass even when count was never reached, so the assertion
        // shows what was on screen.
        return rows;
    }

    // The queue screen lists the account's queued messages and follows the queue as it changes.
    @Test
    public void listsTheQueueAndFollowsItsChanges() throws Exception {
        StandIns.setUpDevice(app);
        Account account = Accounts.signIn(app, StandIns.startMailServer(), "alice@mail.example");
        OutboxDataSource outbox = new OutboxDataSource(app);
        outbox.add(item("First", OutboxItem.STATUS_FAILED));

        OutboxActivity activity = Robolectric.buildActivity(OutboxActivity.class,
                new Intent(app, OutboxActivity.class).putExtra(Prefs.ACTIVE_USER, account.name)).setup().get();
        RecyclerView list = activity.findViewById(R.id.message_list);
        assertEquals(List.of("First !"), rows(list, 1));

        outbox.add(item("Second", OutboxItem.STATUS_QUEUED));
        List<String> shown = rows(list, 2);
        // Rows are sorted because their order is not what the test checks.
        shown.sort(null);
        assertEquals(List.of("First !", "Second"), shown);
    }
}
