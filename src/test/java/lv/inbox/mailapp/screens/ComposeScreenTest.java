/*
 * Robolectric tests that drive the compose screen through to the MailServer started in setUp.
 * setUp also prepares the device through StandIns and signs in one account. Each test opens
 * ComposeActivity through Screens, acts on views, menus and dialogs, waits for the outbox through
 * awaitQueued, runs Syncs.sync and checks the server's folders or outbound list. Helpers build a
 * message (newMessage), attach a file through a picker result (attach), set Wi-Fi state (wifi),
 * read outbound recipients (outboundTo) and add device contact rows (data).
 */
package lv.inbox.mailapp.screens;

import android.Manifest;
import android.accounts.Account;
import android.app.Activity;
import android.app.Application;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Looper;
import android.provider.ContactsContract;
import android.view.inputmethod.CompletionInfo;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.ListFragment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import eu.inbox.mailapp.R;
import lv.inbox.mailapp.MailAppApplication;
import lv.inbox.mailapp.activity.compose.ComposeActivity;
import lv.inbox.mailapp.activity.compose.ComposeFragment;
import lv.inbox.mailapp.activity.compose.ContactsCompletionView;
import lv.inbox.mailapp.activity.contact.ContactsPickerActivity;
import lv.inbox.mailapp.util.Prefs;
import lv.inbox.testing.Accounts;
import lv.inbox.testing.AppTestRunner;
import lv.inbox.testing.Screens;
import lv.inbox.testing.StandIns;
import lv.inbox.testing.Syncs;

import stubs.contacts.ContactsProviderStandIn;
import stubs.mailserver.MailServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(AppTestRunner.class)
public class ComposeScreenTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private MailServer server;
    private Account alice;

    @Before
    public void setUp() throws Exception {
        // Each test gets a fresh server, device setup and signed-in account; that account is the
        // sender in newMessage.
        server = StandIns.startMailServer();
        StandIns.setUpDevice(app);
        alice = Accounts.signIn(app, server, "alice@mail.example");
    }

    private ComposeFragment newMessage(String to, String subject) {
        // The account is passed by name in the Prefs.ACTIVE_USER extra; recipients are appended to
        // the field, the subject replaced.
        ComposeFragment compose = Screens.compose(new Intent(app, ComposeActivity.class).putExtra(Prefs.ACTIVE_USER, alice.name));
        ((EditText) compose.getView().findViewById(R.id.compose_input_to)).append(to);
        ((EditText) compose.getView().findViewById(R.id.compose_input_subject)).setText(subject);
        return compose;
    }

    private void awaitQueued(int count) {
        // Passes Screens.await a label and a condition that the queued list holds exactly count
        // entries.
        Screens.await(count + " queued", () -> Screens.queued(app).size() == count);
    }

    @Test
    public void newMessageWithAnAttachmentReachesTheRecipientsInbox() throws Exception {
        // Recipients on two domains: one is checked in its INBOX on the server, the other in the
        // outbound list.
        ComposeFragment compose = newMessage("bob@mail.example,carol@other.example,", "Holiday photos");
        attach(compose, "list.txt");

        Screens.menu(compose.getActivity(), R.id.compose_send);
        awaitQueued(1);
        Syncs.sync(app, alice, 1024, null);

        assertTrue(Screens.queued(app).isEmpty());
        assertTrue(Screens.onServer(server, "bob@mail.example", "INBOX", "Holiday photos"));
        // Searches the folder's string form for the JSON flag, so the message must have reached
        // the server with its attachment.
        assertTrue(server.folder("bob@mail.example", "INBOX").toString().contains("\"hasAttachments\":true"));
        // List.toString form; only that recipient is expected among the outbound entries for this
        // subject.
        assertEquals("[carol@other.example]", outboundTo("Holiday photos"));
    }

    private void attach(ComposeFragment compose, String name) throws Exception {
        // Grants storage read permission, triggers the attach menu item, and takes the intent the
        // fragment started for a result.
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        compose.onOptionsItemSelected(new RoboMenuItem(R.id.compose_add_attachment));
        Intent picker = shadowOf(compose.getActivity()).getNextStartedActivityForResult().intent;
        File file = new File(app.getFilesDir(), name);
        Files.write(file.toPath(), "sun cream".getBytes(StandardCharsets.UTF_8));
        // Answers that intent with RESULT_OK and a file URI, as a picker would.
        shadowOf(compose.getActivity()).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
        // Waits until the attachments list has at least one group.
        Screens.await("the attachment in the list", () -> ((android.widget.ExpandableListView) compose.getView()
                .findViewById(R.id.compose_attachments_list)).getExpandableListAdapter().getGroupCount() > 0);
    }

    // On mobile data, with attachments allowed on Wi-Fi only, "just put in outbox" holds the
    // message; it goes out once Wi-Fi is back.
    @Test
    public void aMessageHeldForWifiIsSentWhenWifiIsBack() throws Exception {
        // Wi-Fi only for attachments and Wi-Fi off, so sending shows the dialog whose neutral
        // button is pressed below.
        MailAppApplication.getComponent(app).prefs().setAttachmentDataNewtork(Prefs.ATTACHMENT_DATA_NETWORK_WIFI_ONLY);
        wifi(false);
        ComposeFragment compose = newMessage("bob@mail.example,", "Scans");
        attach(compose, "scan.txt");
        Screens.menu(compose.getActivity(), R.id.compose_send);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        awaitQueued(1);
        Syncs.sync(app, alice, 1024, null);
        // A sync without Wi-Fi leaves the message queued.
        assertEquals(1, Screens.queued(app).size());

        wifi(true);
        // The same sync with Wi-Fi reported connected delivers it.
        Syncs.sync(app, alice, 1024, null);
        assertTrue(Screens.onServer(server, "bob@mail.example", "INBOX", "Scans"));
    }

    private void wifi(boolean connected) {
        // Replaces the Wi-Fi network info in the shadow ConnectivityManager with a connected or
        // disconnected instance.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setNetworkInfo(ConnectivityManager.TYPE_WIFI,
                ShadowNetworkInfo.newInstance(connected ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED,
                        ConnectivityManager.TYPE_WIFI, 0, true, connected ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED));
    }

    private String outboundTo(String subject) {
        List<String> to = new ArrayList<>();
        for (String[] sent : server.outbound()) {
            // Each outbound entry is a String array; entries whose field 2 equals the subject add
            // field 1, and the result is the list's toString form such as [x, y].
            if (sent[2].equals(subject)) to.add(sent[1]);
        }
        return to.toString();
    }

    @Test
    public void aFileOfTheAppsOwnStorageSharedByAnotherAppIsNotAttached() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        // A file in the app's own cache directory, offered through ACTION_SEND as if another app
        // shared it; no attachment may result.
        File cached = new File(app.getCacheDir(), "other.eml");
        Files.write(cached.toPath(), "private".getBytes(StandardCharsets.UTF_8));
        ComposeFragment compose = Screens.compose(new Intent(Intent.ACTION_SEND, null, app, ComposeActivity.class)
                .putExtra(Intent.EXTRA_STREAM, Uri.fromFile(cached)));
        // Gives background work half a second, then runs what it posted to the main looper before
        // the count is read.
        Thread.sleep(500);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, ((android.widget.ExpandableListView) compose.getView()
                .findViewById(R.id.compose_attachments_list)).getExpandableListAdapter().getGroupCount());
    }

    @Test
    public void backSavesADraft() throws Exception {
        ComposeFragment compose = newMessage("bob@mail.example,", "Unfinished");
        // The back press shows a dialog; its positive button queues one item, which the sync
        // stores in the sender's INBOX/draft folder.
        compose.getActivity().onBackPressed();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        awaitQueued(1);
        Syncs.sync(app, alice, 1024, null);
        assertTrue(Screens.onServer(server, "alice@mail.example", "INBOX/draft", "Unfinished"));
    }

    @Test
    public void mailtoLinkFromAnotherAppFillsTheFields() throws Exception {
        // The mailto URI carries to, subject, a percent-encoded body (%20 becomes a space) and two
        // cc addresses; only the to address appears among the recipients.
        ComposeFragment compose = Screens.compose(new Intent(Intent.ACTION_VIEW,
                Uri.parse("mailto:bob@mail.example?subject=Dinner&body=At%20eight&cc=a@x.example,b@y.example")).setClass(app, ComposeActivity.class));
        assertEquals("[bob@mail.example]", Screens.recipients(compose).toString());
        assertEquals("Dinner", Screens.subject(compose));
        assertTrue(Screens.body(compose).contains("At eight"));

        Screens.menu(compose.getActivity(), R.id.compose_send);
        awaitQueued(1);
        Syncs.sync(app, alice, 1024, null);
        // The cc addresses reach the outbound list, expected in the URI's order.
        assertEquals("[a@x.example, b@y.example]", outboundTo("Dinner"));

        // other apps give the recipients as a String[]
        ComposeFragment shared = Screens.compose(new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:"), app, ComposeActivity.class)
                .putExtra(Intent.EXTRA_EMAIL, new String[]{"bob@mail.example", "carol@elsewhere.example"}));
        assertEquals("[bob@mail.example, carol@elsewhere.example]", Screens.recipients(shared).toString());
    }

    @Test
    public void sendLaterQueuesTheMessageUntilItsTime() throws Exception {
        ComposeFragment compose = newMessage("bob@mail.example,", "Tomorrow");
        Screens.menu(compose.getActivity(), R.id.menu_send_later);
        // The send-later picker is the fragment tagged dialog; its date is set one day ahead and
        // confirmed.
        DialogFragment picker = (DialogFragment) compose.getActivity().getSupportFragmentManager().findFragmentByTag("dialog");
        Calendar tomorrow = Calendar.getInstance();
        tomorrow.add(Calendar.DAY_OF_MONTH, 1);
        ((DatePicker) picker.getDialog().findViewById(R.id.datePicker)).updateDate(
                tomorrow.get(Calendar.YEAR), tomorrow.get(Calendar.MONTH), tomorrow.get(Calendar.DAY_OF_MONTH));
        ((AlertDialog) picker.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        awaitQueued(1);
        // The first queued value must be more than 12 hours (43,200,000 ms) after now, which a
        // date one day ahead meets.
        assertTrue(Screens.queued(app).get(0) > System.currentTimeMillis() + 12 * 3600_000L);
        Syncs.sync(app, alice, 1024, null);
        // A sync before that time leaves it queued and nothing reaches the recipient.
        assertEquals(1, Screens.queued(app).size());
        assertFalse(Screens.onServer(server, "bob@mail.example", "INBOX", "Tomorrow"));

        // its time comes: the next periodic sync sends it
        ContentValues due = new ContentValues();
        // Sets send_on one second in the past on every outbox row (null selection), so the next
        // sync finds the message due.
        due.put("send_on", System.currentTimeMillis() - 1000);
        app.getContentResolver().update(Screens.OUTBOX, due, null, null);
        Syncs.sync(app, alice, 0, null);
        assertTrue(Screens.queued(app).isEmpty());
        assertTrue(Screens.onServer(server, "bob@mail.example", "INBOX", "Tomorrow"));
    }

    @Test
    public void sendingWithNoValidRecipientShowsItsMessageAndQueuesNothing() {
        // Empty recipient field; the menu handler is called directly and the looper idled so the
        // toast is shown.
        ComposeFragment compose = newMessage("", "Nobody");
        compose.onOptionsItemSelected(new RoboMenuItem(R.id.compose_send));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(app.getString(R.string.address_is_invalid), ShadowToast.getTextOfLatestToast());
        assertTrue(Screens.queued(app).isEmpty());
    }

    @Test
    public void withTwoAccountsAndNoneActiveTheUserPicksOne() {
        // A second account is signed in and the active user cleared, so ComposeActivity started
        // without an account extra shows a chooser.
        Accounts.signIn(app, server, "bob@mail.example");
        Prefs prefs = MailAppApplication.getComponent(app).prefs();
        prefs.removeActiveUser();
        ComposeActivity activity = Robolectric.buildActivity(ComposeActivity.class, new Intent(app, ComposeActivity.class)).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog chooser = (AlertDialog) ShadowDialog.getLatestDialog();
        ListView accounts = chooser.getListView();
        int bob = 0;
        // Finds the second account's position in the chooser's adapter instead of assuming an
        // order.
        while (!((Account) accounts.getAdapter().getItem(bob)).name.equals("bob@mail.example")) {
            bob++;
        }
        // performItemClick needs a row view, taken from the adapter.
        accounts.performItemClick(accounts.getAdapter().getView(bob, null, accounts), bob, bob);
        Screens.await("the compose screen", () -> activity.getSupportFragmentManager().findFragmentById(R.id.compose_fragment) != null);
        // The pick makes that account the active user and opens the compose fragment.
        assertEquals("bob@mail.example", prefs.getActiveUser());
    }

    @Test
    public void contactsPickedOnTheDeviceFillTheRecipients() throws Exception {
        // Registers the provider class for the contacts authority, then adds a raw contact with no
        // account and an email data row for it.
        Robolectric.setupContentProvider(ContactsProviderStandIn.class, ContactsContract.AUTHORITY);
        long raw = ContentUris.parseId(app.getContentResolver().insert(ContactsContract.RawContacts.CONTENT_URI, new ContentValues()));
        data(raw, ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE, ContactsContract.CommonDataKinds.Email.ADDRESS, "carol@other.example");
        shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS);

        ComposeFragment compose = newMessage("", "Hello Carol");
        // The add button starts the contact picker for a result; that same intent builds the
        // picker activity.
        compose.getView().findViewById(R.id.add_to_button).performClick();
        Intent pick = shadowOf(compose.getActivity()).getNextStartedActivityForResult().intent;
        ContactsPickerActivity picker = Robolectric.buildActivity(ContactsPickerActivity.class, pick).setup().get();
        // declines the offer to turn on contact sync
        Screens.await("the offer", () -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        Screens.await("the contact list", () -> picker.getSupportFragmentManager().findFragmentById(R.id.fragment_container) != null);
        ListView contacts = ((ListFragment) picker.getSupportFragmentManager().findFragmentById(R.id.fragment_container)).getListView();
        // Each poll measures and lays out the list, since a ListView creates its row views only
        // during layout.
        Screens.await("the device's contact listed", () -> {
            contacts.measure(0, 0);
            contacts.layout(0, 0, 480, 1600);
            return contacts.getChildCount() > 0;
        });
        // Selects the first row, then confirms with the picker's OK menu item.
        contacts.getChildAt(0).performClick();
        picker.onOptionsItemSelected(new RoboMenuItem(R.id.contact_picker_ok));

        // Hands the picker's result code and intent back to the compose activity as the answer to
        // its request.
        shadowOf(compose.getActivity()).receiveResult(pick, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
        assertEquals("[carol@other.example]", Screens.recipients(compose).toString());
    }

    @Test
    public void aSuggestionPickedFromTheAutocompleteBecomesARecipient() {
        Robolectric.setupContentProvider(ContactsProviderStandIn.class, ContactsContract.AUTHORITY);
        // This raw contact belongs to the signed-in account and gets a display name and an email.
        ContentValues account = new ContentValues();
        account.put(ContactsContract.RawContacts.ACCOUNT_NAME, alice.name);
        account.put(ContactsContract.RawContacts.ACCOUNT_TYPE, alice.type);
        long raw = ContentUris.parseId(app.getContentResolver().insert(ContactsContract.RawContacts.CONTENT_URI, account));
        data(raw, ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE, ContactsContract.CommonDataKinds.StructuredName.DISPLAY_NAME, "Carol Clark");
        data(raw, ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE, ContactsContract.CommonDataKinds.Email.ADDRESS, "carol@other.example");
        shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS);

        // Caro is a prefix of the contact's name, typed into the recipients field.
        ComposeFragment compose = newMessage("Caro", "Hello Carol");
        ContactsCompletionView to = compose.getView().findViewById(R.id.compose_input_to);
        Screens.await("the suggestion", () -> to.getAdapter().getCount() > 0);
        // the view shows it in a window Robolectric keeps invisible, so it is shown here
        to.showDropDown();
        // picked as from the keyboard's suggestion strip
        to.onCommitCompletion(new CompletionInfo(0, 0, null));
        assertEquals("[carol@other.example]", Screens.recipients(compose).toString());
    }

    /** A data row of a device contact. */
    private void data(long raw, String mimetype, String column, String value) {
        // One Data row linking a raw contact to a mimetype and a single column value.
        ContentValues v = new ContentValues();
        v.put(ContactsContract.Data.RAW_CONTACT_ID, raw);
        v.put(ContactsContract.Data.MIMETYPE, mimetype);
        v.put(column, value);
        app.getContentResolver().insert(ContactsContract.Data.CONTENT_URI, v);
    }
}
