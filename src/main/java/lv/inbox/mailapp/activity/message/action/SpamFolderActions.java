/*
 * Offers two actions for a message in the spam folder: blocking its sender and marking it as not
 * spam. onPrepareOptionsMenu adds both items. Each click resolves the message's row id to server
 * message uids through the envelope data source. It then calls the matching MailApiService
 * endpoint once per uid on the io scheduler and handles the results on the main thread. Completion
 * closes the activity; after blocking, this happens only when the activity is a MessageActivity.
 */
package lv.inbox.mailapp.activity.message.action;

import android.accounts.Account;
import android.app.Activity;
import android.util.Log;
import android.view.Menu;

import com.github.dmstocking.optional.java.util.Optional;

import java.util.LinkedList;
import java.util.List;

import lv.inbox.mailapp.R;
import lv.inbox.mailapp.activity.message.MessageActivity;
import lv.inbox.mailapp.dal.envelope.RXEnvelopeDataSource;
import lv.inbox.mailapp.rest.retrofit.MailApiService;
import lv.inbox.mailapp.rest.retrofit.ServiceBuilder;
import lv.inbox.mailapp.util.AppConf;

import rx.Observable;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Func1;
import rx.schedulers.Schedulers;
import rx.subscriptions.CompositeSubscription;

import timber.log.Timber;

public class SpamFolderActions implements MenuAction {

    private final ServiceBuilder.Factory serviceBuilderFactory;
    private final AppConf appConf;
    private final Account account;
    private final long rowId;
    private final String folderName;
    private final Activity activity;
    private final RXEnvelopeDataSource.Factory rxenvelopeDatasource;

    /**
     * Cancelled as a whole in onDestroy.
     */
    private final CompositeSubscription subscriptions = new CompositeSubscription();

    private static String TAG = "SpamFolderActions";

    public interface Factory {
        SpamFolderActions create(Activity activity, Account account, String folderName, long rowId);
    }

    @Override
    public void onDestroy() {
        subscriptions.unsubscribe();
    }

    public SpamFolderActions(final AppConf appConf,
                             final ServiceBuilder.Factory serviceBuilderFactory,
                             final RXEnvelopeDataSource.Factory rxenvelopeDatasource,
                             final Activity activity,
                             final Account account,
                             final String folderName,
                             final long rowId) {
        this.appConf = appConf;
        this.serviceBuilderFactory = serviceBuilderFactory;
        this.rxenvelopeDatasource = rxenvelopeDatasource;
        this.activity = activity;
        this.account = account;
        this.folderName = folderName;
        this.rowId = rowId;
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        // Both items use group 0 and id 0, so the click listeners, not the item ids, tell them
        // apart. Order 101 places block-sender before not-spam at 102.
        menu.add(0, 0, FolderActionDispatch.MENU_ORDER_101, R.string.block_sender)
                .setOnMenuItemClickListener(item -> {
                    blockSender(rowId);
                    return true;
                });

        menu.add(0, 0, FolderActionDispatch.MENU_ORDER_102, R.string.not_spam)
                .setOnMenuItemClickListener(item -> {
                    notSpam(rowId);
                    return true;
                });
    }

    private void blockSender(final long rowId) {
        // A new API client is built on each click from the configured endpoint and this account.
        final MailApiService api = serviceBuilderFactory.create(appConf.getMapiEndpoint(), Optional.of(account)).build(MailApiService.class);

        // The lookup takes an array of row ids but is given only this one. It may still yield
        // several uids, and each uid gets its own blockSender call. merge runs them together, so
        // completion fires only after all of them succeed. The first failure goes to the error
        // handler and skips completion.
        final Observable<?> blockOp = rxenvelopeDatasource.create(account.name)
                .getMsgUidsByRowIds(new long[]{rowId})
                .flatMap(new Func1<long[], Observable<?>>() {
                    @Override
                    public Observable<?> call(long[] msgUids) {
                        final List<Observable<?>> fetchMsgsOps = new LinkedList<>();
                        for (final long msgUid : msgUids) {
                            fetchMsgsOps.add(api.blockSender(account.name, folderName, msgUid));
                        }

                        return Observable.merge(fetchMsgsOps);
                    }
                });

        // The lookup and network calls run on io, and the callbacks run on the main thread, so
        // finishing the activity happens there.
        blockOp.subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .forEach(
                        i -> {
                            Timber.tag(TAG).d("Hidden: " + rowId);
                        },
                        e -> Log.e(TAG, "blockSender, Error executing mark as spam op", e),
                        () -> {
                            // Only a MessageActivity is finished, so with any other host the user
                            // stays on the current screen after blocking.
                            if (isMessageActivity(activity)) {
                                activity.finish();
                            }
                        });
    }

    /**
     * Follows the same flow as blockSender but calls notSpam, and finishes the activity on
     * completion whatever its type.
     */
    private void notSpam(final long rowId) {
        final MailApiService api = serviceBuilderFactory.create(appConf.getMapiEndpoint(), Optional.of(account)).build(MailApiService.class);

        final Observable<?> blockOp = rxenvelopeDatasource.create(account.name)
                .getMsgUidsByRowIds(new long[]{rowId})
                .flatMap(new Func1<long[], Observable<?>>() {
                    @Override
                    public Observable<?> call(long[] msgUids) {
                        final List<Observable<?>> fetchMsgsOps = new LinkedList<>();
                        // An empty uid array gives merge nothing to wait for, so it completes at
                        // once and the activity finishes without sending any request.
                        for (final long msgUid : msgUids) {
                            fetchMsgsOps.add(api.notSpam(account.name, folderName, msgUid));
                        }

                        return Observable.merge(fetchMsgsOps);
                    }
                });

        blockOp.subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .forEach(
                        i -> {
                            Timber.tag(TAG).d("Hidden: " + rowId);
                        },
                        e -> Log.e(TAG, "notSpam, Error executing mark as spam op", e),
                        activity::finish);
    }

    private static boolean isMessageActivity(Activity activity) {
        return activity instanceof MessageActivity;
    }


}
