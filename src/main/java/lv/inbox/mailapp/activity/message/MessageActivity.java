/*
 * Pages through mail messages one per screen. The intent supplies a row id, list position, folder,
 * filter and account, and loaderLoad uses them to pick a cursor, fetches it on an io thread and
 * hands it to both the envelope adapter and the pager adapter on the main thread. handleIntent
 * fills the shared cursor fields and must run before loaderLoad, whose lambda reads them. Moving
 * messages starts at the folder chooser callback, writes an operation-log entry and deletes the
 * local copy for each message, then asks the sync adapter to push the target folder and closes the
 * screen. Each resume clears the app's notifications.
 */
package lv.inbox.mailapp.activity.message;

import android.accounts.Account;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;

import androidx.appcompat.app.ActionBar;
import androidx.viewpager.widget.ViewPager;

import java.util.LinkedList;
import java.util.List;

import javax.inject.Inject;

import lv.inbox.android.avatar.AvatarProvider;
import lv.inbox.mailapp.MailAppApplication;
import lv.inbox.mailapp.R;
import lv.inbox.mailapp.activity.AppStateFragmentActivity;
import lv.inbox.mailapp.activity.main.EnvelopeCursorAdapter;
import lv.inbox.mailapp.activity.main.EnvelopeListFragment;
import lv.inbox.mailapp.dal.envelope.EnvelopeDataSource;
import lv.inbox.mailapp.dal.envelope.RXEnvelopeDataSource;
import lv.inbox.mailapp.dal.oplog.OpLogDataSource;
import lv.inbox.mailapp.dal.oplog.RXOpLogDataSource;
import lv.inbox.mailapp.notification.NotificationCounter;
import lv.inbox.mailapp.rest.model.EnvelopeKey;
import lv.inbox.mailapp.rest.model.Folder;
import lv.inbox.mailapp.sync.MailSyncAdapter;
import lv.inbox.mailapp.util.AppConf;
import lv.inbox.mailapp.util.Prefs;
import lv.inbox.mailapp.widget.FullScreenLoadingProgress;
import lv.inbox.v2.folders.FolderListFragment;
import lv.inbox.v2.folders.FolderRecyclerViewAdapter;
import lv.inbox.v2.folders.MoveToDialogFragment;

import org.jetbrains.annotations.Nullable;

import rx.Observable;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Func0;
import rx.schedulers.Schedulers;

/**
 * Shows single message in pager
 */

// TODO it uses EnvelopeListFragment.MESSAGE_LIST_LOADER_ID when loading cursor loader - do we need it or rather better create constant in MessageActivity?
public class MessageActivity extends AppStateFragmentActivity implements MoveToDialogFragment.FolderChooserDialogListener, FolderRecyclerViewAdapter.SelectedFolderProvider {
    private static final String TAG = MessageActivity.class.getName();
    /**
     * Bundle key under which the pager's current page survives recreation of the activity.
     */
    private static final String VISIBLE_ITEM = "VISIBLE_ITEM";
    /**
     * Row id of the envelope the intent points at, or -1 when the extra is absent; together with a
     * negative cursorPosition it selects the single-message cursor.
     */
    public long cursorEnvelopeRowId;
    /**
     * Pager index to show after a load, or -1 when the intent carries no position.
     */
    private int cursorPosition;
    private int cursorFlag;
    private String cursorQuery;
    private EnvelopeCursorAdapter cursorAdapter;
    private MessagePagerAdapter messagePagerAdapter;
    /**
     * Row ids to page through. The array starts empty and is replaced only when an intent carries
     * NEW_ROW_IDS, so an intent without them leaves the earlier array in place.
     */
    private long[] showRowIds = new long[0];
    private FullScreenLoadingProgress loadingProgress;
    private Account account;
    private ViewPager viewPager;
    /**
     * Progress shown while a move runs. It is separate from loadingProgress, which is hidden after
     * each cursor load.
     */
    private MessageFragment.FullScreenLoadingProgressWithBytesLoaded loading;
    /**
     * Page restored from saved state, where zero means none, so a saved first page and no saved
     * page take the same path in loaderLoad.
     */
    private int visibleItem = 0;
    private String cursorFolderName;
    @Inject
    public EnvelopeDataSource.Factory envelopeDatasource;
    @Inject
    public RXEnvelopeDataSource.Factory rxenvelopeDatasource;
    @Inject
    public AvatarProvider avatarProvider;

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Saves the current page so that onCreate can restore it into visibleItem; viewPager is
        // null only before onCreate has looked it up.
        super.onSaveInstanceState(outState);
        if (viewPager != null) {
            outState.putInt(VISIBLE_ITEM, viewPager.getCurrentItem());
        }
    }


    @Override
    public void onResume() {
        super.onResume();
        NotificationCounter notificationCounter = new NotificationCounter(getApplicationContext());
        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        MessageUtils.deleteSummeryNotification(notificationManager);
        // cancelAll removes every notification this app has posted, after MessageUtils has deleted
        // the summary one; the counter is then zeroed so that later counts start from nothing.
        notificationManager.cancelAll();

        notificationCounter.reset();
        // Reads the intent again on every resume to refresh the cursor fields and the account. It
        // does not reload the cursor itself.
        handleIntent(getIntent());
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.message_pager);
        // Injection must come before handleIntent, which reads appConf to build the Account.
        MailAppApplication.getComponent(this).inject(this);
        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setDefaultDisplayHomeAsUpEnabled(true);

        // Runs before the adapters are built, since they take account and cursorFolderName from
        // the fields it sets.
        handleIntent(getIntent());
        loading = new MessageFragment.FullScreenLoadingProgressWithBytesLoaded(this);
        messagePagerAdapter = new MessagePagerAdapter(this, getSupportFragmentManager(), appConf, account);
        cursorAdapter = new EnvelopeCursorAdapter(R.layout.message_list_item_compact, cursorFolderName, getApplicationContext(), null, false, appConf, avatarProvider, prefs);
        viewPager = (ViewPager) findViewById(R.id.pager);
        // The title change is posted to the pager's message queue, so it runs on the main thread
        // whichever thread the listener is called from.
        messagePagerAdapter.setTitleUpdateListener(s -> viewPager.post(() -> setTitle(s)));

        if (savedInstanceState != null) {
            visibleItem = savedInstanceState.getInt(VISIBLE_ITEM, 0);
        }
        // Built before loaderLoad because the load's success callback calls hide, which clears the
        // title to an empty string until the pager adapter reports a new one.
        loadingProgress = new FullScreenLoadingProgress(this) {
            @Override
            public void show() {
                MessageActivity.this.setTitle(R.string.loading);
                super.show();
            }

            @Override
            public void hide() {
                MessageActivity.this.setTitle("");
                super.hide();
            }
        };
        loaderLoad(EnvelopeListFragment.MESSAGE_LIST_LOADER_ID, cursorFlag, cursorQuery);
    }

    @Override
    public void onNewIntent(Intent intent) {
        // Takes the filter and account from the new intent and reloads the cursor with them. The
        // intent is kept, so onResume, which follows, reads it again and not the old one.
        setIntent(intent);
        handleIntent(intent);
        loaderLoad(EnvelopeListFragment.MESSAGE_LIST_LOADER_ID, this.cursorFlag, this.cursorQuery);
    }

    private void handleIntent(Intent intent) {
        cursorPosition = intent.getIntExtra(EnvelopeListFragment.ENVELOPE_POSITION, -1);
        cursorEnvelopeRowId = intent.getLongExtra(EnvelopeListFragment.ENVELOPE_ROWID, -1L);
        cursorFolderName = intent.getStringExtra(FolderListFragment.Companion.getSELECTED_FOLDER_NAME());
        cursorFlag = intent.getIntExtra("FILTER_KEY", 0);
        cursorQuery = intent.getStringExtra("FILTER_QUERY");
        account = new Account(intent.getStringExtra(Prefs.ACTIVE_USER), appConf.getAccountType());
        if (intent.getLongArrayExtra("NEW_ROW_IDS") != null) {
            showRowIds = intent.getLongArrayExtra("NEW_ROW_IDS");
        } else {
            // we should reload main activity and change account
            reloadMainWhenUserChanges(account);
        }
    }

    public void loaderLoad(int loaderid, int flag, String query) {
        Bundle bundle = new Bundle();
        bundle.putLong(EnvelopeListFragment.ENVELOPE_ROWID, this.cursorEnvelopeRowId);
        bundle.putString(FolderListFragment.Companion.getSELECTED_FOLDER_NAME(), this.cursorFolderName);
        bundle.putInt("FILTER_KEY", flag);
        bundle.putString("FILTER_QUERY", query);
        bundle.putString(Prefs.ACTIVE_USER, account.name);
        bundle.putLongArray("NEW_ROW_IDS", showRowIds);

        // Bound to the account name at the time of the call, so an account changed by handleIntent
        // takes effect on the next load.
        RXEnvelopeDataSource source = this.rxenvelopeDatasource.create(account.name);

        // Picks one of three cursors. If ENVELOPE_POSITION is absent (-1) and ENVELOPE_ROWID is
        // 42, the envelope is marked read and the one-row cursor for 42 is returned. If the
        // position is 5 and NEW_ROW_IDS is {7, 9}, the cursor covers those two rows. If the
        // position is 5 and there are no row ids, the cursor comes from the folder, flag and
        // query.
        Func0<Observable<Cursor>> func = () -> {
            if (cursorPosition < 0 && cursorEnvelopeRowId >= 0) {
                //Mark envelope as read
                MessageUtils.markAsRead(new long[]{cursorEnvelopeRowId}, getContext(), account, appConf);
                return source.getSingleEnvelopeCursor(cursorEnvelopeRowId);
            } else if (showRowIds != null && showRowIds.length > 0) {
                return source.getCursorForRowIds(showRowIds, cursorFlag);
            } else {
                return source.getCursorForEnvelopesByFolderFlagAndQuery(cursorFolderName, cursorFlag, cursorQuery);
            }
        };

        // func is called right here on the calling thread, so markAsRead and the choice of query
        // happen now. Only the subscription to the returned Observable moves to the io scheduler,
        // and results come back on the main thread.
        subscriptions.add(func.call()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(cursor -> {
                    // Both adapters get the same cursor, and the pager adapter is set again so the
                    // pages are rebuilt from it.
                    cursorAdapter.swapCursor(cursor);
                    messagePagerAdapter.setCursor(cursor);
                    viewPager.setAdapter(messagePagerAdapter);
                    // A restored page takes precedence once. For example, with saved page 3 the
                    // pager and the adapter both move to 3, and visibleItem is reset to 0 so that
                    // a later reload, such as one from onNewIntent, uses cursorPosition instead.
                    if (visibleItem > 0) {
                        viewPager.setCurrentItem(visibleItem);
                        messagePagerAdapter.setCurrentItem(visibleItem);
                        visibleItem = 0;
                    } else {
                        viewPager.setCurrentItem(cursorPosition);
                        messagePagerAdapter.setCurrentItem(cursorPosition);
                    }
                    loadingProgress.hide();
                }, (e) -> Log.e(TAG, "Error loaderLoad()", e)));
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The menu is chosen by exact folder name; a null name or any other folder gets the
        // default message menu.
        if (cursorFolderName != null && cursorFolderName.equals("INBOX/spam")) {
            MenuInflater inflater = getMenuInflater();
            inflater.inflate(R.menu.message_view_menu_spam, menu);

        } else if (cursorFolderName != null && cursorFolderName.equals("INBOX/queue")) {
            MenuInflater inflater = getMenuInflater();
            inflater.inflate(R.menu.message_queue_menu, menu);

        } else if (cursorFolderName != null && cursorFolderName.equals("INBOX/trash")) {
            MenuInflater inflater = getMenuInflater();
            inflater.inflate(R.menu.trash_view_menu, menu);
            // change move title to "Restore" for trash folder
            menu.findItem(R.id.message_view_action_move).setTitle(R.string.restore);


        } else {
            MenuInflater inflater = getMenuInflater();
            inflater.inflate(R.menu.message_view_menu, menu);
        }
        return true;
    }

    /**
     * Marks one envelope read with the same helper that loaderLoad uses, under the activity's
     * current account.
     */
    public void setAsRead(long envelopeRowId) {
        MessageUtils.markAsRead(new long[]{envelopeRowId}, getContext(), account, appConf);
    }

    /**
     * Makes the same request as the four-argument overload below, taking the folder from the key
     * and the authority from appConf.
     */
    public static void requestSyncToServer(EnvelopeKey envelopeKey, Account account, AppConf appConf, Context ctx) {
        Bundle bundle = new Bundle();
        bundle.putString("FOLDER_KEY", envelopeKey.getFolder());
        bundle.putInt("SYNC_KEY", 160);
        MailSyncAdapter.requestSync(account, appConf.getContentAuthority(), bundle, ctx);
    }


    @Override
    public void onFolderSelected(Folder folder, long[] msgRowIds) {
        moveMessagesTo(msgRowIds, folder);
    }

    private void moveMessagesTo(long[] msgRowIds, Folder folder) {
        loading.show();
        // The account is copied into a local, so the success callback syncs the account the move
        // started with even if handleIntent changes the field meanwhile.
        final Account fAccount = account;
        // These data sources are built directly for this account rather than through the injected
        // factories.
        RXEnvelopeDataSource source = new RXEnvelopeDataSource(new EnvelopeDataSource(getContext(), account.name));
        RXOpLogDataSource opLogSource = new RXOpLogDataSource(new OpLogDataSource(getContext(), account, appConf));
        final MessageActivity fActivity = this;
        // For each row, concat logs the move of its own message from its own folder before the
        // local copy is deleted. merge subscribes to every row's chain at once.
        subscriptions.add(source.getMsgUidsByRowIds(msgRowIds)
                .flatMap(msgUids -> {
                    List<Observable<?>> res = new LinkedList<>();
                    // Builds one chain per row id. Each chain looks up its envelope, so the log
                    // entry and the delete use that envelope's own folder and uid.
                    for (long rowId : msgRowIds) {
                        Observable<?> obs = source.getEnvelopeByRowId(rowId)
                                .flatMap(envelope -> Observable.concat(
                                        opLogSource.moveMessage(envelope.getFolder(), folder.getFullname(), new long[]{envelope.getMsguid()}),
                                        source.deleteByMsgUids(envelope.getFolder(), new long[]{envelope.getMsguid()})
                                ));
                        res.add(obs);
                    }
                    return Observable.merge(res);
                }).subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(res -> {
                    // Runs for each item the merged chains emit: it requests a sync of the target
                    // folder and finishes the activity. An error hides the progress and shows a
                    // toast, and completion hides it.
                    requestSyncToServer(fAccount, folder.getFullname(), appConf.getContentAuthority(), getContext());
                    finish();
                }, e -> {
                    loading.hide();
                    fActivity.showExceptionToast(e);
                }, loading::hide));
    }

    /**
     * Asks MailSyncAdapter to sync one folder; the bundle names the folder and carries the same
     * fixed SYNC_KEY value as the other overload.
     */
    public static void requestSyncToServer(Account account, String folder, String contentAuthority, Context ctx) {
        Bundle bundle = new Bundle();
        bundle.putString("FOLDER_KEY", folder);
        bundle.putInt("SYNC_KEY", 160);
        MailSyncAdapter.requestSync(account, contentAuthority, bundle, ctx);
    }

    @Nullable
    @Override
    public String selectedFolder() {
        return cursorFolderName;
    }


    @Override
    public String gemiusId() {
        // Returns a fixed screen name for the base activity's hook.
        return "Message View";
    }

}
