/*
 * Handles a notification action on the IntentService worker thread. It cancels the notification
 * named by "key_notify_id", marks the message read and moves it to trash through MessageUtils, and
 * then clears the summary notification if it is the last one active. Dependencies are injected in
 * onCreate, before any intent is handled.
 */
package lv.inbox.mailapp.activity.message;

import android.accounts.Account;
import android.app.IntentService;
import android.app.NotificationManager;
import android.content.Intent;

import javax.inject.Inject;

import lv.inbox.mailapp.MailAppApplication;
import lv.inbox.mailapp.dal.envelope.RXEnvelopeDataSource;
import lv.inbox.mailapp.util.AppConf;

public class ReplyMessageCancelIntent extends IntentService {

  @Inject
  public AppConf appConf;
  @Inject
  public RXEnvelopeDataSource.Factory rxenvelopeDatasource;

  public ReplyMessageCancelIntent() {
    super("ReplyMessageCancelIntent");
  }

  @Override
  public void onCreate() {
    super.onCreate();
    MailAppApplication.getComponent(getApplicationContext()).inject(this);
  }

  @Override
  public void onHandleIntent(Intent intent) {
    NotificationManager nsm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
    // Becomes -1 when the extra is missing; the same value also serves as the row id for the trash
    // operation.
    int id = intent.getIntExtra("key_notify_id", -1);
    nsm.cancel(id);
    Account account = intent.getParcelableExtra("ACCOUNT");
    markAsReadMessageAndMoveToTrash(id, account);
    MessageUtils.deleteSummeryNotification(nsm);
  }

  private void markAsReadMessageAndMoveToTrash(int id, Account account) {
    // A data source bound to the account's name is created through the injected factory on each
    // call.
    MessageUtils.markAsReadAndMoveToTrash(this, appConf, new long[]{id},
        account,
        rxenvelopeDatasource.create(account.name));
  }

}
