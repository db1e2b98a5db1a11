package lv.inbox.testing;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.ContentResolver;
import android.content.ContentProviderClient;
import android.content.Context;
import android.content.SyncResult;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.os.Parcel;
import android.os.Parcelable;

import androidx.work.WorkInfo;
import androidx.work.impl.WorkDatabase;
import androidx.work.impl.WorkManagerImpl;
import androidx.work.impl.model.WorkSpec;

import android.content.Intent;
import android.widget.EditText;

import androidx.fragment.app.Fragment;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import com.google.gson.JsonElement;

import org.robolectric.Robolectric;

import eu.inbox.mailapp.R;
import jp.wasabeef.richeditor.RichEditor;
import stubs.mailserver.MailServer;
import lv.inbox.mailapp.activity.compose.ComposeActivity;
import lv.inbox.mailapp.activity.compose.ComposeFragment;
import lv.inbox.mailapp.activity.compose.ContactsCompletionView;
import lv.inbox.mailapp.rest.model.Contact;

import lv.inbox.mailapp.MailAppApplication;
import lv.inbox.mailapp.sync.MailSyncAdapter;
import lv.inbox.mailapp.util.AppConf;
import lv.inbox.v2.sync.MailSyncWorker;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

/**
 * Support for the screen tests: runs a mail sync the way MailSyncWorker does (WorkManager runs no
 * worker deterministically here) and waits for work on Rx's io threads.
 */
public final class Screens {

    public static final Uri ENVELOPES = Uri.parse("content://eu.inbox.provider/envelope");
    public static final Uri OUTBOX = Uri.parse("content://eu.inbox.provider/outbox");

    private Screens() {
    }

    /**
     * A signed-in account made the way InboxAccountAuthenticatorActivity makes it on success:
     * refresh token as password, access token as auth token, the active user, syncable.
     */
    public static Account signedIn(Context context, MailServer server, String user) {
        AppConf appConf = MailAppApplication.getComponent(context).appConf();
        String[] tokens = server.issueTokens(user);
        Account account = new Account(user, appConf.getAccountType());
        AccountManager am = AccountManager.get(context);
        am.addAccountExplicitly(account, tokens[1], null);
        am.setAuthToken(account, appConf.getAccountType(), tokens[0]);
        MailAppApplication.getComponent(context).prefs().setActiveUser(user);
        ContentResolver.setIsSyncable(account, appConf.getContentAuthority(), 1);
        return account;
    }

    /** MailSyncWorker.doWork's call, with the request's SYNC_KEY and FOLDER_KEY. */
    public static SyncResult sync(Context context, Account account, int syncKey, String folder) {
        Bundle extras = new Bundle();
        extras.putInt("SYNC_KEY", syncKey);
        extras.putString("FOLDER_KEY", folder);
        return sync(context, account, extras);
    }

    /**
     * The scheduler's part for the sync requests the app enqueued (WorkManager's own scheduler
     * takes Robolectric's process for a secondary one and runs nothing): each enqueued
     * MailSyncWorker request is marked done and its sync run as MailSyncWorker.doWork runs it.
     * Returns how many ran.
     */
    public static int runRequestedSyncs(Context context) {
        WorkDatabase db = WorkManagerImpl.getInstance(context).getWorkDatabase();
        List<WorkSpec> specs = new ArrayList<>();
        // Room refuses the main thread, which is the test's
        Thread query = new Thread(() -> {
            for (WorkSpec spec : db.workSpecDao().getAllEligibleWorkSpecsForScheduling(100)) {
                if (spec.state == WorkInfo.State.ENQUEUED && spec.workerClassName.equals(MailSyncWorker.class.getName())) {
                    db.workSpecDao().setState(WorkInfo.State.SUCCEEDED, spec.id);
                    specs.add(spec);
                }
            }
        });
        query.start();
        try {
            query.join();
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
        for (WorkSpec spec : specs) {
            sync(context, unmarshall(spec.input.getByteArray(MailSyncWorker.KEY_ACCOUNT), Account.CREATOR),
                    unmarshall(spec.input.getByteArray(MailSyncWorker.KEY_PARCEL), Bundle.CREATOR));
        }
        return specs.size();
    }

    private static <T> T unmarshall(byte[] bytes, Parcelable.Creator<T> creator) {
        Parcel parcel = Parcel.obtain();
        try {
            parcel.unmarshall(bytes, 0, bytes.length);
            parcel.setDataPosition(0);
            return creator.createFromParcel(parcel);
        } finally {
            parcel.recycle();
        }
    }

    private static SyncResult sync(Context context, Account account, Bundle extras) {
        SyncResult result = new SyncResult();
        try (ContentProviderClient client = context.getContentResolver().acquireContentProviderClient("eu.inbox.provider")) {
            new MailSyncAdapter(context, true, false).onPerformSync(account, extras, "eu.inbox.provider", client, result);
        }
        return result;
    }

    /** Idles the main looper until the condition holds, for at most 10 s. */
    public static void await(String what, BooleanSupplier condition) {
        long deadline = System.currentTimeMillis() + 10_000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > deadline) {
                throw new AssertionError("timed out waiting for " + what);
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Starts ComposeActivity with the intent and returns its fragment once it is up. */
    public static ComposeFragment compose(Intent intent) {
        assertNotNull("an activity was started", intent);
        ComposeActivity activity = Robolectric.buildActivity(ComposeActivity.class, intent).setup().get();
        ComposeFragment[] fragment = new ComposeFragment[1];
        await("the compose fragment", () -> {
            Fragment f = activity.getSupportFragmentManager().findFragmentById(R.id.compose_fragment);
            fragment[0] = f instanceof ComposeFragment && f.getView() != null ? (ComposeFragment) f : null;
            return fragment[0] != null;
        });
        return fragment[0];
    }

    public static String subject(ComposeFragment compose) {
        return ((EditText) compose.getView().findViewById(R.id.compose_input_subject)).getText().toString();
    }

    /** The addresses of the To field's tokens. */
    public static List<String> recipients(ComposeFragment compose) {
        List<String> emails = new ArrayList<>();
        for (Contact c : ((ContactsCompletionView) compose.getView().findViewById(R.id.compose_input_to)).getObjects()) {
            emails.add(c.getEmail());
        }
        return emails;
    }

    public static String body(ComposeFragment compose) {
        return String.valueOf(((RichEditor) compose.getView().findViewById(R.id.compose_input_message)).getHtml());
    }

    /** The next activity started for that class, skipping others (permission requests). */
    public static Intent started(Context context, Class<?> activity) {
        Intent[] found = new Intent[1];
        await(activity.getSimpleName() + " started", () -> {
            for (Intent i; (i = shadowOf((android.app.Application) context.getApplicationContext()).getNextStartedActivity()) != null; ) {
                if (i.getComponent() != null && i.getComponent().getClassName().equals(activity.getName())) {
                    found[0] = i;
                    return true;
                }
            }
            return false;
        });
        return found[0];
    }

    /** The local envelope row id of the message with that subject in that folder, or -1. */
    public static long rowId(Context context, String folder, String subject) {
        try (Cursor c = context.getContentResolver().query(ENVELOPES, new String[]{"_id"},
                "folder = ? AND esubject = ?", new String[]{folder, subject}, null)) {
            return c != null && c.moveToFirst() ? c.getLong(0) : -1;
        }
    }

    /** send_on of the account's queued messages, in queue order. */
    public static List<Long> queued(Context context) {
        List<Long> sendOn = new ArrayList<>();
        try (Cursor c = context.getContentResolver().query(OUTBOX, new String[]{"send_on"}, null, null, "_id")) {
            while (c != null && c.moveToNext()) {
                sendOn.add(c.getLong(0));
            }
        }
        return sendOn;
    }

    /** True when a message with that subject is in the user's folder on the server. */
    public static boolean onServer(MailServer server, String user, String folder, String subject) {
        for (JsonElement e : server.folder(user, folder)) {
            if (subject.equals(e.getAsJsonObject().get("subject").getAsString())) {
                return true;
            }
        }
        return false;
    }
}
