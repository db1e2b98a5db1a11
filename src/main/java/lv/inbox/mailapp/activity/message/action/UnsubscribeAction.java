/*
 * Handles the report-spam menu item for messages outside the spam and trash folders, offering to
 * unsubscribe first when the server reports a way to do so. A click resolves the row id to message
 * uids and asks the server for unsubscribe info per uid. On the main thread it then either shows a
 * dialog that opens the unsubscribe link or reports spam straight away. Reporting spam shows a
 * full-screen loader, calls the report endpoint per uid and closes the activity once every call
 * finishes. The subscriptions for the unsubscribe check and the report go into one composite that
 * onDestroy cancels.
 */
package lv.inbox.mailapp.activity.message.action;

import android.accounts.Account;
import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;
import android.view.Menu;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import com.github.dmstocking.optional.java.util.Optional;

import java.util.LinkedList;
import java.util.List;

import lv.inbox.mailapp.R;
import lv.inbox.mailapp.dal.envelope.RXEnvelopeDataSource;
import lv.inbox.mailapp.rest.model.Unsubscribe;
import lv.inbox.mailapp.rest.retrofit.MailApiService;
import lv.inbox.mailapp.rest.retrofit.ServiceBuilder;
import lv.inbox.mailapp.util.AppConf;
import lv.inbox.mailapp.widget.FullScreenLoadingProgress;

import rx.Observable;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Func1;
import rx.schedulers.Schedulers;
import rx.subscriptions.CompositeSubscription;

import timber.log.Timber;

public class UnsubscribeAction implements MenuAction {

    private final ServiceBuilder.Factory serviceBuilderFactory;
    private final AppConf appConf;
    private final Account account;
    private final long rowId;
    private final String folderName;
    private final Activity activity;
    private final RXEnvelopeDataSource.Factory rxenvelopeDatasource;

    private final CompositeSubscription subscriptions = new CompositeSubscription();

    /**
     * Built in the constructor against the activity. It is shown before a report starts and hidden
     * on both the error and completion paths.
     */
    private FullScreenLoadingProgress loader;

    private static String TAG = "UnsubscribeAction";

    public interface Factory {
        UnsubscribeAction create(Activity activity, Account account, String folderName, long rowId);
    }

    @Override
    public void onDestroy() {
        subscriptions.unsubscribe();
    }

    public UnsubscribeAction(final AppConf appConf,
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
        this.loader = new FullScreenLoadingProgress(activity);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        // The item's label is mark_as_spam, but the click starts the unsubscribe check, which may
        // end in a spam report.
        menu.add(0, 0, FolderActionDispatch.MENU_ORDER_106, R.string.mark_as_spam)
                .setOnMenuItemClickListener(item -> {
                    subscriptions.add(unsubscribe(rowId));
                    return true;
                });
    }

    /**
     * Returns the subscription so the caller can register it for cancelling in onDestroy.
     */
    public Subscription unsubscribe(final long rowId) {
        return fetchUnsubscribe(rowId)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(unsubscribe -> {
                            // Runs once per emitted Unsubscribe, so a row that resolves to several
                            // uids can raise several dialogs or reports.
                            if (unsubscribe.hasUnsubscribe()) {
                                new AlertDialog.Builder(activity).setMessage(R.string.would_you_like_to_unsubscribe)
                                        .setPositiveButton(R.string.unsubscribe, (dialog, which) -> {
                                            // The link opens through ACTION_VIEW, which hands it
                                            // to whatever app handles that URL. No spam report is
                                            // sent on this path.
                                            final Intent browse = new Intent(Intent.ACTION_VIEW, Uri
                                                    .parse(unsubscribe.effectiveUrl()));
                                            activity.startActivity(browse);
                                        })
                                        .setNegativeButton(R.string.report_spam, (dialog, which) -> doReportSpam(rowId)).show();
                            } else {
                                doReportSpam(rowId);
                            }
                        },
                        e -> Log.e(TAG, "Failed to fetch unsubscribes for message", e));
    }

    private void doReportSpam(final long rowId) {
        Timber.tag(TAG).d("ACCOUNT FOR SPAM REPORT: " + account);
        final MailApiService api = serviceBuilderFactory.create(appConf.getMapiEndpoint(), Optional.of(account)).build(MailApiService.class);

        Observable<?> blockOp = rxenvelopeDatasource.create(account.name)
                .getMsgUidsByRowIds(new long[]{rowId})
                .flatMap(msgUids -> {
                    final List<Observable<?>> fetchMsgsOps = new LinkedList<>();
                    for (final long msgUid : msgUids) {
                        fetchMsgsOps.add(api.reportSpam(account.name, folderName, msgUid));
                    }
                    return Observable.merge(fetchMsgsOps);
                });

        // The loader is shown before subscribing so it covers the whole request.
        loader.show();

        subscriptions.add(blockOp.subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                        i -> {
                            Timber.tag(TAG).d("Hidden: " + rowId);
                        },
                        e -> {
                            Log.e(TAG, "Error executing mark as spam op", e);
                            // The error's message is shown as a long toast, and the activity stays
                            // open.
                            Toast.makeText(activity, e.getMessage(), Toast.LENGTH_LONG).show();
                            loader.hide();
                        },
                        () -> {
                            loader.hide();
                            // Completion means every per-uid report succeeded, since merge stops
                            // at the first error. Only then does the activity close.
                            activity.finish();
                        }));
    }

    private Observable<Unsubscribe> fetchUnsubscribe(final long rowId) {
        final MailApiService api = serviceBuilderFactory.create(appConf.getMapiEndpoint(), Optional.of(account)).build(MailApiService.class);

        return rxenvelopeDatasource.create(account.name)
                .getMsgUidsByRowIds(new long[]{rowId})
                .flatMap(new Func1<long[], Observable<Unsubscribe>>() {
                    @Override
                    public Observable<Unsubscribe> call(long[] msgUids) {
                        final List<Observable<Unsubscribe>> fetchMsgsOps = new LinkedList<>();
                        for (final long msgUid : msgUids) {
                            // A failed unsubscribe lookup becomes an Unsubscribe built with null,
                            // so one bad uid does not end the merged stream. What that object
                            // returns from hasUnsubscribe decides the next step.
                            fetchMsgsOps.add(api.unsubscribe(account.name, folderName, msgUid)
                                    .onErrorReturn(e -> new Unsubscribe(null)));
                        }

                        return Observable.merge(fetchMsgsOps);
                    }
                });
    }
}
