/*
 * Exercises the sync-management screen's contacts and calendar toggles against the platform's
 * per-account sync settings. The test first marks both providers syncable and automatic for a
 * signed-in account. toggle() then opens a fresh SyncManagment screen for each provider and turns
 * its toggle off, checking that both settings are cleared. It then turns the toggle back on,
 * grants the permissions the screen asks for under the expected request code, and delivers the
 * result by hand before checking that both settings are restored.
 */
package lv.inbox.mailapp.screens;

import android.accounts.Account;
import android.app.Application;
import android.content.ContentResolver;
import android.content.pm.PackageManager;
import android.provider.CalendarContract;
import android.provider.ContactsContract;
import android.widget.ToggleButton;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import eu.inbox.mailapp.R;
import lv.inbox.mailapp.activity.settings.SyncManagment;
import lv.inbox.testing.Accounts;
import lv.inbox.testing.AppTestRunner;
import lv.inbox.testing.Screens;
import lv.inbox.testing.StandIns;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(AppTestRunner.class)
public class SyncManagementScreenTest {

    private final Application app = RuntimeEnvironment.getApplication();

    // Each toggle shows whether the account syncs that provider; switched off, it no longer
    // does; switched on, the permissions are asked and, granted, it syncs automatically again.
    @Test
    public void theTogglesTurnContactsAndCalendarSyncOffAndOn() throws Exception {
        StandIns.setUpDevice(app);
        Account alice = Accounts.signIn(app, StandIns.startMailServer(), "alice@mail.example");
        // Both providers start syncable and automatic, which is the state each toggle must first
        // show as checked.
        for (String authority : new String[]{ContactsContract.AUTHORITY, CalendarContract.AUTHORITY}) {
            ContentResolver.setIsSyncable(alice, authority, 1);
            ContentResolver.setSyncAutomatically(alice, authority, true);
        }
        // The expected request code for each provider is passed in and asserted against the code
        // the screen actually uses.
        toggle(R.id.contact_sync_toogle, 1, alice, ContactsContract.AUTHORITY);
        toggle(R.id.calendars_sync_toogle, 2, alice, CalendarContract.AUTHORITY);
    }

    // a screen each: the permission result is handed over directly, so the activity's request
    // stays pending as far as it knows and would refuse a second one
    private void toggle(int toggleId, int requestCode, Account account, String authority) {
        SyncManagment screen = Robolectric.buildActivity(SyncManagment.class).setup().get();
        ToggleButton toggle = screen.findViewById(toggleId);
        // The toggle is checked only once the screen has loaded the account's sync state, so the
        // test waits for it.
        Screens.await("the toggle shows the sync on", toggle::isChecked);
        toggle.performClick();
        assertFalse(toggle.isChecked());
        // Off must clear both settings: automatic sync false and syncable 0.
        assertFalse(ContentResolver.getSyncAutomatically(account, authority));
        assertEquals(0, ContentResolver.getIsSyncable(account, authority));

        toggle.performClick();
        // The last permission request the screen made is read back from its shadow.
        ShadowActivity.PermissionsRequest asked = shadowOf(screen).getLastRequestedPermission();
        assertEquals(requestCode, asked.requestCode);
        // The permissions are granted on the application so later checks pass. The result array of
        // zeros reports every permission as PERMISSION_GRANTED, whose value is 0.
        shadowOf(app).grantPermissions(asked.requestedPermissions);
        screen.onRequestPermissionsResult(requestCode, asked.requestedPermissions, new int[asked.requestedPermissions.length]);
        // After the result, the toggle, automatic sync and syncable 1 must all be back.
        assertTrue(toggle.isChecked());
        assertTrue(ContentResolver.getSyncAutomatically(account, authority));
        assertEquals(1, ContentResolver.getIsSyncable(account, authority));
    }
}
