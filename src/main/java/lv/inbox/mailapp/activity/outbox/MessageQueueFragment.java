/*
 * Shows the queued outgoing messages of one account as a cursor-backed list and lets the user
 * reopen, delete or resend them. onCreate injects dependencies and builds loadingObservable, a
 * subject whose true/false values drive the refresh spinner and the empty-list text. onCreateView
 * builds the list, adapter, scroll listener and resend button. onResume subscribes to outbox
 * content changes and sync-state broadcasts, reloads the cursor through initLoader and requests a
 * folder sync. Selecting items opens an action mode, whose delete and flush actions use the static
 * deleteMessage and flushQueue helpers.
 */
package lv.inbox.mailapp.activity.outbox;

import android.accounts.Account;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.view.ActionMode;
import androidx.databinding.DataBindingUtil;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.snackbar.BaseTransientBottomBar;
import com.google.android.material.snackbar.Snackbar;
import com.jakewharton.rxbinding.view.RxView;

import java.util.ArrayList;

import javax.inject.Inject;
import javax.mail.inbox.InternetAddress;

import lv.inbox.android.avatar.AvatarProvider;
import lv.inbox.mailapp.MailAppApplication;
import lv.inbox.mailapp.R;
import lv.inbox.mailapp.activity.compose.ComposeActivity;
import lv.inbox.mailapp.activity.main.EndlessRecyclerViewScrollListener;
import lv.inbox.mailapp.activity.main.EnvelopeListFragment;
import lv.inbox.mailapp.activity.outbox.service.MessageQueueingTask;
import lv.inbox.mailapp.dal.InboxContentUriResolver;
import lv.inbox.mailapp.dal.envelope.EnvelopeDataSource;
import lv.inbox.mailapp.dal.envelope.RXEnvelopeDataSource;
import lv.inbox.mailapp.dal.oplog.RXOpLogDataSource;
import lv.inbox.mailapp.dal.outbox.OutboxDataSource;
import lv.inbox.mailapp.dal.outbox.RXOutboxDataSource;
import lv.inbox.mailapp.databinding.FragmentMessageListBinding;
import lv.inbox.mailapp.rest.model.ComposeAttachment;
import lv.inbox.mailapp.rest.retrofit.ServiceBuilder;
import lv.inbox.mailapp.sync.MailSyncAdapter;
import lv.inbox.mailapp.sync.MailSyncRequester;
import lv.inbox.mailapp.util.LoadingState;
import lv.inbox.mailapp.widget.InboxFragment;
import lv.inbox.rx.RxBroadcast;
import lv.inbox.rx.RxContentObserver;
import lv.inbox.v2.folders.FolderViewModel;
import lv.inbox.v2.folders.data.FolderSync;

import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;
import rx.schedulers.Schedulers;
import rx.subjects.PublishSubject;

/**
 * Retained across configuration changes (setRetainInstance in onCreate), so fields such as
 * loadingObservable and fragArgs outlive a recreated view; Rx subscriptions go into the inherited
 * subscriptions collection.
 */
public class MessageQueueFragment extends InboxFragment {

    /**
     * Intent extra key under which openInCompose passes the outbox row id to ComposeActivity along
     * with the message fields.
     */
    public static final String QUEUE_ID = "QUEUE_ID";
    private static final String TAG = MessageQueueFragment.class.getName();
    @Inject
    public FolderSync folderSync;
    @Inject
    public EnvelopeDataSource.Factory envelopeFactory;
    @Inject
    public RXEnvelopeDataSource.Factory rxenvelopeFactory;
    @Inject
    public RXOutboxDataSource outboxDataSource;
    @Inject
    public RXOutboxDataSource.Factory rxOutboxFactory;
    @Inject
    public RXOpLogDataSource.Factory oplogFactory;
    @Inject
    public MailSyncRequester syncRequester;
    @Inject
    public FolderViewModel.JFactory folderViewModel;
    @Inject
    public AvatarProvider avatarProvider;
    /**
     * Built from the fragment arguments in onCreate and read everywhere for the account, account
     * name, folder, filter query and push ids.
     */
    private FragmentArgs fragArgs;
    /**
     * Stays null until onCreateView runs; initLoader checks for that before handing over a cursor.
     */
    private OutboxCursorAdapter cursorAdapter;
    private int searchTries = 3;
    private boolean isLoading = false;

    /**
     * Non-null exactly while the selection action mode is open; the item click handler uses it to
     * choose between opening a message and toggling its selection, and onDestroyActionMode resets
     * it.
     */
    private ActionMode mActionMode;
    private BaseTransientBottomBar.BaseCallback<Snackbar> snackCallback;
    /**
     * Forwards the sync flag from a sync-state broadcast into loadingObservable, defaulting to
     * false when the extra is absent, so the spinner follows background syncs; a missing account
     * ends the handler early.
     */
    private final Action1<Intent> onSyncAction = intent -> {
        final String syncAccount = intent.getStringExtra(MailSyncAdapter.SYNC_ACCOUNT);
        final boolean state = intent.getBooleanExtra(MailSyncAdapter.SYNC_IS_SYNCING, false);
        this.loadingObservable.onNext(state);

        Account account = fragArgs.getAccount();
        if (account == null) {
            // no account, or results for some other account
            return;
        }
        if (!syncAccount.equals(account.name)) {
        }
    };
    /**
     * Every loading signal (sync requests, resend clicks, cursor loads, broadcasts) is pushed
     * here, and the subscription made in onCreate passes each value to setLoading.
     */
    private PublishSubject<Boolean> loadingObservable;
    private LinearLayoutManager lm;
    private FragmentMessageListBinding messageListBinding;
    private LoadingState.LoadingStateChangeListener loadingStateChangeListener;
    private LoadingState loadingState;
    @Inject
    public ServiceBuilder.Factory serviceBuilderFactory;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Must run before anything below, because fragArgs handling, the sync requester and the
        // data sources all come from injection.
        MailAppApplication.getComponent(getContext()).inject(this);

        fragArgs = FragmentArgs.newInstance(this);

        setHasOptionsMenu(true);
        setRetainInstance(true);
        loadingObservable = PublishSubject.create();

        subscriptions.add(loadingObservable.subscribe(
            state -> {
                setLoading(state);
            },
            e -> {
                Log.e(TAG, "Error Loading state", e);
            }
        ));

        EnvelopeListFragment.resetRecent(fragArgs.getAccount(), serviceBuilderFactory, appConf.getMapiEndpoint(), fragArgs.getFolder());


        // The same listener object is registered in onCreate and again in each onResume.
        loadingStateChangeListener = loading -> {
            setLoading(loading);
        };

        loadingState = new LoadingState(getContext());
        loadingState.registerListener(loadingStateChangeListener);
    }

    @Override
    public void onResume() {
        super.onResume();

        // Matches only sync-state broadcasts that carry this app's package name as a category.
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(MailSyncAdapter.SYNC_STATE);
        intentFilter.addCategory(getContext().getPackageName());
        // Any change notification on the outbox content URI reloads the cursor; onBackpressureDrop
        // discards notifications that arrive while the previous one is still being handled instead
        // of buffering them.
        subscriptions.add(RxContentObserver.fromContentUri(
            getContext(), InboxContentUriResolver.getOutboxUri(appConf), new Handler())
            .onBackpressureDrop()
            .subscribe(
                uri -> initLoader(),
                e -> Log.e(TAG, "Got error while processing subscription", e)
            ));
        subscriptions.add(RxBroadcast.fromBroadcast(getContext(), intentFilter).subscribe(onSyncAction, e -> {
            Log.e(TAG, "Error on broadcast", e);
        }));

        loadingState.registerListener(loadingStateChangeListener);
        // Loading is shown until initLoader's cursor arrives, which sets both loadingState and
        // loadingObservable back to false.
        loadingState.setLoading(true);
        setLoading(true);

        initLoader();

        // loadingObservable is passed to the sync request so the sync itself can report progress
        // to the spinner.
        syncRequester.requestFolderSync(fragArgs.getAccount(), fragArgs.getFolder(), getContext(), loadingObservable, appConf.getContentAuthority());
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        messageListBinding = DataBindingUtil.inflate(inflater, R.layout.fragment_message_list, container, false);

        lm = new LinearLayoutManager(getContext());
        messageListBinding.messageList.setLayoutManager(lm);


        messageListBinding.fab.setImageResource(R.drawable.resend_outbox);
        // Tints the resend icon with the light background color using SRC_IN, so only the icon's
        // opaque pixels take the color.
        messageListBinding.fab.setColorFilter(getResources().getColor(android.R.color.background_light), PorterDuff.Mode.SRC_IN);


        setLoading(true);

        getActivity().setTitle(fragArgs.getFolder());

        // Reaching the end of the list triggers a server search while a filter query is set;
        // otherwise more messages are requested, except when the list shows recent ids from a
        // push.
        EndlessRecyclerViewScrollListener recyclerViewScrollListener = new EndlessRecyclerViewScrollListener(lm) {
            @Override
            public void onLoadMore(int page, int totalItemsCount, RecyclerView view) {

                String filterSearchMode = fragArgs.getFilterQuery();

                if (filterSearchMode != null) {

                    syncRequester.requestSearchOnServer(
                        fragArgs.getFilterQuery(), loadingObservable, fragArgs.getAccount(), fragArgs.getFolder(), getContext(), appConf.getContentAuthority()
                    );
                } else {
                    // it make no sense to load more, if we are displaing recents from push
                    if (!EnvelopeListFragment.isShowingRecentFromPush(fragArgs.getNewIdsFromPush())) {
                        syncRequester.requestLoadMore(fragArgs.getAccount(), fragArgs.getFolder(), getContext(), loadingObservable, appConf.getContentAuthority());
                    }
                }

            }
        };
        messageListBinding.messageList.addOnScrollListener(recyclerViewScrollListener);

        // The resend button turns the spinner on before flushing; later sync broadcasts or cursor
        // loads turn it off.
        subscriptions.add(RxView.clicks(messageListBinding.fab)
            .subscribe(clickEvent -> {
                loadingObservable.onNext(true);
                flushQueue(fragArgs.getAccount(), appConf.getContentAuthority(), getContext());
            }, e -> {
                Log.e(TAG, "Error flushQueue", e);
            })
        );

        int layoutId = R.layout.message_list_item_relative;
        // The compact row layout replaces the default one when the compact-list preference is on.
        if (prefs.isListInCompactMode()) layoutId = R.layout.message_list_item_compact;

        // Starts with no cursor; initLoader supplies it. The three callbacks handle a click, a
        // selection toggle and a long press, and the outbox source is created per account name.
        cursorAdapter = new OutboxCursorAdapter(
            layoutId,
            fragArgs.getFolder(),
            getActivity(),
            null, /** cursor **/
            true, /** auto query **/
            appConf,
            avatarProvider,
            prefs,

            (position, id, view) -> {
                // Outside selection mode a click reopens the queued message in compose; inside it
                // the click toggles that item's selection.
                if (mActionMode == null) {
                    openInCompose(id);
                } else {
                    onListItemCheck(id);
                }
            },
            id -> {
                onListItemCheck(id);
            },
            (id, view) -> {
                // The action mode is started before toggling, so onListItemCheck finds mActionMode
                // already set and does not start a second one.
                mActionMode = ((AppCompatActivity) getActivity()).startSupportActionMode(new ActionModeCallback());
                onListItemCheck(id);

            },
            rxOutboxFactory.create(fragArgs.getAccountName())
        );

        // The empty-state text is shown only when the adapter has zero items; setLoading decides
        // whether it reads loading or no messages found.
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

        initLoader();

        // Pull-to-refresh repeats the folder sync from onResume, reporting through the same
        // loadingObservable.
        messageListBinding.swipeToRefresh.setOnRefreshListener(() -> {
            syncRequester.requestFolderSync(fragArgs.getAccount(), fragArgs.getFolder(), getContext(), loadingObservable, appConf.getContentAuthority());
        });

        messageListBinding.getRoot().setBackgroundColor(getThemedBackground());

        return messageListBinding.getRoot();
    }

    /**
     * Queries all outbox rows of the account on the io scheduler and delivers the cursor on the
     * main thread. Each call adds a new subscription, and the query takes only the account, not
     * the filter query.
     */
    private void initLoader() {
        subscriptions.add(
            outboxDataSource.getCursorAllBy(fragArgs.getAccount()).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(
                cursor -> {
                    // A cursor that arrives before onCreateView has built the adapter is ignored,
                    // and loading is not cleared in that case.
                    if (cursorAdapter == null) return;

                    cursorAdapter.changeCursor(cursor);

                    loadingState.setLoading(false);
                    loadingObservable.onNext(false);
                }, e -> {
                    Log.e(TAG, "Error loadData()", e);
                }));
    }

    /**
     * Despite its name, the parameter is a row id. Toggles the row, then opens the action mode on
     * the first selection or closes it when the count drops to zero. For example, with one item
     * selected, toggling it gives a count of 0, so finish() runs, onDestroyActionMode clears the
     * selection and sets mActionMode to null, and the title update then does nothing.
     */
    private void onListItemCheck(long position) {
        cursorAdapter.toggleSelection(position);

        int countSelected = cursorAdapter.getSelectedCount();
        boolean hasCheckedItems = countSelected > 0;

        if (hasCheckedItems && mActionMode == null) {

            mActionMode = getSupportActivity().startSupportActionMode(new ActionModeCallback());

        } else if (!hasCheckedItems && mActionMode != null) {
            mActionMode.finish();
        }
        updateActionModeTitle();
    }

    /**
     * Close search
     **/
    private void onCloseSearch() {
        fragArgs.unsetFilterQuery();
        initLoader();
    }

    /**
     * Clears the push ids before setting the query, so the scroll listener takes the server-search
     * path from then on.
     */
    private void makeSearch(String mFilterText) {

        fragArgs.unsetNewMsgUids();
        fragArgs.setFilterQuery(mFilterText);
        initLoader();

    }

    /**
     * The title is left unchanged at zero; with 3 selected it shows the items_selected plural for
     * quantity 3, with 3 as the format argument.
     */
    private void updateActionModeTitle() {
        if (mActionMode != null) {
            int cnt = cursorAdapter.getSelectedCount();
            if (cnt > 0) {
                mActionMode.setTitle(getResources().getQuantityString(R.plurals.items_selected, cnt, cnt));
            }

        }
    }

    /**
     * Setter LOADING state
     **/
    private void setLoading(boolean bool) {
        // Besides the spinner, switches the empty-state message between loading and no messages
        // found; that text is visible only while the list is empty. isLoading records the last
        // value set.
        if (messageListBinding.swipeToRefresh != null)
            messageListBinding.swipeToRefresh.setRefreshing(bool);

        isLoading = bool;

        if (bool) {
            messageListBinding.emptyText.setText(R.string.loading);
        } else {
            messageListBinding.emptyText.setText(R.string.no_messages_found);
        }

    }

    /**
     * Turns each address into its encoded string form, in order; an empty array gives an empty
     * list.
     */
    private ArrayList<String> toArrayOfString(InternetAddress[] list) {
        ArrayList<String> newList = new ArrayList<>();
        for (InternetAddress address : list)
            newList.add(address.toEncodedString());
        return newList;
    }

    private ArrayList<Uri> toListOfUris(ComposeAttachment[] attachmentsArray) {
        ArrayList<Uri> uris = new ArrayList<>();
        for (ComposeAttachment attachment : attachmentsArray) {
            if (attachment.getUri() == null) continue; // a forward's remote attachment
            if (attachment.getUri().toString().startsWith("/")) {
                uris.add(Uri.parse("file://" + attachment.getUri().toString()));
            } else {
                uris.add(attachment.getUri());
            }
        }
        return uris;
    }

    /**
     * Loads the outbox row on the io scheduler, then on the main thread starts ComposeActivity
     * with ACTION_SENDTO. The intent carries the stored recipients, subject, body and attachments,
     * plus the row id under QUEUE_ID. Load errors are only logged.
     */
    private void openInCompose(long id) {
        outboxDataSource.findById(id).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(
            outboxItem -> {
                Intent intent = new Intent(getActivity(), ComposeActivity.class);

                intent.setAction(Intent.ACTION_SENDTO);
                MessageQueueingTask.MessageData messageData = outboxItem.getPayload();
                intent.putStringArrayListExtra(Intent.EXTRA_EMAIL, toArrayOfString(messageData.toInetAddress));
                intent.putStringArrayListExtra(Intent.EXTRA_BCC, toArrayOfString(messageData.bccInetAddress));
                intent.putStringArrayListExtra(Intent.EXTRA_CC, toArrayOfString(messageData.ccInetAddress));
                intent.putExtra(Intent.EXTRA_SUBJECT, messageData.subject);
                intent.putExtra(Intent.EXTRA_TEXT, messageData.message);

                intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, toListOfUris(messageData.getAttachments()));
                intent.putExtra(QUEUE_ID, id);

                startActivity(intent);
            },
            e -> {
                Log.e(TAG, "Error ocurred while opening outbox item into compose", e);
            }
        );
    }

    /**
     * Action mode callback, for actions on selected items
     **/
    public class ActionModeCallback implements ActionMode.Callback {
        /**
         * The private constructor limits creation to the enclosing fragment, which creates one
         * each time an action mode starts.
         */
        private ActionModeCallback() {
        }

        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            mode.getMenuInflater().inflate(R.menu.compose_menu_queue, menu);

            // Swiping rows is turned off while items are being selected and is turned back on in
            // onDestroyActionMode.
            cursorAdapter.enableSwipe(false);

            return true;
        }

        @Override
        public boolean onActionItemClicked(final ActionMode mode, MenuItem item) {
            // The selected ids are copied first because mode.finish() below calls
            // onDestroyActionMode, which clears the adapter's selection.
            final long[] ids = EnvelopeListFragment.setToLong(cursorAdapter.getSelectedIds());

            switch (item.getItemId()) {
                case R.id.message_queue_action_delete:
                    deleteMessage(ids, fragArgs.getAccount(), getContext(), folderSync);
                    mode.finish();
                    return true;
                case R.id.flush_queue:
                    // Unlike delete, this flush does not use the selected ids; it resends the
                    // whole queue of the account.
                    loadingObservable.onNext(true);
                    flushQueue(fragArgs.getAccount(), appConf.getContentAuthority(), getContext());
                    mode.finish();
                    return true;
                default:
                    return false;
            }
        }

        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            // Returning false reports that the menu was not changed on prepare.
            return false;
        }

        @Override
        public void onDestroyActionMode(ActionMode mode) {
            // Clears the selection and resets mActionMode to null, so the next click opens compose
            // again.
            cursorAdapter.removeSelection();
            cursorAdapter.enableSwipe(true);
            mActionMode = null;
        }
    }

    /**
     * Asks for confirmation and deletes only the given id on yes; the no button just closes the
     * dialog.
     */
    private void askDelete(final View view, final int position, final long id) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.delete_selected_message_from_queue);
        builder.setMessage(R.string.sure_to_delete);
        builder.setPositiveButton(R.string.yes, (dialog, which) -> {
            deleteMessage(new long[]{id}, fragArgs.getAccount(), getContext(), folderSync);
        });
        builder.setNegativeButton(R.string.no, (dialog, which) -> {
        });
        builder.show();
    }

    /**
     * Static so it can be called without this fragment. On an AsyncTask background thread it
     * deletes the rows, then counts the account's remaining outbox rows and stores that count as
     * the unread count of SPECIAL/outbox. For example, deleting 2 of 5 queued messages stores 3.
     */
    public static void deleteMessage(long[] ids, Account account, Context context, FolderSync folderSync) {
        new AsyncTask<Void, Void, Void>() {
            @Override
            public Void doInBackground(Void... params) {
                OutboxDataSource dao = new OutboxDataSource(context);
                dao.delete(ids);
                folderSync.setUnreadsFor(account, "SPECIAL/outbox", dao.size(account));
                return null;
            }
        }.execute();
    }

    /**
     * Static so it can be called without this fragment. Builds a sync bundle holding only the
     * sync-type key and asks MailSyncAdapter to run that sync for the account under the given
     * content authority.
     */
    public static void flushQueue(Account account, String contentAuthority, Context context) {
        Bundle queueSyncBundle = new Bundle();

        // sync type: flush the outgoing queue
        queueSyncBundle.putInt("SYNC_KEY", 1024);

        MailSyncAdapter.requestSync(
            account,
            contentAuthority,
            queueSyncBundle,
            context
        );
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        int itemId = item.getItemId();

        // The home button finishes the whole activity rather than popping this fragment.
        if (itemId == android.R.id.home) {
            getActivity().finish();
            return true;
        } else if (itemId == R.id.flush_queue) {
            loadingObservable.onNext(true);

            flushQueue(fragArgs.getAccount(), appConf.getContentAuthority(), getContext());
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Overridden to add no menu items.
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
    }

    /**
     * The only factory shown; it stores the built arguments, which onCreate reads back through
     * FragmentArgs.newInstance.
     */
    public static MessageQueueFragment newInstance(FragmentArgs.ArgBuilder argBuilder) {
        MessageQueueFragment frag = new MessageQueueFragment();
        frag.setArguments(argBuilder.build());
        return frag;
    }
}
