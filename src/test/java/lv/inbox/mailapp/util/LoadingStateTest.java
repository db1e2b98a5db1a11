/*
 * Shows that separate LoadingState objects on the same context share their loading signal: a
 * listener registered through one instance hears setLoading from another, until that instance
 * unregisters it.
 */
package lv.inbox.mailapp.util;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class LoadingStateTest {

    // A list's LoadingState hears the state that another part (the sender, the sync) sets through its own.
    @Test
    public void aRegisteredListenerHearsStateSetElsewhereUntilUnregistered() {
        Context context = RuntimeEnvironment.getApplication();
        // Collects each value in arrival order, so the final assertion checks both how many values
        // came and which.
        List<Boolean> heard = new ArrayList<>();
        LoadingState list = new LoadingState(context);
        list.registerListener(heard::add);

        new LoadingState(context).setLoading(true);
        // The false set after this must not arrive; only the earlier true may be in the list.
        list.unregisterListener();
        new LoadingState(context).setLoading(false);

        assertEquals(Arrays.asList(true), heard);
    }
}
