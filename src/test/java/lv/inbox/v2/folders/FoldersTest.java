/*
 * Tests folder list sync and the folder settings screen end to end against the MailServer. Each
 * test starts with a fresh server and a signed-in account, opens FolderSettingsActivity and acts
 * as a user would, through menu items, preference clicks and dialog buttons. Changes are checked
 * on the server through await. syncFolderList then runs a folder-list sync and waits until the
 * activity's LiveData shows the stored rows, which folder and folders read. openFolder and answer
 * are the steps that reach a folder's settings and confirm its dialogs.
 */
package lv.inbox.v2.folders;

import android.accounts.Account;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;
import androidx.preference.Preference;

import java.util.ArrayList;
import java.util.List;

import eu.inbox.mailapp.R;
import lv.inbox.mailapp.util.AndroidUtils;
import lv.inbox.testing.Accounts;
import lv.inbox.testing.AppTestRunner;
import lv.inbox.testing.Screens;
import lv.inbox.testing.StandIns;
import lv.inbox.testing.Syncs;
import lv.inbox.v2.folders.data.Folder;
import lv.inbox.v2.folders.data.FolderRepository;
import lv.inbox.v2.folders.settings.FolderSettingsActivity;
import lv.inbox.v2.folders.settings.SelectedFolderPreferences;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import stubs.mailserver.MailServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The folder list sync and folder settings, against the stand-in mail server. */
@RunWith(AppTestRunner.class)
public class FoldersTest {

    private static final String USER = "alice@mail.example";

    private Context context;
    private MailServer server;
    private Account account;
    private FolderSettingsActivity activity;

    @Before
    public void setUp() throws Exception {
        // The device id is set before the server starts and sign-in runs, because sign-in already
        // sends it; every test gets a fresh server.
        context = RuntimeEnvironment.getApplication();
        StandIns.setUpDevice(context);
        server = StandIns.startMailServer();
        account = Accounts.signIn(context, server, USER);
        // The activity gets the signed-in account through its intent.
        activity = Robolectric.buildActivity(FolderSettingsActivity.class,
                FolderSettingsActivity.Companion.newIntent(context, account)).setup().get();
        // This empty observer keeps the LiveData active. Room's LiveData queries only while
        // observed, so folders() would otherwise stay null.
        activity.getModel().getFolders().observeForever(folders -> { });
    }

    @Test
    public void folderListSyncStoresTheServersFolders() throws Exception {
        syncFolderList();
        List<String> names = new ArrayList<>();
        // A fresh account has no blacklist, so every synced folder must have push on.
        for (Folder f : folders()) {
            names.add(f.getFullname());
            assertTrue(f.getFullname(), f.getPushEnabled());
        }
        // beside them the app's own outbox
        List<String> expected = new ArrayList<>(server.folders(USER));
        // The expected list is the server's folders in its order, followed by the outbox.
        expected.add("SPECIAL/outbox");
        assertEquals(expected, names);
    }

    @Test
    public void notificationsOffBlacklistTheFolderAndStayOffAcrossSyncs() throws Exception {
        syncFolderList();
        SelectedFolderPreferences prefs = openFolder("INBOX/Receipts");
        // The server keys its blacklist by user and this device id.
        String device = AndroidUtils.getId(context);

        // The first click turns notifications off; the change reaches the server asynchronously,
        // hence the await.
        prefs.findPreference("notification_enabled").performClick();
        Screens.await("Receipts blacklisted", () -> server.blacklist(USER, device).contains("INBOX/Receipts"));
        // Two syncs in a row check that the flag comes from the server's blacklist and that
        // syncing doesn't reset it.
        syncFolderList();
        assertFalse(folder("INBOX/Receipts").getPushEnabled());
        syncFolderList();
        assertFalse(folder("INBOX/Receipts").getPushEnabled());

        // The second click turns notifications on again, which must empty the blacklist.
        prefs.findPreference("notification_enabled").performClick();
        Screens.await("the blacklist emptied", () -> server.blacklist(USER, device).isEmpty());
        syncFolderList();
        assertTrue(folder("INBOX/Receipts").getPushEnabled());
    }

    @Test
    public void createRenameAndDeleteReachTheServerAndTheList() throws Exception {
        // A name typed without a parent lands under INBOX: Work becomes INBOX/Work.
        shadowOf(activity).clickMenuItem(R.id.menu_create_folder);
        answer("Work");
        Screens.await("INBOX/Work on the server", () -> server.folders(USER).contains("INBOX/Work"));
        syncFolderList();
        assertEquals("INBOX/Work", folder("INBOX/Work").getFullname());

        openFolder("INBOX/Work").findPreference("rename_folder").performClick();
        answer("Jobs");
        Screens.await("INBOX/Jobs on the server", () -> server.folders(USER).contains("INBOX/Jobs"));
        assertFalse(server.folders(USER).contains("INBOX/Work"));
        syncFolderList();
        assertEquals("INBOX/Jobs", folder("INBOX/Jobs").getFullname());
        // After the sync the old name must be gone from the stored list.
        assertEquals(null, folder("INBOX/Work"));

        openFolder("INBOX/Jobs").findPreference("delete_folder").performClick();
        // The delete dialog asks for no text, so only its positive button is pressed.
        answer(null);
        Screens.await("INBOX/Jobs gone from the server", () -> !server.folders(USER).contains("INBOX/Jobs"));
        syncFolderList();
        assertEquals(null, folder("INBOX/Jobs"));
    }

    @Test
    public void aRenamedSubFolderStaysUnderItsParent() throws Exception {
        shadowOf(activity).clickMenuItem(R.id.menu_create_folder);
        // A nested name: Receipts/2024 becomes INBOX/Receipts/2024.
        answer("Receipts/2024");
        Screens.await("INBOX/Receipts/2024 on the server", () -> server.folders(USER).contains("INBOX/Receipts/2024"));
        syncFolderList();

        openFolder("INBOX/Receipts/2024").findPreference("rename_folder").performClick();
        // Renaming keeps the parent path: Old gives INBOX/Receipts/Old, not INBOX/Old.
        answer("Old");
        Screens.await("INBOX/Receipts/Old on the server", () -> server.folders(USER).contains("INBOX/Receipts/Old"));
    }

    /** The drawer's list: the folders FolderViewModel reads from Room. */
    private List<Folder> folders() {
        // getValue gives the last list delivered, which can lag behind the database until
        // syncFolderList has waited.
        return activity.getModel().getFolders().getValue();
    }

    private Folder folder(String fullname) {
        for (Folder f : folders()) {
            // Matches the full name exactly and returns null when it is absent, which the rename
            // and delete tests assert.
            if (f.getFullname().equals(fullname)) return f;
        }
        return null;
    }

    /** A folder-list sync as MailSyncWorker runs it: off the main thread, where Room allows queries. */
    private void syncFolderList() throws Exception {
        // Sync key 8 with no folder; the sync must report no error.
        assertFalse(Syncs.sync(context, account, 8, null).hasError());
        // Room hands the rows to LiveData through its own executor: wait for the stored ones
        List<List<Folder>> stored = new ArrayList<>();
        // Reads the DAO on its own thread because Room refuses the main thread; the LiveData must
        // come to show this same list.
        Thread read = new Thread(() -> stored.add(activity.getModel().foldersRepository.getDao().javaGetFolders(account.name)));
        read.start();
        // Waits at most 10 s. If the read added no list, stored.get(0) throws inside await, which
        // fails the test.
        read.join(10_000);
        Screens.await("the stored folders listed", () -> stored.get(0).equals(folders()));
    }

    private SelectedFolderPreferences openFolder(String fullname) throws Exception {
        // The stored Folder is converted back to what the screen takes, so the folder must already
        // be in the list.
        activity.onFolderSelected(FolderRepository.Companion.fromDBObject(folder(fullname)));
        // Idling commits the fragment transaction so the settings fragment can be found.
        idle();
        return (SelectedFolderPreferences) activity.getSupportFragmentManager().findFragmentById(R.id.folder_settings_fragment);
    }

    /** Types text into the dialog on screen (if it asks for one) and confirms. */
    private void answer(String text) {
        // Takes the dialog shown most recently, which must be an AlertDialog.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        if (text != null) {
            // The first EditText found in the dialog's views gets the text.
            editText(dialog.getWindow().getDecorView()).setText(text);
        }
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    private static EditText editText(View view) {
        // Searches depth-first in child order, so the first EditText wins; returns null when there
        // is none.
        if (view instanceof EditText) return (EditText) view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                EditText e = editText(((ViewGroup) view).getChildAt(i));
                if (e != null) return e;
            }
        }
        return null;
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
