/*
 * Drives the app end to end under Robolectric: starts the mail server, installs contacts and
 * calendar providers, launches MainActivity, signs in through the authenticator's WebView,
 * delivers the result and waits for syncs to fill the list and drawer, then opens a message and
 * the composer. Robolectric starts no activity on its own, so after each click the next started
 * Intent is taken from the shadow application and that activity is built by hand. Queued
 * main-looper work and requested syncs likewise run only when idle() or runRequestedSyncs() is
 * called. Each screen's visible texts are printed and its decor view drawn to a PNG.
 */
package lv.inbox.start;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Bundle;
import android.os.Looper;
import android.provider.CalendarContract;
import android.provider.ContactsContract;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.recyclerview.widget.RecyclerView;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import lv.inbox.auth.InboxAccountAuthenticatorActivity;
import lv.inbox.mailapp.R;
import lv.inbox.mailapp.activity.compose.ComposeActivity;
import lv.inbox.mailapp.activity.main.MainActivity;
import lv.inbox.mailapp.activity.message.MessageActivity;
import lv.inbox.mailapp.util.AppConf;
import lv.inbox.testing.AppTestRunner;
import lv.inbox.testing.Screens;
import lv.inbox.testing.SignIn;
import lv.inbox.testing.StandIns;
import lv.inbox.testing.Syncs;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.jsoup.Jsoup;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAccountManager;
import org.robolectric.shadows.ShadowDialog;

import stubs.calendar.CalendarProviderStandIn;
import stubs.contacts.ContactsProviderStandIn;
import stubs.mailserver.MailServer;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start (README): runs the app as the launcher does against the stand-in servers, signs in as
 * alice, and prints and draws each screen to app/target/start/. Not a test: surefire's default
 * includes don't match its name, so only the start command runs it.
 */
@RunWith(AppTestRunner.class)
@Config(qualifiers = "w360dp-h640dp")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

    /**
     * The name the login page receives; the account added afterwards must carry it, which the
     * check before completeAddAccount compares.
     */
    private static final String USER = "alice@mail.example";
    private static final String PASSWORD = "alice-secret";

    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void start() throws Exception {
        // Retries for up to two minutes while the port is taken, before anything else is set up.
        startMailServer(120_000);
        StandIns.setUpDevice(context);
        // Registers these classes for the two platform authorities, so the app's queries there are
        // answered by them.
        Robolectric.setupContentProvider(ContactsProviderStandIn.class, ContactsContract.AUTHORITY);
        Robolectric.setupContentProvider(CalendarProviderStandIn.class, CalendarContract.AUTHORITY);
        // Read once so that the login intent and the account lookup after sign-in use the same
        // type.
        String accountType = new AppConf(context).getAccountType();

        // The launcher's part: MainActivity finds no account and asks AccountManager to add one.
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setClass(context, MainActivity.class);
        // setup() takes the activity through create, start and resume before returning.
        MainActivity first = Robolectric.buildActivity(MainActivity.class, launch).setup().get();

        // The system's part: the authenticator's login activity is started over it.
        SignIn.Result answer = new SignIn.Result();
        // answer receives the login activity's result bundle through the authenticator response
        // and is checked before completeAddAccount.
        Intent loginIntent = SignIn.addAccountIntent(context, accountType, answer);
        InboxAccountAuthenticatorActivity login = Robolectric.buildActivity(InboxAccountAuthenticatorActivity.class, loginIntent).setup().get();
        // find walks depth first, so this is the first WebView in the login window's tree.
        WebView webView = find(login.getWindow().getDecorView(), WebView.class).get(0);
        // A WebView draws no page under Robolectric: the page it loaded is printed from its HTML.
        String page = fetchText(shadowOf(webView).getLastLoadedUrl());
        show("signin", login, "web page: " + page);

        // The browser's part, then the app's own permission question (answered "no").
        SignIn.submitLogin(webView, USER, PASSWORD);
        // Waits up to 10 s for AccountManager to hold an account of this type named USER.
        Account account = SignIn.awaitAccount(context, accountType, USER, 10_000);
        Dialog ask = awaitDialog();
        printDialog("signin-dialog", ask);
        ((androidx.appcompat.app.AlertDialog) ask).getButton(android.content.DialogInterface.BUTTON_NEGATIVE).performClick();
        // Lets the click's dismissal and anything it posted run before the flow continues.
        idle();

        // The system hands the login activity's result (through the authenticator response) to
        // MainActivity's addAccount callback.
        if (answer.bundle == null || !account.name.equals(answer.bundle.getString(AccountManager.KEY_ACCOUNT_NAME))) {
            // Without a result naming this account, completing the future would report an account
            // the login never returned.
            throw new AssertionError("the login activity gave no result for " + account.name + ": " + answer.bundle);
        }
        // Delivers the result to MainActivity's pending addAccount call; started() below then
        // takes the MainActivity intent that follows.
        completeAddAccount(account);
        Intent restart = started(MainActivity.class);
        MainActivity main = Robolectric.buildActivity(MainActivity.class, restart).setup().get();
        // Up to 20 s for the syncs to fill the message list and the drawer's folders.
        awaitMainScreen(main, 20_000);

        show("main-list", main, null);
        DrawerLayout drawer = main.findViewById(R.id.root);
        // Without animation, so one idle settles the drawer before it is drawn.
        drawer.openDrawer(GravityCompat.START, false);
        idle();
        show("main", main, null);
        drawer.closeDrawer(GravityCompat.START, false);
        idle();

        // A message opened from the list, as the user taps its row.
        RecyclerView list = main.findViewById(R.id.message_list);
        // findViewHolderForAdapterPosition returns null for a row that is not laid out, so the
        // first row must already be on screen.
        list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.message_list_item).performClick();
        idle();
        Intent open = started(MessageActivity.class);
        MessageActivity message = Robolectric.buildActivity(MessageActivity.class, open).setup().get();
        // Syncs enqueued by the new activity run once here, so the screen is drawn after their
        // results.
        runRequestedSyncs();
        show("message", message, null);

        // Compose, from the list's button.
        main.findViewById(R.id.fab).performClick();
        // The click's work must run before started() reads the queue of started intents.
        idle();
        Intent compose = started(ComposeActivity.class);
        ComposeActivity composer = Robolectric.buildActivity(ComposeActivity.class, compose).setup().get();
        idle();
        show("compose", composer, null);
    }

    /** Another run (a test JVM) may hold the stand-in's port for a while. */
    private static MailServer startMailServer(long timeoutMillis) throws Exception {
        // Only BindException is retried, at once and with a message each time; past the deadline
        // it is rethrown, and any other failure propagates on the first try.
        long deadline = System.currentTimeMillis() + timeoutMillis;
        while (true) {
            try {
                return StandIns.startMailServer();
            } catch (java.net.BindException e) {
                if (System.currentTimeMillis() > deadline) {
                    throw e;
                }
                System.out.println("[start] port " + MailServer.DEFAULT_PORT + " busy, waiting");
            }
        }
    }

    /** The next activity started of that class; others started before it are printed and passed. */
    private Intent started(Class<?> type) {
        // Each call consumes intents from the shadow's queue, so intents skipped here, including
        // ones with no component, cannot be fetched again; an empty queue ends the search with an
        // AssertionError.
        while (true) {
            Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            if (intent == null) {
                throw new AssertionError("no " + type.getSimpleName() + " started");
            }
            if (intent.getComponent() != null && intent.getComponent().getClassName().equals(type.getName())) {
                return intent;
            }
            System.out.println("[start] also started: " + intent);
        }
    }

    /** Completes Robolectric's pending addAccount future with the account the authenticator added. */
    private void completeAddAccount(Account account) throws Exception {
        // Registers the account's type as an authenticator, then reaches into the shadow's private
        // static pendingAddFuture, the future the addAccount call waits on, and writes the account
        // name into its result bundle.
        ShadowAccountManager am = shadowOf(AccountManager.get(context));
        am.addAuthenticator(account.type);
        Field pending = ShadowAccountManager.class.getDeclaredField("pendingAddFuture");
        pending.setAccessible(true);
        // Static field, so it is read with a null owner; with no addAccount pending it is null.
        Object future = pending.get(null);
        Field result = future.getClass().getDeclaredField("resultBundle");
        result.setAccessible(true);
        ((Bundle) result.get(future)).putString(AccountManager.KEY_ACCOUNT_NAME, account.name);
        Method start = null;
        // Takes the last declared method named start with one parameter; invoking it delivers the
        // filled future.
        for (Method m : ShadowAccountManager.class.getDeclaredMethods()) {
            if (m.getName().equals("start") && m.getParameterCount() == 1) {
                start = m;
            }
        }
        start.setAccessible(true);
        start.invoke(am, future);
        // Reset after delivery, so the shadow's static state no longer holds this future.
        pending.set(null, null);
        // Runs the callback the delivery posted to the main looper.
        idle();
    }

    /** What WorkManager does with the MailSyncWorker requests enqueued so far. */
    private void runRequestedSyncs() throws Exception {
        // Idling first runs posted tasks, so the work they enqueue is in place before
        // Syncs.runRequested.
        idle();
        Syncs.runRequested(context, 0);
    }

    /**
     * Runs the syncs the app requests (and those their results lead to, like the folder list once
     * the message list has loaded) until the list shows rows and the drawer folders.
     */
    private void awaitMainScreen(Activity activity, long timeoutMillis) throws Exception {
        long deadline = System.currentTimeMillis() + timeoutMillis;
        while (true) {
            // Each round runs the syncs requested so far, including those the previous results led
            // to, then checks both lists; rounds are 50 ms apart and a timeout reports both
            // counts.
            runRequestedSyncs();
            RecyclerView list = activity.findViewById(R.id.message_list);
            RecyclerView drawer = activity.findViewById(R.id.material_drawer_recycler_view);
            // the drawer's first row is the account header
            if (count(list) > 0 && count(drawer) > 1) {
                return;
            }
            if (System.currentTimeMillis() > deadline) {
                throw new AssertionError("list rows " + count(list) + ", drawer rows " + count(drawer));
            }
            Thread.sleep(50);
        }
    }

    private static int count(RecyclerView view) {
        // A view or adapter that is not there yet counts as zero rows, so the check can run before
        // layout.
        return view == null || view.getAdapter() == null ? 0 : view.getAdapter().getItemCount();
    }

    private Dialog awaitDialog() {
        // Returns whichever dialog is latest once one is showing.
        Screens.await("a dialog", () -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        return ShadowDialog.getLatestDialog();
    }

    private static void idle() {
        // Runs the main-looper tasks that are due; delayed ones stay queued.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String fetchText(String url) throws IOException {
        // Loads the page a second time with its own OkHttp client and keeps only the text Jsoup
        // extracts; try-with-resources closes the response.
        try (Response r = new OkHttpClient().newCall(new Request.Builder().url(url).build()).execute()) {
            return Jsoup.parse(r.body().string()).text();
        }
    }

    private void printDialog(String name, Dialog dialog) {
        System.out.println("[start] screen " + name + ":");
        // The same text walk as show, without a picture.
        for (String text : texts(dialog.getWindow().getDecorView())) {
            System.out.println("[start]   " + text);
        }
    }

    /** Prints the screen's texts and saves its picture as app/target/start/NAME.png. */
    private void show(String name, Activity activity, String extra) throws IOException {
        View root = activity.getWindow().getDecorView();
        System.out.println("[start] screen " + name + " (" + activity.getClass().getSimpleName() + "):");
        if (extra != null) {
            System.out.println("[start]   " + extra);
        }
        for (String text : texts(root)) {
            System.out.println("[start]   " + text);
        }
        // Bitmap.createBitmap rejects a zero size, so a view not yet laid out gives a 1×1 picture
        // rather than an exception.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // Relative to the working directory, so the files land in app/target/start when the build
        // runs from the app module; if mkdirs fails, the FileOutputStream throws.
        File dir = new File("target/start");
        dir.mkdirs();
        File file = new File(dir, name + ".png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality argument has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("[start]   picture: " + file.getAbsolutePath());
    }

    /** The shown texts, a list row (RecyclerView child) to a line. */
    private static List<String> texts(View view) {
        List<String> out = new ArrayList<>();
        collect(view, out, "");
        return out;
    }

    private static void collect(View view, List<String> out, String indent) {
        // GONE or INVISIBLE prunes the whole subtree, children included.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            CharSequence t = ((TextView) view).getText();
            if (t != null && t.length() > 0) {
                // Newlines become spaces, so each text stays on one printed line.
                out.add(indent + t.toString().replace('\n', ' '));
            }
        }
        if (view instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) view;
            boolean rows = view instanceof RecyclerView;
            for (int i = 0; i < g.getChildCount(); i++) {
                if (rows) {
                    List<String> row = new ArrayList<>();
                    // Each laid-out RecyclerView child is gathered on its own and printed as one
                    // line, e.g. texts A and B give "row: A | B"; empty rows are dropped, and only
                    // laid-out rows appear, not every adapter item.
                    collect(g.getChildAt(i), row, "");
                    if (!row.isEmpty()) {
                        out.add(indent + "row: " + String.join(" | ", row));
                    }
                } else {
                    collect(g.getChildAt(i), out, indent);
                }
            }
        }
    }

    private static <T extends View> List<T> find(View view, Class<T> type) {
        List<T> out = new ArrayList<>();
        // Pre-order: a matching parent comes before its children, and earlier siblings before
        // later ones.
        if (type.isInstance(view)) {
            out.add(type.cast(view));
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                out.addAll(find(((ViewGroup) view).getChildAt(i), type));
            }
        }
        return out;
    }
}
