/*
 * Runs one mail sync per call on a sync thread: onPerformSync reads the request's bits and folder,
 * builds an API service for the account, then replays queued local actions, refreshes the folder
 * list, brings folders up to date, pages in envelopes, searches or sends the outbox as the bits
 * ask. Folder contents live in EnvelopeDataSource as rows keyed by message uid: a uid is first
 * stored as an empty row and later filled by loadEnvelopes, one page at a time. Every run sends a
 * state broadcast when it starts and another when it ends, and any exception is recorded as an I/O
 * error in the SyncResult.
 */
package lv.inbox.mailapp.sync;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.AbstractThreadedSyncAdapter;
import android.content.ComponentName;
import android.content.ContentProviderClient;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SyncResult;
import android.os.Bundle;
import android.os.IBinder;

import com.github.dmstocking.optional.java.util.Optional;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import lv.inbox.mailapp.ApplicationStateService;
import lv.inbox.mailapp.MailAppApplication;
import lv.inbox.mailapp.activity.main.EnvelopeListFragment;
import lv.inbox.mailapp.activity.outbox.MessageDeliveryProcessor;
import lv.inbox.mailapp.dal.envelope.EnvelopeDataSource;
import lv.inbox.mailapp.dal.oplog.OpLogDataSource;
import lv.inbox.mailapp.dal.oplog.OpLogHelper;
import lv.inbox.mailapp.dal.outbox.OutboxDataSource;
import lv.inbox.mailapp.notification.NotificationBroadcastReceiver;
import lv.inbox.mailapp.rest.AuthorizationException;
import lv.inbox.mailapp.rest.model.Envelope;
import lv.inbox.mailapp.rest.model.Folder;
import lv.inbox.mailapp.rest.model.FolderDelta;
import lv.inbox.mailapp.rest.model.FolderState;
import lv.inbox.mailapp.rest.model.Message;
import lv.inbox.mailapp.rest.model.MessageList;
import lv.inbox.mailapp.rest.model.MessagesMove;
import lv.inbox.mailapp.rest.model.MsgUIDSet;
import lv.inbox.mailapp.rest.model.MultipleMessageUpdate;
import lv.inbox.mailapp.rest.model.PurgeBatch;
import lv.inbox.mailapp.rest.model.RestResource;
import lv.inbox.mailapp.rest.retrofit.MailApiService;
import lv.inbox.mailapp.rest.retrofit.MailerApiService;
import lv.inbox.mailapp.rest.retrofit.ServiceBuilder;
import lv.inbox.mailapp.util.AppConf;
import lv.inbox.mailapp.util.Prefs;
import lv.inbox.mailapp.util.log.Logger;
import lv.inbox.v2.folders.data.FolderRepository;
import lv.inbox.v2.folders.data.FolderSync;
import lv.inbox.v2.rest.UserAuthentication;
import lv.inbox.v2.sync.MailSyncWorker;
import lv.inbox.v2.sync.userdata.UserDataSyncer;

import retrofit2.Response;

import timber.log.Timber;

/**
 * Runs every mail sync request. SYNC_KEY is a set of bits: 8 folder list, 32 local actions to the
 * server, 64 load more, 128 one folder, 256 server search, 512 full resync, 1024 outbox, 4096 ping.
 * Requests without SYNC_KEY come from push ("from_push") or from the periodic sync.
 */
public class MailSyncAdapter extends AbstractThreadedSyncAdapter {
    private static final String TAG = MailSyncAdapter.class.getName();

    /**
     * Action and extra keys of the state broadcast sent at the start and end of every sync;
     * SYNC_PONG is the action that answers a ping.
     */
    public static final String SYNC_STATE = "lv.inbox.mailapp.sync.SYNC_STATE";
    public static final String SYNC_PONG = "lv.inbox.mailapp.sync.SYNC_PONG";
    public static final String SYNC_ACCOUNT = "lv.inbox.mailapp.sync.SYNC_ACCOUNT";
    public static final String SYNC_MESSAGE = "lv.inbox.mailapp.sync.SYNC_MESSAGE";
    public static final String SYNC_IS_SYNCING = "lv.inbox.mailapp.sync.SYNC_IS_SYNCING";

    private static final int SYNC_FOLDER_LIST = 8;
    private static final int SYNC_TO_SERVER = 32;
    private static final int SYNC_LOAD_MORE = 64;
    private static final int SYNC_FOLDER = 128;
    private static final int SYNC_SEARCH = 256;
    private static final int SYNC_FULL_RESYNC = 512;
    private static final int SYNC_OUTBOX = 1024;
    private static final int SYNC_PING = 4096;

    /**
     * Number of empty rows filled per loadEnvelopes call, and number of hits asked for per server
     * search.
     */
    private static final int PAGE_SIZE = 25;
    /**
     * Upper bound on the message text fetched for a new-mail notification.
     */
    private static final long NOTIFICATION_TEXT_MAXLEN = 128000L;
    /**
     * Leading part of the search query string that is cut off, leaving only the encoded value.
     */
    private static final String QUERY_PREFIX = "&query=";

    /**
     * These dependencies are set by the component's inject call in the constructor, so they are
     * unset until the constructor returns.
     */
    AccountManager accountManager;
    ContentResolver contentResolver;
    AppConf appConf;
    Prefs prefs;
    ServiceBuilder.Factory serviceBuilderFactory;
    MailerApiService.Factory mailerApiServiceFactory;
    Logger logger;
    FolderSync folderSync;
    FolderRepository folderRepository;
    lv.inbox.v2.rest.ServiceBuilder.Factory serviceBuilderFactoryV2;
    UserDataSyncer.Factory userDataSyncerFactory;

    public MailSyncAdapter(Context context, boolean autoInitialize, boolean allowParallelSyncs) {
        super(context, autoInitialize, allowParallelSyncs);
        MailAppApplication.getComponent(context).inject(this);
    }

    /**
     * Requests run through WorkManager, which also works where the system runs no sync adapter.
     */
    public static void requestSync(Account account, String authority, Bundle extras, Context ctx) {
        MailSyncWorker.requestSync(ctx, extras, account);
    }

    /**
     * Turns on automatic and periodic sync, once: an account that already has a periodic sync is
     * left as it is.
     */
    public static void enableSyncOnce(Account account, String authority, Context ctx) {
        // An existing periodic sync means the setup below already ran, so calling this again
        // changes nothing.
        if (!ContentResolver.getPeriodicSyncs(account, authority).isEmpty()) {
            return;
        }
        Prefs prefs = MailAppApplication.getComponent(ctx).prefs();
        ContentResolver.setIsSyncable(account, authority, 1);
        ContentResolver.setSyncAutomatically(account, authority, true);
        // The interval pref is in minutes and addPeriodicSync takes seconds, so 15 becomes 900;
        // the empty extras make each periodic run arrive without SYNC_KEY and take the non-push
        // path of syncUnkeyed.
        ContentResolver.addPeriodicSync(account, authority, new Bundle(), prefs.getSyncIntervalMinutes() * 60);
    }

    @Override
    public void onPerformSync(Account account, Bundle extras, String authority,
                              ContentProviderClient provider, SyncResult syncResult) {
        if (account == null) {
            Timber.tag(TAG).w("Sync without account skipped");
            return;
        }
        if (extras == null) {
            extras = new Bundle();
        }
        // A request without SYNC_KEY reads as 0 and goes to syncUnkeyed.
        int syncKey = extras.getInt("SYNC_KEY", 0);
        // Only a key equal to the ping bit alone answers with a pong; it skips the work and both
        // state broadcasts. A key such as 4096|8 is treated as an ordinary keyed sync.
        if (syncKey == SYNC_PING) {
            getContext().sendBroadcast(new Intent(SYNC_PONG)
                    .addCategory(getContext().getPackageName())
                    .setPackage(getContext().getPackageName()));
            return;
        }
        String folder = extras.getString("FOLDER_KEY");
        Timber.tag(TAG).d("onPerformSync " + account.name + " key=" + syncKey + " folder=" + folder);
        // For key 160 and folder INBOX the start message reads "Sync 160 INBOX".
        broadcastState(account, "Sync " + syncKey + " " + folder, true);
        // Stays empty on success, so the final broadcast carries an empty message unless the sync
        // threw.
        String endMessage = "";
        try {
            MailApiService api = buildApi(account);
            EnvelopeDataSource eds = new EnvelopeDataSource(getContext(), account.name);
            if (syncKey == 0) {
                syncUnkeyed(account, api, eds, folder, extras.getBoolean("from_push", false), syncResult);
            } else {
                syncKeyed(account, api, eds, folder, syncKey, extras, syncResult);
            }
        } catch (Exception e) {
            // Every failure, whatever its type, is counted as an I/O exception and ends the run;
            // the steps after the failing one do not run.
            logger.e(TAG, "Sync failed for " + account.name + " key=" + syncKey, e);
            syncResult.stats.numIoExceptions++;
            // String.valueOf turns a null exception message into the text "null".
            endMessage = String.valueOf(e.getMessage());
        } finally {
            // Runs on success and failure alike, so listeners always see the syncing flag go back
            // to false.
            broadcastState(account, endMessage, false);
        }
    }

    private void syncKeyed(Account account, MailApiService api, EnvelopeDataSource eds, String folder,
                           int syncKey, Bundle extras, SyncResult syncResult) throws Exception {
        // Passed to the folder list call, and also makes a single-folder request refresh the
        // folder list first.
        boolean force = extras.getBoolean("FORCE_SYNC_FOLDER_LIST", false);
        // Local actions go first, so the folder sync below already sees their result.
        if ((syncKey & SYNC_TO_SERVER) != 0) {
            replayOpLog(account, api);
        }
        // For key 160 (32|128) the op log is replayed and the folder synced, but the folder list
        // is refreshed only when FORCE_SYNC_FOLDER_LIST is set.
        if ((syncKey & SYNC_FOLDER_LIST) != 0 || ((syncKey & SYNC_FOLDER) != 0 && force)) {
            syncFolderList(account, api, force);
        }
        if ((syncKey & SYNC_FOLDER) != 0) {
            syncFolder(account, api, eds, folder);
        }
        if ((syncKey & SYNC_LOAD_MORE) != 0) {
            loadEnvelopes(account, api, eds, folder);
        }
        if ((syncKey & SYNC_SEARCH) != 0) {
            searchOnServer(account, api, eds, folder, extras.getString("QUERY_KEY"));
        }
        if ((syncKey & SYNC_FULL_RESYNC) != 0) {
            // A full resync loads only the first page of envelopes; the folder info is then
            // refreshed so the folder's counts follow the new contents.
            fullResync(account, api, eds, folder);
            updateFolderInfo(account, api, folder);
        }
        if ((syncKey & SYNC_OUTBOX) != 0) {
            sendOutbox(account, syncResult);
        }
    }

    /**
     * Push names the folder that changed and asks for new-mail notifications; the periodic sync
     * catches up on everything and sends the queued messages whose time has come.
     */
    private void syncUnkeyed(Account account, MailApiService api, EnvelopeDataSource eds,
                             String folder, boolean fromPush, SyncResult syncResult) throws Exception {
        // Push and periodic requests may omit the folder; both fall back to the default folder.
        if (folder == null) {
            folder = RestResource.DEFAULT_FOLDER;
        }
        // The push path skips the op log, folder list and outbox, and is the only path that raises
        // new-mail notifications.
        if (fromPush) {
            List<Envelope> newMail = syncFolder(account, api, eds, folder);
            notifyNewMail(account, api, eds, newMail);
        } else {
            replayOpLog(account, api);
            syncFolderList(account, api, false);
            syncFolder(account, api, eds, folder);
            sendOutbox(account, syncResult);
        }
        // Runs after either path; its own failures are swallowed inside syncUserData.
        syncUserData(account);
    }

    private MailApiService buildApi(Account account) {
        // A new service is built on every call, bound to the account for authorization.
        return serviceBuilderFactory.create(appConf.getMapiEndpoint(), Optional.of(account))
                .build(MailApiService.class);
    }

    private void broadcastState(Account account, String message, boolean isSyncing) {
        // The category and package limit delivery to this app's own receivers.
        Intent intent = new Intent(SYNC_STATE);
        intent.addCategory(getContext().getPackageName());
        intent.setPackage(getContext().getPackageName());
        intent.putExtra(SYNC_ACCOUNT, account.name);
        intent.putExtra(SYNC_MESSAGE, message);
        intent.putExtra(SYNC_IS_SYNCING, isSyncing);
        getContext().sendBroadcast(intent);
    }

    private void syncFolderList(Account account, MailApiService api, boolean force) {
        // Arrays.asList is fixed-size, so it is copied into an ArrayList to allow the outbox entry
        // to be added; toBlocking().first() blocks until the server's list arrives.
        List<Folder> folders = new ArrayList<>(Arrays.asList(api.folders(account.name, force).toBlocking().first()));
        // The outbox is the app's own folder, kept beside the server's with the queue's size.
        folders.add(Folder.getOutBox(new OutboxDataSource(getContext()).size(account)));
        // The push blacklist only matters while push is on.
        if (prefs.isPushEnabled()) {
            folderSync.onFolderListUpdatedBlocking(getContext(), account, folders);
        } else {
            folderRepository.apply(account.name, folders);
        }
    }

    private void updateFolderInfo(Account account, MailApiService api, String folder) {
        // Blocks until the folder's info arrives and hands it to FolderSync.
        folderSync.onSingleFolderUpdatedBlocking(account, api.folderInfo(account.name, folder).toBlocking().first());
    }

    /**
     * Brings one folder up to date from its stored state and returns the envelopes of the mail
     * that was not known before.
     */
    private List<Envelope> syncFolder(Account account, MailApiService api, EnvelopeDataSource eds,
                                      String folder) throws IOException {
        List<Envelope> newMail = new ArrayList<>();
        // No stored state means the folder was never synced, so there is no modseq to ask a delta
        // from.
        FolderState state = eds.getState(folder);
        if (state == null) {
            fullResync(account, api, eds, folder);
            updateFolderInfo(account, api, folder);
            return newMail;
        }
        // Asks for everything changed since the stored highest modseq, sending the stored
        // uidvalidity with it.
        Response<FolderDelta> response = api.blockingQsync(account.name, folder, state.highestmodseq, state.uidvalidity).execute();
        // A failed or empty answer aborts the whole sync through onPerformSync's catch.
        if (!response.isSuccessful() || response.body() == null) {
            throw new IOException("qsync " + folder + ": HTTP " + response.code());
        }
        FolderDelta delta = response.body();
        // A new uidvalidity voids every cached uid of the folder.
        if (delta.getState() != null && delta.getState().uidvalidity != state.uidvalidity) {
            fullResync(account, api, eds, folder);
            updateFolderInfo(account, api, folder);
            return newMail;
        }
        // The new uids are collected into a set so the envelopes loaded below can be matched
        // against them.
        MsgUIDSet newSet = eds.getNewMsgUidSet(folder, delta);
        Set<Long> newUids = new HashSet<>();
        for (long uid : newSet.getMsguids()) {
            newUids.add(uid);
        }
        // The new uids are saved as empty rows, which loadEnvelopes fills below.
        if (!newUids.isEmpty()) {
            eds.saveMsgUIDSet(folder, newSet);
        }
        eds.deleteByMsgUids(folder, delta.getVanishedMsguids());
        eds.applyFlagChanges(folder, delta.getFlagChanges());
        // The state is saved only when the delta carries one, so the next qsync starts from the
        // new modseq.
        if (delta.getState() != null) {
            eds.saveState(folder, delta.getState());
        }
        // Only one page is filled, so at most 25 envelopes can be reported as new mail: if 30 new
        // uids arrive, only those filled in this page can be notified, and older empty rows in the
        // page are not reported.
        for (Envelope envelope : loadEnvelopes(account, api, eds, folder)) {
            if (newUids.contains(envelope.getMsguid())) {
                newMail.add(envelope);
            }
        }
        updateFolderInfo(account, api, folder);
        return newMail;
    }

    private void fullResync(Account account, MailApiService api, EnvelopeDataSource eds, String folder) {
        // toBlocking().subscribe blocks the sync thread until the uid list has been handled.
        api.uidsByFolder(account.name, folder).toBlocking()
                .subscribe(new FullResyncAction(this, eds, folder, account, folder));
    }

    /**
     * Replaces the cached uids of folderName with the server's set, stored under targetFolder.
     */
    void handleFullResyncResult(EnvelopeDataSource eds, String folderName, Account account,
                                String targetFolder, MsgUIDSet set) {
        // Rows and state are cleared before the new set is saved, so no uid the server dropped
        // survives the resync.
        eds.deleteMessageByFolder(folderName);
        eds.removeState(folderName);
        eds.saveMsgUIDSet(targetFolder, set);
        if (set.getState() != null) {
            eds.saveState(targetFolder, set.getState());
        }
        try {
            // The IOException is wrapped because this method declares no checked exceptions.
            loadEnvelopes(account, buildApi(account), eds, targetFolder);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Fills the next page of rows that hold only a uid.
     */
    private Envelope[] loadEnvelopes(Account account, MailApiService api, EnvelopeDataSource eds,
                                     String folder) throws IOException {
        // Picks up to PAGE_SIZE rows of the folder that hold only a uid.
        long[] uids = eds.getEmptyMsgUids(folder, PAGE_SIZE);
        if (uids.length == 0) {
            return new Envelope[0];
        }
        // The set is sent with a null state, as only the uids matter for this request.
        Response<MessageList> response = api.blockingMessagesByMsgUIDs(account.name, folder, new MsgUIDSet(uids, null)).execute();
        if (!response.isSuccessful() || response.body() == null) {
            throw new IOException("msguids " + folder + ": HTTP " + response.code());
        }
        Envelope[] envelopes = response.body().getMessages();
        eds.saveEnvelopes(envelopes);
        // Uids the server no longer has would stay empty rows and block every later page.
        Set<Long> loaded = new HashSet<>();
        for (Envelope envelope : envelopes) {
            loaded.add(envelope.getMsguid());
        }
        // If uids 5, 6 and 7 are asked for and the server returns 5 and 7, row 6 is deleted.
        List<Long> gone = new ArrayList<>();
        for (long uid : uids) {
            if (!loaded.contains(uid)) {
                gone.add(uid);
            }
        }
        if (!gone.isEmpty()) {
            eds.deleteByMsgUids(folder, toArray(gone));
        }
        return envelopes;
    }

    private void searchOnServer(Account account, MailApiService api, EnvelopeDataSource eds,
                                String folder, String query) {
        // From a query string such as &query=X only X is kept and passed on as the search value.
        String encoded = RestResource.Query.buildSearchQuery(query).getQueryString().substring(QUERY_PREFIX.length());
        // Only one page of PAGE_SIZE hits is asked for; results are stored through
        // saveSearchResult, and errors go to SearchErrorAction.
        api.searchFolder(account.name, folder, PAGE_SIZE, encoded).toBlocking()
                .subscribe(list -> saveSearchResult(eds, folder, list), new SearchErrorAction(this, account));
    }

    private void saveSearchResult(EnvelopeDataSource eds, String folder, MessageList list) {
        Envelope[] envelopes = list.getMessages();
        // Only rows missing locally are created; saving a known uid again would blank its row.
        List<Long> missing = new ArrayList<>();
        for (Envelope envelope : envelopes) {
            if (!eds.exists(folder, envelope.getMsguid())) {
                missing.add(envelope.getMsguid());
            }
        }
        if (!missing.isEmpty()) {
            eds.saveMsgUIDSet(folder, new MsgUIDSet(toArray(missing), null));
        }
        // All hits are then filled, new and already known rows alike.
        eds.saveEnvelopes(envelopes);
    }

    void handleSearchSyncError(Account account, Throwable error) {
        // Logs the failure and sends a non-syncing state broadcast that carries the error message.
        logger.e(TAG, "Search failed for " + account.name, error);
        broadcastState(account, String.valueOf(error.getMessage()), false);
    }

    /**
     * Sends the op log in insertion order. A failing action is counted and retried on a later
     * sync, up to the limit OpLogDataSource keeps.
     */
    private void replayOpLog(Account account, MailApiService api) {
        OpLogDataSource opLog = new OpLogDataSource(getContext(), account, appConf);
        // Each action is handled on its own, so one failure does not stop the later ones from
        // being sent.
        for (OpLogHelper.Action item : opLog.getUnappliedActions()) {
            try {
                applyAction(account, api, item);
                // An action is removed only after its server call has returned without throwing.
                opLog.removeAction(item.id);
            } catch (Exception e) {
                logger.e(TAG, "Action " + item.id + " (" + item.actionCode + ") failed", e);
                // The failed action stays in the log for a later sync, as OpLogDataSource decides.
                opLog.failAction(item);
            }
        }
    }

    private void applyAction(Account account, MailApiService api, OpLogHelper.Action item) {
        // Each branch parses its stored action text and blocks until the server call ends;
        // anything thrown here is caught by replayOpLog.
        switch (item.actionCode) {
            case OpLogHelper.ACTION_MOVE:
                OpLogHelper.MoveAction move = OpLogHelper.moveActionFromString(item.action);
                api.moveMessages(account.name, move.fromFolder, new MessagesMove(move.toFolder, move.msguids))
                        .toBlocking().subscribe();
                break;
            case OpLogHelper.ACTION_DELETE:
                OpLogHelper.DeleteAction delete = OpLogHelper.deleteActionFromString(item.action);
                api.deleteMessages(account.name, delete.folder, joinUids(delete.msguids))
                        .toBlocking().subscribe();
                break;
            case OpLogHelper.ACTION_FLAG:
                OpLogHelper.FlagAction flag = OpLogHelper.flagActionFromString(item.action);
                // The update builder takes boxed uids, so the long array is copied one element at
                // a time.
                Long[] uids = new Long[flag.msguids.length];
                for (int i = 0; i < uids.length; i++) {
                    uids[i] = flag.msguids[i];
                }
                // The flag bit is turned into its name through Envelope.flagbitsToString before it
                // is sent.
                api.updateMessageFlags(account.name, flag.folder, MultipleMessageUpdate.Builder.create(
                        uids, Envelope.flagbitsToString.get(flag.flag), flag.set))
                        .toBlocking().subscribe();
                break;
            case OpLogHelper.ACTION_PURGE:
                OpLogHelper.PurgeAction purge = OpLogHelper.purgeActionFromString(item.action);
                api.purgeMessages(new PurgeBatch[]{new PurgeBatch(account.name, purge.folder)})
                        .toBlocking().subscribe();
                break;
            // An unknown code throws, so the action is counted as failed instead of being dropped.
            default:
                throw new IllegalArgumentException("Unknown action code " + item.actionCode);
        }
    }

    private void sendOutbox(Account account, SyncResult syncResult) {
        try {
            // Only an authorization failure is caught here; any other exception ends the sync in
            // onPerformSync.
            new MessageDeliveryProcessor(getContext(), mailerApiServiceFactory).startQueueProcessing();
        } catch (AuthorizationException e) {
            logger.e(TAG, "Outbox delivery not authorized", e);
            syncResult.stats.numAuthExceptions++;
        }
        // Runs after an authorization failure too, so the outbox count always shows the remaining
        // queue.
        folderSync.setUnreadsFor(account, "SPECIAL/outbox", new OutboxDataSource(getContext()).size(account));
    }

    private void syncUserData(Account account) {
        try {
            // Blocks until a token is available; passing true lets the account manager notify the
            // user when authentication fails.
            String token = accountManager.blockingGetAuthToken(account, appConf.getAccountType(), true);
            // Without a token the user data step is skipped quietly.
            if (token == null) {
                return;
            }
            userDataSyncerFactory.create(new UserAuthentication(account, token)).performSync();
        } catch (Exception e) {
            // Profile data is not mail: its failure does not fail the sync.
            logger.e(TAG, "User data sync failed for " + account.name, e);
        }
    }

    private void notifyNewMail(Account account, MailApiService api, EnvelopeDataSource eds,
                               List<Envelope> newMail) {
        // Nothing is shown when there is no new mail, push is off, or a screen of the app is
        // visible.
        if (newMail.isEmpty() || !prefs.isPushEnabled() || isAppInFront()) {
            return;
        }
        for (Envelope envelope : newMail) {
            // Mail already read elsewhere raises no notification.
            if (envelope.isSeen()) {
                continue;
            }
            // The full message is fetched, with its text capped at NOTIFICATION_TEXT_MAXLEN, so
            // the notification can show it.
            Message message = api.message(account.name, envelope.getFolder(), envelope.getMsguid(),
                    "html", true, false, NOTIFICATION_TEXT_MAXLEN).toBlocking().first();
            // One explicit broadcast per unseen message, carrying the row id, message, account and
            // envelope.
            Intent intent = new Intent(getContext(), NotificationBroadcastReceiver.class);
            intent.putExtra(EnvelopeListFragment.ENVELOPE_ROWID, eds.getRowIdByEnvelope(envelope));
            intent.putExtra(NotificationBroadcastReceiver.MESSAGE, message);
            intent.putExtra(NotificationBroadcastReceiver.ACCOUNT, account);
            intent.putExtra(NotificationBroadcastReceiver.ENVELOPE, envelope);
            getContext().sendBroadcast(intent);
        }
    }

    /**
     * ApplicationStateService counts the visible activities of the bound clients; binding to it
     * is the only way to ask.
     */
    private boolean isAppInFront() {
        final CountDownLatch connected = new CountDownLatch(1);
        // A one-element array lets the anonymous connection write a result that this method then
        // reads.
        final boolean[] active = {false};
        ServiceConnection connection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder binder) {
                active[0] = ((ApplicationStateService.LocalBinder) binder).getService().isActive();
                connected.countDown();
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
            }
        };
        Context context = getContext();
        // If the service cannot be bound, the app is treated as not in front, so notifications go
        // ahead.
        if (!context.bindService(new Intent(context, ApplicationStateService.class), connection, Context.BIND_AUTO_CREATE)) {
            return false;
        }
        try {
            // The connection arrives on the main thread; this runs on a sync thread.
            connected.await(2, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            // The interrupt flag is restored so code further up can still see it.
            Thread.currentThread().interrupt();
        } finally {
            // Unbinding happens on every path after a successful bind, also when the wait times
            // out.
            context.unbindService(connection);
        }
        // If no connection arrived within two seconds the value is still false, so the app counts
        // as not in front.
        return active[0];
    }

    /**
     * Joins uids with commas: [3, 9, 12] gives "3,9,12", and an empty array gives "".
     */
    private static String joinUids(long[] uids) {
        StringBuilder sb = new StringBuilder();
        for (long uid : uids) {
            if (sb.length() > 0) {
                sb.append(',');
            }
            sb.append(uid);
        }
        return sb.toString();
    }

    /**
     * Unboxes the list into a primitive array for the data source calls.
     */
    private static long[] toArray(List<Long> list) {
        long[] result = new long[list.size()];
        for (int i = 0; i < result.length; i++) {
            result[i] = list.get(i);
        }
        return result;
    }
}
