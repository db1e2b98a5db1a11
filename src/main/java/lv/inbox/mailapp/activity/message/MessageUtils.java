/*
 * Static helpers that change local envelope flags and log server operations for messages chosen by
 * row id, plus one that clears a leftover summary notification. Each helper builds its own data
 * sources and a CompositeSubscription, runs its chain on an io thread and handles results on the
 * main thread by requesting a sync. markAsRead looks up envelope keys, then removes flag 1, adds
 * flag 2 and logs a flag operation in that order, and syncs once per key. markAsReadAndMoveToTrash
 * first logs a move to "INBOX/trash" and deletes the local envelopes, then runs the same flag
 * steps. The constructor only injects dependencies, and the static methods don't use it.
 */
package lv.inbox.mailapp.activity.message;

import android.accounts.Account;
import android.app.NotificationManager;
import android.content.Context;
import android.util.Log;

import java.util.LinkedList;
import java.util.List;

import lv.inbox.mailapp.MailAppApplication;
import lv.inbox.mailapp.dal.envelope.EnvelopeDataSource;
import lv.inbox.mailapp.dal.envelope.RXEnvelopeDataSource;
import lv.inbox.mailapp.dal.oplog.OpLogDataSource;
import lv.inbox.mailapp.dal.oplog.RXOpLogDataSource;
import lv.inbox.mailapp.rest.model.EnvelopeKey;
import lv.inbox.mailapp.util.AndroidUtils;
import lv.inbox.mailapp.util.AppConf;

import rx.Observable;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;
import rx.subscriptions.CompositeSubscription;

public class MessageUtils {
  private static final String TAG = MessageUtils.class.getCanonicalName();

  public MessageUtils(Context context) {
    MailAppApplication.getComponent(context).inject(this);
  }

  public static void markAsReadAndMoveToTrash(final Context context, final AppConf appConf,
      final long[] rowids,
      final Account account,
      RXEnvelopeDataSource rxenvelopeDatasource) {
    CompositeSubscription container = new CompositeSubscription();
    final RXOpLogDataSource rxopLogDatasource =
        new RXOpLogDataSource(new OpLogDataSource(context, account, appConf));
    // Message uids for all the given rows are fetched first; then, for each row id, an envelope
    // lookup supplies the folder used by the move and the delete.
    container.add(rxenvelopeDatasource.getMsgUidsByRowIds(rowids)
        .flatMap(msguids -> {
          List<Observable<?>> operations =
              new LinkedList<>();
          for (final long rowid : rowids) {
            Observable<?> ops = rxenvelopeDatasource.getEnvelopeByRowId(rowid)
                .flatMap(envelope -> Observable.concat(rxopLogDatasource.moveMessage(
                    envelope.getFolder(), "INBOX/trash", msguids), rxenvelopeDatasource
                    .deleteByMsgUids(envelope.getFolder(), msguids),
                    rxenvelopeDatasource.removeFlag(rowids, 1),
                    rxenvelopeDatasource.addFlag(rowids, 2), rxopLogDatasource.flagMessage(
                        rxenvelopeDatasource.getEnvelopeKeysByRowIds(rowids).toBlocking()
                            .first(), 2, true)
                ));
            operations.add(ops);
          }
          // merge runs the per-row chains side by side and passes on every item each of them
          // emits.
          return Observable.merge(operations);
        })
        .subscribeOn(Schedulers.io())
        .observeOn(AndroidSchedulers.mainThread())
        .subscribe(o -> MessageActivity
                  .requestSyncToServer(account, "INBOX/trash", appConf.getContentAuthority(),
                      context),
            e -> Log.e(TAG, "markUnImportant: Failed to mark messages or move message", e)));

  }

  public static void deleteSummeryNotification(NotificationManager nsm) {
    // getActiveNotifications exists only from API 23, so the isPostM check comes first; cancelAll
    // runs only when exactly one notification is still active.
    if (AndroidUtils.isPostM() &&
        nsm.getActiveNotifications().length == 1) {
      nsm.cancelAll();
    }
  }

  public static void markAsRead(final long[] rowids, Context context, Account account,
      AppConf appConf) {
    CompositeSubscription container = new CompositeSubscription();
    RXEnvelopeDataSource rxEnvelopeDatasource =
        new RXEnvelopeDataSource(new EnvelopeDataSource(context, account.name));
    RXOpLogDataSource rxDatasource =
        new RXOpLogDataSource(new OpLogDataSource(context, account, appConf));
    // map(o -> keys) replaces each emitted item with the key list, so the subscriber receives the
    // keys.
    container.add(rxEnvelopeDatasource.getEnvelopeKeysByRowIds(rowids)
        .flatMap(keys -> Observable.concat(
            rxEnvelopeDatasource.removeFlag(rowids, 1),
            rxEnvelopeDatasource.addFlag(rowids, 2),
            rxDatasource.flagMessage(keys, 2, true)).map(o -> keys))
        .subscribeOn(Schedulers.io())
        .observeOn(AndroidSchedulers.mainThread())
        .subscribe(keys -> {
              // One sync request per key, repeated for each emission.
              for (EnvelopeKey key : keys) {
                MessageActivity.requestSyncToServer(key, account, appConf, context);
              }
            },
            e -> Log.e(TAG, "markUnImportant: Failed to mark messages", e)));
  }
}
