package zz;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import lv.inbox.testing.AppTestRunner;
import lv.inbox.mailapp.activity.main.MainActivity;

@RunWith(AppTestRunner.class)
public class SmokeTest {
    @Test
    public void starts() throws Exception {
        lv.inbox.testing.StandIns.startMailServer();
        lv.inbox.testing.StandIns.setUpDevice(org.robolectric.RuntimeEnvironment.getApplication());
        Robolectric.buildActivity(MainActivity.class).setup();
    }
}
