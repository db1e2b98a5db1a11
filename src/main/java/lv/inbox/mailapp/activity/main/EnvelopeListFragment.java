/*
 * Shows one mail folder's envelopes in a RecyclerView fed by a live database cursor, and turns
 * list gestures into local database changes plus queued server operations. loadData builds a
 * cursor for the current folder, filter flag, search query or push row ids, throttles the results
 * and swaps them into the adapter, while sync broadcasts, LoadingState and a PublishSubject drive
 * the refresh spinner and empty text. Delete, move and flag actions first look up envelope keys by
 * row id, then concatenate local row changes with op-log entries, and request a server sync when
 * done. Deletion has two steps: rows are set to state 4, a snackbar offers undo, and dismissing it
 * runs doDelete. onCreate must inject and parse the arguments before onCreateView builds the
 * adapter; onResume subscribes and loads, and onPause unsubscribes, closes the adapter and deletes
 * rows still in state 4.
 */
package lv.inbox.mailapp.activity.main;

import android.accounts.Account;
import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.view.ActionMode;
import androidx.appcompat.widget.SearchView;
import androidx.core.view.MenuItemCompat;
import androidx.databinding.DataBindingUtil;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.github.dmstocking.optional.java.util.Optional;
import com.google.android.material.snackbar.BaseTransientBottomBar;
import com.google.android.material.snackbar.Snackbar;
import com.jakewharton.rxbinding.view.RxView;

import java.util.Arrays;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import javax.inject.Inject;

import lv.inbox.android.avatar.AvatarProvider;
import lv.inbox.auth.AuthenticationHelper;
import lv.inbox.mailapp.MailAppApplication;
import lv.inbox.mailapp.R;
import lv.inbox.mailapp.activity.compose.ComposeActivity;
import lv.inbox.mailapp.activity.compose.ComposeFragment;
import lv.inbox.mailapp.activity.message.MessageActivity;
import lv.inbox.mailapp.activity.message.action.FolderActionDispatch;
import lv.inbox.mailapp.dal.InboxContentUriResolver;
import lv.inbox.mailapp.dal.envelope.EnvelopeDataSource;
import lv.inbox.mailapp.dal.envelope.RXEnvelopeDataSource;
import lv.inbox.mailapp.dal.oplog.RXOpLogDataSource;
import lv.inbox.mailapp.databinding.FragmentMessageListBinding;
import lv.inbox.mailapp.rest.model.Envelope;
import lv.inbox.mailapp.rest.model.Folder;
import lv.inbox.mailapp.rest.retrofit.MailApiService;
import lv.inbox.mailapp.rest.retrofit.ServiceBuilder;
import lv.inbox.mailapp.sync.MailSyncAdapter;
import lv.inbox.mailapp.sync.MailSyncRequester;
import lv.inbox.mailapp.util.AppConf;
import lv.inbox.mailapp.util.LoadingState;
import lv.inbox.mailapp.util.Prefs;
import lv.inbox.mailapp.widget.InboxFragment;
import lv.inbox.rx.RxBroadcast;
import lv.inbox.rx.RxObservableCursor;
import lv.inbox.v2.folders.FolderListFragment;
import lv.inbox.v2.folders.FolderViewModel;
import lv.inbox.v2.folders.MoveToDialogFragment;
import lv.inbox.v2.folders.MoveToDialogFragmentBuilder;

import org.jetbrains.annotations.NotNull;

import rx.Observable;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;
import rx.schedulers.Schedulers;
import rx.subjects.PublishSubject;

import timber.log.Timber;

/**
 * List screen for one account and folder; also receives the folder picked in the move dialog,
 * which either moves the selected rows or deletes them when trash is chosen.
 */
public class EnvelopeListFragment extends InboxFragment implements MoveToDialogFragment.FolderChooserDialogListener {

    /**
     * Intent extra keys that startUpstreamActivity fills so the compose and message screens can
     * rebuild the same filtered list.
     */
    public static final String FILTER_FLAG_KEY = "FILTER_KEY";
    public static final String FILTER_QUERY = "FILTER_QUERY";
    public static final String FROM_MAIN_ACTIVITY = "FROM_MAIN_ACTIVITY";
    private static final String FIRST_VISIBLE_ITEM = "FIRST_VISIBLE_ITEM";
    private static final String TAG = EnvelopeListFragment.class.getName();
    /**
     * Taken from the class name's hashCode, so the id is the same on every run.
     */
    public static final int MESSAGE_LIST_LOADER_ID = TAG.hashCode();
    /**
     * Prefixed with the class name so these extras cannot clash with other keys put in the same
     * Intent.
     */
    public static final String ENVELOPE_POSITION = TAG + ".ENVELOPE_POSITION";
    public static final String ENVELOPE_ROWID = TAG + ".ENVELOPE_ROWID";
    public static String MESSAGE_ENVELOPE = "MESSAGE_ENVELOPE";

    /**
     * All injected fields stay null until onCreate runs the application component's inject, so no
     * method that uses them can run earlier.
     */
    @Inject public Prefs prefs;
    @Inject public FolderActionDispatch.Factory folderActions;
    @Inject public RXEnvelopeDataSource.Factory rxenvelopeFactory;
    @Inject public RXOpLogDataSource.Factory oplogFactory;
    @Inject public AppConf appConf;
    @Inject public MailSyncRequester syncRequester;
    @Inject public FolderViewModel.JFactory folderViewModel;
    @Inject public EnvelopeDataSource.Factory envelopeFactory;
    @Inject public AvatarProvider avatarProvider;
    @Inject public AuthenticationHelper authenticationHelper;
    @Inject public ServiceBuilder.Factory serviceBuilderFactory;
    /**
     * Set in onCreateView; setLoading reads it, so loading updates must not arrive before the view
     * is inflated.
     */
    private FragmentMessageListBinding messageListBinding;
    private LinearLayoutManager lm;
    /**
     * Built in onCreateView, closed in onPause, and given each new cursor by loadData's result
     * handler.
     */
    private EnvelopeCursorRecyclerViewAdapter cursorAdapter;
    /**
     * Non-null only while the contextual action bar is shown; item clicks either open the message
     * or toggle selection depending on it, and onDestroyActionMode resets it.
     */
    private ActionMode mActionMode;
    /**
     * The single cursor subscription feeding the adapter; loadData unsubscribes the old one before
     * starting another, so two queries never race to fill the list.
     */
    private Subscription messageListSubscription;
    private LoadingState loadingState;
    /**
     * Carries loading on and off from sync requests, broadcasts and loadData; the subscription
     * made in onCreate passes each value to setLoading.
     */
    private PublishSubject<Boolean> loadingObservable;
    private LoadingState.LoadingStateChangeListener loadingStateChangeListener;
    /**
     * The one undo snackbar shown at a time; a new deletion dismisses the old snackbar, which
     * fires the old dismiss callback and so deletes the earlier batch.
     */
    private Snackbar mySnackbar;
    private boolean isLoading = false;
    private Toast currentToast;
    /**
     * Dismiss callback of the current snackbar; undo removes it before dismissing so that
     * dismissal does not delete the rows.
     */
    private BaseTransientBottomBar.BaseCallback<Snackbar> snackCallback;
    /**
     * Parsed from the fragment arguments in onCreate; search, filter and clear methods change it
     * and then call loadData so the new query takes effect.
     */
    private FragmentArgs fragArgs;

    /**
     * Handler for sync-state broadcasts subscribed in onResume: passes the syncing flag on to
     * loadingObservable and refreshes the title only when the broadcast names this fragment's
     * account.
     */
    private final Action1<Intent> onSyncAction = (Intent intent) -> {
        String account = intent.getStringExtra(MailSyncAdapter.SYNC_ACCOUNT);
        String message = intent.getStringExtra(MailSyncAdapter.SYNC_MESSAGE);
        boolean isSyncing = intent.getBooleanExtra(MailSyncAdapter.SYNC_IS_SYNCING, false);
        Timber.tag(TAG).d("Got BroadCast: " + message + ", for account: " + account);
        // With debug enabled in prefs, each sync step is shown as a toast.
        if (prefs.isDebugEnabled()) showCurrentSyncAction(message);

        loadingObservable.onNext(isSyncing);

        // A missing message becomes an empty string before it is passed to updateTitle.
        if (message == null) {
            message = "";
        }
        // The account comes from a fresh parse of the fragment arguments; a broadcast for another
        // account name leaves the title alone.
        Account account1 = FragmentArgs.newInstance(this).getAccount();
        if (account1 != null && account.equals(account1.name)) {
            updateTitle(message, account1);
        }
    };

    /**
     * Keeps the swipe-refresh spinner, the isLoading field and the empty-list text in step, so an
     * empty list reads as loading while a sync runs and as no messages found after it.
     */
    private void setLoading(boolean loading) {
        Timber.tag(TAG).d("Set LOADING to " + loading);
        if (messageListBinding.swipeToRefresh != null) {
            messageListBinding.swipeToRefresh.setRefreshing(loading);
        }
        isLoading = loading;
        if (loading) {
            messageListBinding.emptyText.setText(R.string.loading);
        } else {
            messageListBinding.emptyText.setText(R.string.no_messages_found);
        }
    }

    /**
     * Keeps at most one sync toast: any shown toast is cancelled first, and a null or empty
     * message only cancels.
     */
    private void showCurrentSyncAction(String message) {
        if (!TextUtils.isEmpty(message)) {

            if (currentToast != null) {
                currentToast.cancel();
                currentToast = null;
            }

            currentToast = Toast.makeText(getContext(), message, Toast.LENGTH_SHORT);
            currentToast.show();
        } else {

            if (currentToast != null) {
                currentToast.cancel();
                currentToast = null;
            }
        }
    }

    /**
     * Looks the folder up by name through the folder view model; the lookup's result arrives in
     * the callback.
     */
    private void updateTitle(String account, Account account1) {
        String folder = fragArgs.getFolder();
        folderViewModel.create(account1)
           .javaFolderByName(folder, folder2 -> {
            Activity activity = getActivity();
            Timber.tag(TAG).d("Got folder: "+folder2+", by name: "+folder);
            // A folder missing from the local list cannot give a title, so the folder and the
            // folder list are synced instead.
            if (folder2 == null) {
                syncRequester.requestFolderSync(account1, folder, getContext(), loadingObservable, appConf.getContentAuthority());
                syncRequester.requestFolderListSync(account1, getContext(), loadingObservable, appConf.getContentAuthority());
                return null;
            }

            // The callback can run after the fragment left its activity; then there is nothing to
            // set a title on.
            if (activity == null) return null;
            // A list of push row ids gets the new messages title instead of the folder's
            // translated name.
            if (isShowingRecentFromPush(fragArgs.getNewIdsFromPush())) {
                activity.setTitle(R.string.new_messages);
            } else {
                activity.setTitle(folder2.javaTranslated(activity.getApplicationContext()));
            }
            return null;
        });

    }
    // here we start all syncing and listening to changes
    @Override
    public void onResume() {
        super.onResume();

        // Only SYNC_STATE broadcasts carrying this app's package name as category reach
        // onSyncAction.
        IntentFilter syncFilter = new IntentFilter();
        syncFilter.addAction(MailSyncAdapter.SYNC_STATE);
        syncFilter.addCategory(getContext().getPackageName());

        subscriptions.add(
            RxBroadcast.fromBroadcast(getContext(), syncFilter)
               .subscribe(onSyncAction, (throwable -> Log.e(TAG, "Error on broadcast", throwable)))
        );

        // onPause unregisters this listener, so it is registered again here, and loading shows
        // until loadData's first cursor arrives.
        loadingState.registerListener(loadingStateChangeListener);
        loadingState.setLoading(true);
        setLoading(true);
        // onPause unsubscribed the cursor, so the list is queried again on each resume.
        loadData();
        // Every resume also asks for a sync of the shown folder, whose progress comes back through
        // loadingObservable.
        syncRequester.requestFolderSync(fragArgs.getAccount(), fragArgs.getFolder(), getContext(), loadingObservable, appConf.getContentAuthority());
        // Rows still in state 4 get the undo snackbar again.
        pollHidden();
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    @Override
    public void onPause() {
        // The order here ends listeners and the cursor before the undo snackbar's dismissal and
        // removeHidden delete any pending rows.
        super.onPause();
        loadingState.unregisterListener();
        if (messageListSubscription != null) {
            messageListSubscription.unsubscribe();
        }
        cursorAdapter.close();
        // Dismissing runs the snackbar's callback, so a pending deletion is carried out instead of
        // being lost with the screen.
        if(mySnackbar != null){
            mySnackbar.dismiss();
        }
        // Also deletes rows left in state 4 whose snackbar is already gone.
        removeHidden();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // The layout manager is set in the same onCreateView as the adapter, so a non-null adapter
        // means lm can be read.
        super.onSaveInstanceState(outState);
        if (cursorAdapter != null) {
            outState.putInt(FIRST_VISIBLE_ITEM, lm.findFirstVisibleItemPosition());
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Timber.tag(TAG).d("onCreate: " + savedInstanceState);
        // Must come first: the lines below read prefs, appConf and the factories that this
        // injects.
        MailAppApplication.getComponent(getContext()).inject(this);
        // Parsed before loadingObservable and resetRecent, both of which need the account and
        // folder.
        fragArgs = FragmentArgs.newInstance(this);
        setHasOptionsMenu(true);

        // Created here, before onCreateView calls setLoading or the scroll listener passes it to
        // sync requests.
        loadingObservable = PublishSubject.create();
        subscriptions.add(
           loadingObservable.subscribe(b -> {
               Timber.tag(TAG).d("Loading state change recieved: " + b);
               setLoading(b);
           }, error -> {
               Log.e(TAG, "Error Loading state", error);
           })
        );

        // Clears the server's recent marker for the shown folder; when the arguments name no
        // folder, selectedFolder returns null and INBOX is used.
        resetRecent(fragArgs.getAccount(),serviceBuilderFactory, appConf.getMapiEndpoint(), selectedFolder() == null? "INBOX" : fragArgs.getFolder());

        loadingStateChangeListener = b -> {
            Timber.tag(TAG).d("Loading state change recieved: " + b);
            setLoading(b);
        };
        // LoadingState drives the same setLoading as loadingObservable, through the listener
        // registered here and again in onResume.
        loadingState = new LoadingState(getContext());
        loadingState.registerListener(loadingStateChangeListener);
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        messageListBinding = DataBindingUtil.inflate(inflater, R.layout.fragment_message_list, container, false);
        lm = new LinearLayoutManager(getContext());
        messageListBinding.messageList.setLayoutManager(lm);
        // The list shows as loading until loadData's first cursor arrives.
        setLoading(true);
        // Paging on scroll: with a search query it asks the server for more hits, with push row
        // ids it loads nothing, and otherwise it asks for the folder's next page.
        EndlessRecyclerViewScrollListener scrollListener = new EndlessRecyclerViewScrollListener(lm) {
            @Override
            public void onLoadMore(int page, int totalItemsCount, RecyclerView view) {
                String query = fragArgs.getFilterQuery();
                if (query != null) {
                    Timber.tag(TAG).d("LOAD MORE, Search on server: " + query);
                    syncRequester.requestSearchOnServer(fragArgs.getFilterQuery(), loadingObservable, fragArgs.getAccount(), fragArgs.getFolder(), getContext(), appConf.getContentAuthority());
                } else if (!isShowingRecentFromPush(fragArgs.getNewIdsFromPush())) {
                    Timber.tag(TAG).d("loading more");
                    syncRequester.requestLoadMore(fragArgs.getAccount(), fragArgs.getFolder(), getContext(), loadingObservable, appConf.getContentAuthority());
                }
            }
        };

        messageListBinding.messageList.addOnScrollListener(scrollListener);
        // The compose button opens a new message for this fragment's account.
        subscriptions.add(
           RxView.clicks(messageListBinding.fab)
              .subscribe(clicked -> {
                  Intent i = new Intent(getActivity(), ComposeActivity.class);
                  i.putExtra(Prefs.ACTIVE_USER, fragArgs.getAccountName());
                  startActivity(i);
              }, error -> {
                  Log.e(TAG, "Error RxClicks", error);
              }));

        // The row layout is picked once from prefs, so a changed compact setting applies only when
        // the view is rebuilt.
        int layoutId = prefs.isListInCompactMode() ? R.layout.message_list_item_compact : R.layout.message_list_item_relative;
        cursorAdapter = new EnvelopeCursorRecyclerViewAdapter(layoutId, FragmentArgs.newInstance(this).getFolder(), getActivity(), null, true, appConf,
           avatarProvider,
           prefs, (envelope, position, id, vh) -> {
            // Any list interaction dismisses a pending undo snackbar, which carries out that
            // deletion.
            onAction();
            Timber.tag(TAG).d("Item clicked: " + "position=" + position + ", id=" + id);
            // Without action mode, a row in INBOX/draft opens in compose and any other row opens
            // the message; in action mode the tap toggles selection.
            if (mActionMode == null) {
                if (isDraft()) {
                    openCompose((int) position, id, envelope);
                } else {
                    showMessage((int) position, id, envelope);
                }
            } else {
                onListItemCheck(id);
            }
        }, id -> {
            onAction();
            onListItemCheck(id);
        }, (id, view) -> {
            // A long click starts action mode and selects the pressed row.
            Timber.tag(TAG).d("GOT LONG CLICK: " + id);
            onAction();
            mActionMode = ((AppCompatActivity) getActivity()).startSupportActionMode(new ActionModeCallback());
            onListItemCheck(id);
        }, (id, view) -> {
            // This single-row delete goes straight to the snackbar without first setting state 4,
            // unlike markAsDeleted.
            showMessagesDeletedSnackbar(new long[]{id});
        }, (id, isRead, vh) -> {
            // The boolean picks the direction: true marks the row read, false unread.
            if (isRead) {
                markAsRead(new long[]{id}, fragArgs.getAccount());
            } else {
                markAsUnRead(new long[]{id}, fragArgs.getAccount());
            }
        }, rxenvelopeFactory.create(fragArgs.getAccountName()));

        Handler handler = new Handler();
        // The empty text shows only when the adapter reports zero items after a data change.
        cursorAdapter.registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override
            public void onChanged() {
                if (cursorAdapter.getItemCount() == 0) {
                    messageListBinding.emptyText.setVisibility(View.VISIBLE);
                } else {
                    messageListBinding.emptyText.setVisibility(View.GONE);
                }
            }
        });

        messageListBinding.messageList.setAdapter(cursorAdapter);
        // Starts the first query; onResume calls loadData again, which replaces this subscription.
        loadData();
        // Pull to refresh dismisses any snackbar and syncs the folder; the spinner stops when
        // loadingObservable emits false.
        messageListBinding.swipeToRefresh.setOnRefreshListener(() -> {
            onAction();
            syncRequester.requestFolderSync(fragArgs.getAccount(), fragArgs.getFolder(),
               getContext(), loadingObservable, appConf.getContentAuthority());
        });
        messageListBinding.getRoot().setBackgroundColor(getThemedBackground());
        return messageListBinding.getRoot();
    }

    /**
     * Queries the row ids in state 4 for this folder and deletes them for good, so pending
     * deletions are finished when the screen pauses.
     */
    public void removeHidden() {
        rxenvelopeFactory.create(fragArgs.getAccountName()).idsForState(fragArgs.getFolder(), 4)
           .subscribeOn(Schedulers.io())
           .observeOn(AndroidSchedulers.mainThread())
           .onBackpressureDrop()
           .throttleLast(1, TimeUnit.SECONDS)
           .subscribe((ids) -> {
               // An empty id list means nothing is pending, so no delete and no sync request are
               // made.
               if (ids.length > 0) {
                   doDelete(ids, fragArgs.getAccount());
               }
            }, error -> {
               Log.e(TAG, "Error CursorAdapter", error);
           });
    }

    /**
     * Same state-4 query as removeHidden, but shows the undo snackbar for the rows found instead
     * of deleting them.
     */
    private void pollHidden() {
        rxenvelopeFactory.create(fragArgs.getAccountName()).idsForState(fragArgs.getFolder(), 4)
           .subscribeOn(Schedulers.io())
           .observeOn(AndroidSchedulers.mainThread())
           .onBackpressureDrop()
           .throttleLast(1, TimeUnit.SECONDS)
           .subscribe((ids) -> {
              if (ids.length > 0) {
                  showMessagesDeletedSnackbar(ids);
              }
        }, error -> {
            Log.e(TAG, "Error PollHidden", error);
        });
    }

    private void markAsDeleted(long[] ids) {
        // Sets the rows to state 4, then offers undo; the real delete runs only when the snackbar
        // is dismissed.
        rxenvelopeFactory.create(fragArgs.getAccountName()).setEnvelopeState(ids, 4)
           .subscribeOn(Schedulers.io())
           .observeOn(AndroidSchedulers.mainThread())
           .subscribe((c) ->
                 showMessagesDeletedSnackbar(ids),
              (error) -> Log.e(TAG, "Error MarkDeleted", error));
    }

    /**
     * @param ids rowids of msg uids
     */
    private void showMessagesDeletedSnackbar(long[] ids) {
        Timber.tag(TAG).d("showMessagesDeletedSnackbar: " + Arrays.toString(ids));
        // Dismissing the previous snackbar fires its callback, which deletes the earlier batch.
        if (mySnackbar != null) {
            mySnackbar.dismiss();
        }
        // The snackbar stays up for 4000 ms unless dismissed sooner.
        mySnackbar = Snackbar.make(getView(), R.string.email_deleted, 4000);
        snackCallback = new BaseTransientBottomBar.BaseCallback<Snackbar>() {
            @Override
            public void onDismissed(Snackbar transientBottomBar, int event) {
                Timber.tag(TAG).d("showMessagesDeletedSnackbar onDismissed: " + Arrays.toString(ids));
                doDelete(ids, fragArgs.getAccount());
                if (snackCallback != null) {
                    mySnackbar.removeCallback(snackCallback);
                }
                snackCallback = null;
            }
        };
        mySnackbar.addCallback(snackCallback);
        // Undo removes the callback before dismissing so the dismissal deletes nothing, then sets
        // the rows back to state 2.
        mySnackbar.setAction(R.string.undo, v -> {
           if (mySnackbar != null && snackCallback != null) {
              mySnackbar.removeCallback(snackCallback);
           }
           if (mySnackbar != null) {
               mySnackbar.dismiss();
           }
           rxenvelopeFactory.create(fragArgs.getAccountName()).setEnvelopeState(ids, 2)
               .subscribeOn(Schedulers.io())
               .observeOn(AndroidSchedulers.mainThread())
               .forEach(integer1 -> Timber.tag(TAG).d("Shown: " + ids));
        });
        // Tapping the snackbar body does the same as the undo action.
        mySnackbar.getView().setOnClickListener(view -> {
           if (mySnackbar != null && snackCallback != null) {
              mySnackbar.removeCallback(snackCallback);
           }
           rxenvelopeFactory.create(fragArgs.getAccountName()).setEnvelopeState(ids, 2)
               .subscribeOn(Schedulers.io())
               .observeOn(AndroidSchedulers.mainThread())
               .forEach(integer -> Timber.tag(TAG).d("Shown: " + ids));
           if (mySnackbar != null) {
               mySnackbar.dismiss();
           }
        });
        // Shown after 700 ms, posted on the list view.
        messageListBinding.messageList.postDelayed(() -> mySnackbar.show(), 700);
    }

    public void loadData() {
        ((NotificationManager) getContext().getSystemService(Context.NOTIFICATION_SERVICE)).cancelAll();
        Log.e(TAG, "calling loadData");
        Handler handler = new Handler();
        // Only one cursor subscription may feed the adapter, so a live earlier one is dropped
        // first.
        if (messageListSubscription != null && !messageListSubscription.isUnsubscribed()) {
            messageListSubscription.unsubscribe();
        }
        loadingState.setLoading(true);
        loadingObservable.onNext(true);
        // The cursor factory uses the push row ids when there are any, otherwise folder, filter
        // flag and query; throttleLast then hands the adapter at most the latest cursor per
        // second, dropping earlier ones.
        this.messageListSubscription = RxObservableCursor.fromCursorFactory(getContext(),
           InboxContentUriResolver.getEnvelopeListUri(appConf), handler, () -> {
            if (isShowingRecentFromPush(fragArgs.getNewIdsFromPush())) {
                return envelopeFactory.create(fragArgs.getAccountName())
                   .getCursorForRowIds(fragArgs.getNewIdsFromPush(),
                      fragArgs.getFilterFlag());
            } else {
                Timber.tag(TAG).d("Getting cursor loader by folder: " + fragArgs.getFolder() + ", for " + fragArgs.getAccountName());
                return envelopeFactory.create(fragArgs.getAccountName())
                   .getCursorForEnvelopesByFolderFlagAndQuery(fragArgs.getFolder(),
                      fragArgs.getFilterFlag(), fragArgs.getFilterQuery());
            }
        }).subscribeOn(Schedulers.io())
           .observeOn(AndroidSchedulers.mainThread())
           .onBackpressureDrop()
           .throttleLast(1, TimeUnit.SECONDS)
           .subscribe(envelopes -> {
               Activity activity = getActivity();
               // A detached fragment ignores the result.
               if (activity == null) return;
               activity.runOnUiThread(() -> {
                   if (cursorAdapter != null && envelopes != null) {
                       // An empty local result for a search asks the server, at most searchTries
                       // times per query.
                       if (fragArgs.getFilterQuery() != null && envelopes.getCount() == 0) {
                           if (searchTries > 0) {
                               searchTries--;
                               syncRequester.requestSearchOnServer(fragArgs.getFilterQuery(), loadingObservable, fragArgs.getAccount(), fragArgs.getFolder(), getContext(), appConf.getContentAuthority());
                           }
                       }
                       // The adapter gets the new cursor, and loading is switched off in both
                       // LoadingState and loadingObservable.
                       cursorAdapter.changeCursor(envelopes);
                       loadingState.setLoading(false);
                       loadingObservable.onNext(false);
                   } else {
                       // A null cursor or adapter leads to a folder sync instead of a list update.
                       Log.e(TAG, "requestFolderSync onLoadFinished");
                       syncRequester.requestFolderSync(fragArgs.getAccount(), fragArgs.getFolder(), getContext(), loadingObservable, appConf.getContentAuthority());
                   }
               });
           }, (error) -> Log.e(TAG, "Error loadData()", error));
    }

    /**
     * Toggles the row, then keeps action mode in step: it starts when the first row is selected
     * and ends when the last one is cleared.
     */
    private void onListItemCheck(long id) {
        Timber.tag(TAG).d("Setting checked: " + id);
        cursorAdapter.toggleSelection(id);
        boolean checkedItemsCount = cursorAdapter.getSelectedCount() > 0;
        if (checkedItemsCount && mActionMode == null) {
            mActionMode = getSupportActivity().startSupportActionMode(new ActionModeCallback());
        } else if (!checkedItemsCount && mActionMode != null) {
            mActionMode.finish();
        }
        updateActionModeTitle();
    }

    /**
     * Contextual action bar for multi-select; its private constructor means only this fragment
     * creates it.
     */
    public class ActionModeCallback implements ActionMode.Callback {
        private ActionModeCallback() {}

        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            Timber.tag(TAG).d("BUILDING MENU FOR ACTIONS");
            // Swipe is turned off while rows are being selected and turned back on in
            // onDestroyActionMode.
            mode.getMenuInflater().inflate(getContextMenu(), menu);
            trashMenuAdd(menu);
            cursorAdapter.enableSwipe(false);
            return true;
        }

        private void trashMenuAdd(Menu menu) {
            // In INBOX/trash the move action is retitled as restore and the mark-as submenu is
            // hidden.
            if (fragArgs.getFolder().equalsIgnoreCase("INBOX/trash")) {
                menu.findItem(R.id.message_list_action_move).setTitle(R.string.restore);
                menu.findItem(R.id.message_mark_as_menu).setVisible(false);
            }
        }

        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            // Returning false reports that the menu needed no update.
            return false;
        }

        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
            Timber.tag(TAG).d("calling ACTION ITEM CLICKED");
            onAction();
            // The ids are copied before mode.finish, because onDestroyActionMode clears the
            // selection.
            long[] ids = setToLong(cursorAdapter.getSelectedIds());

            switch (item.getItemId()) {
                case R.id.message_list_action_delete: {
                    Timber.tag(TAG).d("calling MESSAGE DELETE ACTION ");
                    markAsDeleted(ids);
                    mode.finish();
                    return true;
                }
                case R.id.message_list_action_move: {
                    showMoveToDialog(cursorAdapter.getSelectedIds());
                    mode.finish();
                    return true;
                }
                case R.id.message_list_action_mark_as_important: {
                    markImportant(ids, fragArgs.getAccount());
                    mode.finish();
                    return true;
                }
                case R.id.message_list_action_mark_as_unimportant: {
                    markUnImportant(ids, fragArgs.getAccount());
                    mode.finish();
                    return true;
                }
                // Select all keeps action mode open so more actions can follow.
                case R.id.message_list_action_select_all: {
                    selectAll();
                    return true;
                }
                case R.id.message_list_action_mark_as_read: {
                    long[] idsRead = setToLong(cursorAdapter.getSelectedIds());
                    markAsRead(idsRead, fragArgs.getAccount());
                    mode.finish();
                    return true;
                }
                case R.id.message_list_action_mark_as_unread: {
                    markAsUnRead(ids, fragArgs.getAccount());
                    mode.finish();
                    return true;
                }
                default:
                    return false;
            }
        }

        @Override
        public void onDestroyActionMode(ActionMode mode) {
            // Each close clears selection, turns swipe back on, resets mActionMode and requests a
            // server sync.
            cursorAdapter.removeSelection();
            cursorAdapter.enableSwipe(true);
            mActionMode = null;
            requestSyncToServer();
        }
    }

    /**
     * Shows the selected count as a plural string; at zero the title is left, as the mode is then
     * ending.
     */
    private void updateActionModeTitle() {
        if (mActionMode != null) {
            int count = cursorAdapter.getSelectedCount();
            if (count > 0) {
                mActionMode.setTitle(getResources().getQuantityString(R.plurals.items_selected, count, count));
            }
        }
    }

    /**
     * A draft opens in compose with action 4 and the envelope attached, for the envelope's own
     * account.
     */
    private void openCompose(int position, long id, Envelope envelope) {
        Timber.tag(TAG).d("ACCOUNT SETTING MESSAGE WITH USER: " + envelope.getAccount().name);
        Intent intent = new Intent();
        intent.setClass(getContext(), ComposeActivity.class);
        intent.putExtra(Prefs.ACTIVE_USER, envelope.getAccount().name);
        intent.putExtra(ComposeFragment.COMPOSE_ACTION, 4);
        intent.putExtra(ComposeFragment.ENVELOPE, envelope);

        startUpstreamActivity(position, id, intent, envelope.getAccount());
    }

    /**
     * The message screen gets the row id, position and list filters rather than the envelope.
     */
    private void showMessage(int position, long id, Envelope envelope) {
        Intent intent = new Intent();
        intent.setClass(getContext(), MessageActivity.class);
        intent.putExtra(FROM_MAIN_ACTIVITY, true);
        startUpstreamActivity(position, id, intent, envelope.getAccount());
    }

    /**
     * Passes folder, filter flag, query and push row ids so the next screen can rebuild the same
     * list; the envelope's account wins, else the fragment's account is used.
     */
    private void startUpstreamActivity(int position, long id, Intent intent, Account account) {
        Timber.tag(TAG).d("Clicked in position: " + position);
        if (account != null) {
            intent.putExtra(Prefs.ACTIVE_USER, account.name);
        } else {
            intent.putExtra(Prefs.ACTIVE_USER, fragArgs.getAccountName());
        }
        intent.putExtra(ENVELOPE_ROWID, id);
        intent.putExtra(ENVELOPE_POSITION, position);
        intent.putExtra(FolderListFragment.Companion.getSELECTED_FOLDER_NAME(), fragArgs.getFolder());
        intent.putExtra(FILTER_FLAG_KEY, fragArgs.getFilterFlag());
        intent.putExtra(FILTER_QUERY, fragArgs.getFilterQuery());
        intent.putExtra("NEW_ROW_IDS", fragArgs.getNewIdsFromPush());
        startActivity(intent);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Collapsing the search view clears the query and reloads; submitting searches; emptying
        // the text clears the query.
        inflater.inflate(R.menu.message_list_main, menu);
        MenuItem menuItem = menu.findItem(R.id.menu_search);

        MenuItemCompat.setOnActionExpandListener(menuItem, new MenuItemCompat.OnActionExpandListener() {
            @Override
            public boolean onMenuItemActionCollapse(MenuItem menuItem) {
                onCloseSearch();
                loadData();
                return true;
            }

            @Override
            public boolean onMenuItemActionExpand(MenuItem menuItem) {
                return true;
            }
        });

        SearchView v = (SearchView) MenuItemCompat.getActionView(menuItem);
        v.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String s) {
                makeSearch(s);
                return true;
            }

            @Override
            public boolean onQueryTextChange(String s) {
                if (s.equals("")) {
                    Timber.tag(TAG).d("ON QUERY CHANGE");
                    onCloseSearch();
                }
                return true;
            }
        });

        // Purge all shows only in folders Folder.isWasteFolder accepts.
        boolean isTrash = Folder.isWasteFolder(fragArgs.getFolder());
        menu.findItem(R.id.menu_purge_all).setVisible(isTrash);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // For home with push row ids, filters are cleared and the event is consumed; otherwise
        // home falls through to default.
        switch (item.getItemId()) {
            case R.id.message_list_filter_unread:
                filterUnread();
                return true;
            case R.id.message_list_filter_important:
                filterImportant();
                return true;
            case R.id.message_list_filter_clear:
                clearFilters();
                return true;
            case R.id.menu_purge_all:
                askPurgeAll();
                return true;
            case android.R.id.home:
                if (isShowingRecentFromPush(fragArgs.getNewIdsFromPush())) {
                    clearFilters();
                    return true;
                }
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Purging runs only after the user confirms.
     */
    private void askPurgeAll() {
        new AlertDialog.Builder(getActivity())
           .setMessage(R.string.are_you_sure_to_purge_all_messages_in_folder)
           .setPositiveButton(R.string.ok, (dialog, which) -> {
               purgeAll();
               dialog.dismiss();
           }).setNegativeButton(R.string.cancel, (dialog, which) -> {
            dialog.dismiss();
        }).show();
    }

    private void purgeAll() {
        Timber.tag(TAG).d("PURGING: " + fragArgs.getFolder());
        // Records a purge of the folder in the op log, then requests a server sync to carry it
        // out.
        RXOpLogDataSource ds = oplogFactory.create(fragArgs.getAccount());
        subscriptions.add(
           ds.purgeAll(fragArgs.getFolder()).subscribeOn(Schedulers.io())
              .observeOn(AndroidSchedulers.mainThread())
              .subscribe(v -> requestSyncToServer(), e -> {
                  Log.e(TAG, "failed to insert action", e);
              })
        );
        // The second dialog tells the user the purge runs in the background.
        new AlertDialog.Builder(getActivity())
           .setMessage(R.string.action_will_run_in_background_and_will_take_some_time)
           .setPositiveButton(R.string.ok, (dialog, which) -> {
               dialog.dismiss();
           })
           .show();
    }

    private void filterUnread() {
        // Unread filter is flag 1, and push row ids are dropped so the filter covers the whole
        // folder.
        fragArgs.setFilterFlag(1);
        fragArgs.unsetNewMsgUids();
        loadData();
    }

    private void filterImportant() {
        // Important filter is flag 4; unlike filterUnread, push row ids are kept.
        fragArgs.setFilterFlag(4);
        loadData();
    }

    @Override
    public void onFolderSelected(Folder folder, @NotNull long[] ids) {
        // Picking INBOX/trash in the move dialog deletes the rows instead of moving them.
        Account account = fragArgs.getAccount();
        if (folder.getFullname().equals("INBOX/trash")) {
            doDelete(ids, account);
        } else {
            moveMessagesTo(ids, account, folder);
        }
    }

    private void selectAll() {
        // Selects only rows now laid out between the first and last visible positions; each row
        // view's tag holds its row id.
        int last = lm.findLastVisibleItemPosition();
        for (int i = lm.findFirstVisibleItemPosition(); i <= last; i++) {
            View view = lm.findViewByPosition(i);
            if (view != null) {
                cursorAdapter.selectView((Long) view.getTag(), true);
            }
        }
        updateActionModeTitle();
    }

    /** show to folder dialog
     *
     * @param checkedItems rowIds of msguids
     */
    private void showMoveToDialog(Set<Long> checkedItems) {
        // The dialog builder takes a primitive array, so the set is copied first.
        long[] items = setToLong(checkedItems);

        MoveToDialogFragmentBuilder.newMoveToDialogFragment(fragArgs.getAccount(), items, fragArgs.getFolder())
           .show(getFragmentManager(), "FolderChooser");
    }

    public String selectedFolder() {
        // INBOX is returned when arguments have not been parsed yet.
        if (fragArgs == null) return "INBOX";
        return fragArgs.getFolder();
    }

    public int getContextMenu() {
        return R.menu.message_list_edit_context;
    }

    public void onAction() {
        // Dismissing the snackbar fires its callback, so a pending deletion is committed.
        if (mySnackbar != null) {
            mySnackbar.dismiss();
        }
    }

    private void doDelete(long[] ids, @NonNull Account account) {
        // Looks up envelope keys by row id, then concat records the op-log delete before the local
        // rows are removed; the sync request runs only when all of that completes, not on error.
        Timber.tag(TAG).d("showMessagesDeletedSnackbar doDelete(" + Arrays.toString(ids) + "), account=" + account.name);
        onAction();
        RXEnvelopeDataSource envelopes = rxenvelopeFactory.create(account.name);
        RXOpLogDataSource oplog = oplogFactory.create(account);

        envelopes.getEnvelopeKeysByRowIds(ids)
           .flatMap(envelopeKeys -> {
              Observable<?> removeFromUidsAndOpsObservable = Observable.concat(oplog.deleteMessage(envelopeKeys), envelopes.deleteByRowids(ids));
              return removeFromUidsAndOpsObservable;
           })
           .subscribeOn(Schedulers.io())
           .observeOn(AndroidSchedulers.mainThread())
           .forEach(integer -> {

           }, (error) -> {
              Log.e(TAG, "Failed to get envelopes by rowids", error);
           }, () -> {
              requestSyncToServer();
           });
    }

    /**
     * @param ids     Rowids of msg uids to mark
     * @param account
     */
    private void markAsRead(long[] ids, @NonNull Account account) {
        // Locally removes flag 1 and adds flag 2, then logs flag 2 set for the server; concat runs
        // these one after another, and a sync is requested on completion.
        Timber.tag(TAG).d("MARKING AS UNREAD "+Arrays.toString(ids)+", len="+ids.length);
        onAction();
        RXEnvelopeDataSource rxDs = rxenvelopeFactory.create(account.name);
        RXOpLogDataSource oplog = oplogFactory.create(account);

        subscriptions.add(
           rxDs.getEnvelopeKeysByRowIds(ids)
              .flatMap(keys -> {
                 Timber.tag(TAG).d("FOUND ENVELOPES FOR MARKING: "+keys.length);
                   Observable<?> bitMaskObservable
                      = Observable.concat(rxDs.removeFlag(ids, 1), rxDs.addFlag(ids, 2), oplog.flagMessage(keys, 2, true));
                   return bitMaskObservable;
              })
              .subscribeOn(Schedulers.io())
              .observeOn(AndroidSchedulers.mainThread())
              .subscribe(o -> {
              }, error -> Log.e(TAG, "markAsRead: Failed to mark messages", error), () -> requestSyncToServer())
        );
    }

    /**
     * Reverse of markAsRead: removes flag 2, adds flag 1 and logs flag 2 cleared.
     */
    private void markAsUnRead(long[] ids, Account account) {
        RXEnvelopeDataSource rxDs = rxenvelopeFactory.create(account.name);
        RXOpLogDataSource oplog = oplogFactory.create(account);

        subscriptions.add(
           rxDs.getEnvelopeKeysByRowIds(ids)
              .flatMap(envelopeKeys -> {
                 Observable<?> flagMessageObservable = Observable.concat(rxDs.removeFlag(ids, 2), rxDs.addFlag(ids, 1), oplog.flagMessage(envelopeKeys, 2, false));
                 return flagMessageObservable;
              })
              .subscribeOn(Schedulers.io())
              .observeOn(AndroidSchedulers.mainThread())
              .subscribe(o -> {
              }, error -> Log.e(TAG, "markAsUnRead: Failed to mark messages", error), () -> requestSyncToServer())
        );
    }

    /**
     * Adds flag 4 locally and logs it, requesting a sync on completion.
     */
    private void markImportant(long[] ids, Account account) {
        RXEnvelopeDataSource rxDs = rxenvelopeFactory.create(account.name);
        RXOpLogDataSource oplog = oplogFactory.create(account);

        subscriptions.add(
           rxDs.getEnvelopeKeysByRowIds(ids).flatMap(envelopeKeys -> Observable.concat(rxDs.addFlag(ids, 4), oplog.flagMessage(envelopeKeys, 4, true)))
              .subscribeOn(Schedulers.io())
              .observeOn(AndroidSchedulers.mainThread())
              .subscribe(o -> {
              }, error -> Log.e(TAG, "markImportant: Failed to mark messages", error), () -> requestSyncToServer())
        );
    }

    /**
     * Removes flag 4 and logs it cleared; here the sync request runs on each emitted item rather
     * than on completion.
     */
    private void markUnImportant(long[] ids, Account account) {
        RXEnvelopeDataSource rxDs = rxenvelopeFactory.create(account.name);
        RXOpLogDataSource oplog = oplogFactory.create(account);

        subscriptions.add(
           rxDs.getEnvelopeKeysByRowIds(ids)
              .flatMap(envelopeKeys -> {
                 Observable<?> bitMaskObservable
                    = Observable.concat(rxDs.removeFlag(ids, 4), oplog.flagMessage(envelopeKeys, 4, false));
                  return bitMaskObservable;
              }).subscribeOn(Schedulers.io())
              .observeOn(AndroidSchedulers.mainThread())
              .subscribe(o -> requestSyncToServer(),
                 error -> Log.e(TAG, "markUnImportant: Failed to mark messages", error))
        );
    }

    /**
     * In a push row-id list the rows can come from several folders, so each envelope is moved and
     * deleted with its own folder and msguid; otherwise all msguids share the current folder in
     * one move.
     */
    private void moveMessagesTo(long[] rowids, Account account, Folder folder) {
        String currentFolder = FragmentArgs.newInstance(this).getFolder();
        RXEnvelopeDataSource rxDs = rxenvelopeFactory.create(account.name);
        RXOpLogDataSource oplog = oplogFactory.create(account);

        Observable<?> moveAndDeleteObservable;

        if (isShowingRecentFromPush(fragArgs.getNewIdsFromPush())) {
            moveAndDeleteObservable = rxDs.getEnvelopesByRowIds(rowids)
               .flatMap(envelopes1 -> Observable.from(envelopes1)
                  .flatMap(envelope -> {
                     return Observable.concat(oplog.moveMessage(envelope.getFolder(), folder.getFullname(), new long[]{envelope.getMsguid()}),
                        rxDs.deleteByMsgUids(envelope.getFolder(), new long[]{envelope.getMsguid()}));
                  }));
        } else {
            moveAndDeleteObservable = rxDs.getMsgUidsByRowIds(rowids)
               .flatMap(msguids -> {
                  // The move is logged before the local rows are deleted, so the list drops them
                  // while the server op is still queued.
                  return Observable.concat(oplog.moveMessage(currentFolder, folder.getFullname(), msguids),
                     rxDs.deleteByMsgUids(FragmentArgs.newInstance(this).getFolder(), msguids));
               });
        }
        subscriptions.add(moveAndDeleteObservable
           .subscribeOn(Schedulers.io())
           .observeOn(AndroidSchedulers.mainThread())
           .subscribe(item -> {
           }, e -> Timber.tag(TAG).e("error while message move", e), this::requestSyncToServer));
    }

    private void makeSearch(String newText) {
        // Each new query may ask the server up to 3 times when nothing is found locally; push row
        // ids are dropped so the search covers the folder.
        searchTries = 3;
        fragArgs.unsetNewMsgUids();
        fragArgs.setFilterQuery(newText);
        loadData();
    }

    /**
     * Clears existing filters.
     */
    private void clearFilters() {
        // Drops push ids, query and flag, then reloads the plain folder.
        fragArgs.unsetNewMsgUids();
        fragArgs.unsetFilterQuery();
        fragArgs.unsetFilterFlag();
        loadData();
    }

    /**
     * Copies in the set's iteration order; an empty set gives an empty array.
     */
    public static long[] setToLong(Set<Long> setOfLong) {
        long[] arrayOfLong = new long[setOfLong.size()];
        int index = 0;
        for (Long l : setOfLong) {
            arrayOfLong[index] = l.longValue();
            index++;
        }
        return arrayOfLong;
    }

    private void requestSyncToServer() {
        // Turns the spinner on before asking for the sync; a later broadcast or loadData turns it
        // off.
        loadingObservable.onNext(true);
        syncRequester.requestSyncToServer(fragArgs.getAccount(), appConf.getContentAuthority(), fragArgs.getFolder(), getContext());
    }

    /**
     * True only for a non-null, non-empty array: null or {} gives false, {7} gives true.
     */
    public static boolean isShowingRecentFromPush(long[] ids) {
        Timber.tag(TAG).d("SHOWING FROM PUSH: " + Arrays.toString(ids));
        return ids != null && ids.length > 0;
    }

    private void onCloseSearch() {
        // Only the query is cleared; the filter flag and push ids stay.
        fragArgs.unsetFilterQuery();
        loadData();
    }

    private boolean isDraft() {
        // Matches INBOX/draft ignoring case only; subfolders do not count.
        return fragArgs.getFolder().equalsIgnoreCase("INBOX/draft");
    }

    /**
     * Decremented when a search finds nothing locally; makeSearch resets it for each new query.
     */
    private int searchTries = 3;

    /**
     * The builder's bundle becomes the fragment arguments that FragmentArgs parses in onCreate.
     */
    public static EnvelopeListFragment newInstance(FragmentArgs.ArgBuilder args) {
        EnvelopeListFragment fragment = new EnvelopeListFragment();
        fragment.setArguments(args.build());
        return fragment;
    }

    /**
     * Calls clearRecent with the account as name@type, so name "user" and type "t" give "user@t";
     * the result and any error are ignored.
     */
    public static void resetRecent(Account account, ServiceBuilder.Factory serviceFactory, String mapiEndpoint, String folderName) {
        MailApiService service = serviceFactory.create(mapiEndpoint, Optional.of(account)).build(MailApiService.class);
        service.clearRecent(account.name+"@"+account.type, folderName)
           .subscribeOn(Schedulers.io())
           .observeOn(AndroidSchedulers.mainThread())
           .forEach(r -> {
        }, error -> {
        });
    }
}
