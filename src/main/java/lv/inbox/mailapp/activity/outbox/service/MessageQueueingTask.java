/*
 * Queues a composed message into the local outbox and starts a mail sync, working off the UI
 * thread. A caller fills an Intent with fillIntent, optionally adds a send time, and runs the
 * task. doInBackground reads the extras and copies attachment URIs into cache files.
 * enqueueMessage then stores an OutboxItem, refreshes the outbox count and requests a sync. The
 * Boolean outcome reaches the TaskResltListener on the main thread through onPostExecute, and
 * MessageData is the serializable payload, keeping its attachments in two typed arrays that
 * getAttachments reads back.
 */
package lv.inbox.mailapp.activity.outbox.service;

import android.accounts.Account;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.UUID;

import javax.mail.inbox.InternetAddress;

import lv.inbox.mailapp.dal.outbox.OutboxDataSource;
import lv.inbox.mailapp.dal.outbox.OutboxItem;
import lv.inbox.mailapp.rest.model.AttachmentRefAdapter;
import lv.inbox.mailapp.rest.model.ComposeAttachment;
import lv.inbox.mailapp.rest.model.IsFileComposeAttachmentAdapter;
import lv.inbox.mailapp.sync.MailSyncAdapter;
import lv.inbox.mailapp.util.AndroidUtils;
import lv.inbox.mailapp.util.AppConf;
import lv.inbox.mailapp.util.FileUtils;
import lv.inbox.v2.folders.data.FolderSync;

/**
 * Enqueues message to synchronization engine. Attachments referenced by content URIs are first copied
 * into the cache directory.
 */
public class MessageQueueingTask extends AsyncTask<Intent, Void, Boolean> {

  private static final String TAG = "MessageQueueingTask";
  /**
   * Intent extra keys read by doInBackground; fillIntent writes all but KEY_SEND_ON, which a
   * caller adds separately as epoch milliseconds.
   */
  public static final String KEY_ACTION = "action";
  public static final String KEY_ACCOUNT = "account";
  public static final String KEY_MESSAGE_DATA = "message_data";
    public static final String KEY_SEND_ON = "send_on";


  private final Context context;
  private final TaskResltListener<Boolean> listener;
  private final FolderSync folderSync;

  public MessageQueueingTask(FolderSync folderSync, Context context, TaskResltListener<Boolean> listener) {
    this.context = context;
    this.listener = listener;
    this.folderSync = folderSync;
  }

  public Context getApplicationContext() {
    return this.context;
  }


  /**
   * Writes the extras under the keys doInBackground reads and returns the same intent for
   * chaining; since no send time is written, the message is due as soon as it is queued unless the
   * caller also sets KEY_SEND_ON.
   */
  public static Intent fillIntent(Intent intent, MessageData messageData, Account account, int action) {
    intent.putExtra(KEY_MESSAGE_DATA, messageData);
    intent.putExtra(KEY_ACCOUNT, account);
    intent.putExtra(KEY_ACTION, action);
    return intent;
  }

  @Override
  public Boolean doInBackground(Intent... intents) {
    Intent intent = intents[0];
    // Missing extras come back as -1 or null, and the check below turns any of them into a FALSE
    // result before anything is stored.
    int action = intent.getIntExtra(KEY_ACTION, -1);
    Account account = intent.getParcelableExtra(KEY_ACCOUNT);
    MessageData messageData = (MessageData)intent.getSerializableExtra(KEY_MESSAGE_DATA);
    long sendOn = intent.getLongExtra(KEY_SEND_ON, -1);
    // Only a positive value is used as a time; the -1 default and 0 both mean send now.
    Date sendOnDate = sendOn > 0L ? new Date(sendOn) : new Date();


      if (action == -1 || account == null || messageData == null) {
          Log.e(TAG, "Missing data in intent");
          return Boolean.FALSE;
      }

    if (AndroidUtils.isPostKitKat()) {
      ComposeAttachment[] attachments = messageData.getAttachments();
      for (ComposeAttachment composeAttaches : attachments) {
        Uri uri = composeAttaches.getUri();
        if (uri != null && !uri.toString().startsWith("/")) {
          try {
            InputStream input = context.getContentResolver().openInputStream(uri);
            File cacheDir = context.getCacheDir();
            File destinationFile = new File(cacheDir, UUID.randomUUID().toString());
            FileUtils.toFile(input, destinationFile);

            // getAttachments hands back the very objects MessageData holds, so this setUri changes
            // the message that enqueueMessage stores.
            composeAttaches.setUri(Uri.parse("file://" + destinationFile.toString()));
          } catch (FileNotFoundException fnfe) {
            Log.e(TAG, "Attachemtn: " + uri.toString() + ", not found", fnfe);
          } catch (IOException ioe) {
            Log.e(TAG, "Failed to read file", ioe);
          }
        }
      }
    }
    // The message is reported as queued only when enqueueMessage returns normally; any exception
    // from storing or requesting sync becomes FALSE.
    try {
      enqueueMessage(action, account, messageData, sendOnDate);
    } catch (Exception e) {
      Log.e(TAG, e.getMessage(), e);
      return Boolean.FALSE;
    }
    return Boolean.TRUE;
  }

  @Override
  public void onPostExecute(Boolean result) {
    // AsyncTask runs this on the main thread after doInBackground, so the listener may update UI.
    this.listener.onPostExecute(result);
  }

  /**
   * Stores the item, then sets the outbox unread count from the account's outbox size read after
   * the insert, so the count already includes this message. Finally it requests a sync with
   * SYNC_KEY 1024 in the extras. The OutboxItem keeps the account name, the whole MessageData, the
   * current time, the requested send time and whether any attachment exists.
   */
  private void enqueueMessage(int action, Account account, MessageData data, Date sendOn) {
    OutboxDataSource ods = new OutboxDataSource(getApplicationContext());
    ods.add(new OutboxItem(-1L, action, account.name, data, data.subject,
        data.toInetAddress, new Date(System.currentTimeMillis()), 0, 1, null, sendOn, data.getFolder(), data.getMsguid(),
        data.attachemntNetwork, data.getAttachments().length != 0));
    folderSync.setUnreadsFor(account, "SPECIAL/outbox", ods.size(account));

    Bundle bundle = new Bundle();
    bundle.putInt("SYNC_KEY", 1024);
    MailSyncAdapter.requestSync(account, new AppConf(getApplicationContext()).getContentAuthority(), bundle, getApplicationContext());
  }

  /**
   * Message content carried through the Intent as a Serializable. Attachments that are neither
   * AttachmentRefAdapter nor IsFileComposeAttachmentAdapter land in neither typed array, so
   * getAttachments and update never see them.
   */
  public static class MessageData implements Serializable {

    public final String personalFrom;
    public final InternetAddress[] toInetAddress;
    public final InternetAddress[] ccInetAddress;
    public final InternetAddress[] bccInetAddress;
    public final String subject;
    public final String message;

    private final AttachmentRefAdapter[] attachmentRefAdapters;
    private final IsFileComposeAttachmentAdapter[] isFileComposeAttachmentAdapters;

    private final transient ComposeAttachment[] attachments;
    private final String folder;
    private final long msguid;
    public final int attachemntNetwork;



    /**
     * attachments must be non-null because the loop iterates it directly; an empty array gives two
     * empty typed arrays and a false has-attachments flag in the outbox item.
     */
    public MessageData(String personalFrom, InternetAddress[] toInetAddress,
        InternetAddress[] ccInetAddress, InternetAddress[] bccInetAddress,
        String subject, String message, ComposeAttachment[] attachments, String folder, long msguid, int attachemntNetwork) {

      this.personalFrom = personalFrom;
      this.toInetAddress = toInetAddress;
      this.ccInetAddress = ccInetAddress;
      this.bccInetAddress = bccInetAddress;
      this.subject = subject;
      this.message = message;
      this.attachments = attachments;
      this.folder = folder;
      this.msguid = msguid;
      this.attachemntNetwork = attachemntNetwork;

      List<AttachmentRefAdapter> attachmentRefs = new LinkedList<AttachmentRefAdapter>();
      List<IsFileComposeAttachmentAdapter> isFileComposeAttachmentAdapters = new LinkedList<IsFileComposeAttachmentAdapter>();

      for (ComposeAttachment attachment : attachments) {
        if(attachment instanceof AttachmentRefAdapter) {
          attachmentRefs.add((AttachmentRefAdapter) attachment);
        } else if(attachment instanceof IsFileComposeAttachmentAdapter) {
          isFileComposeAttachmentAdapters.add((IsFileComposeAttachmentAdapter) attachment);
        }
      }

      this.attachmentRefAdapters = attachmentRefs.toArray(new AttachmentRefAdapter[attachmentRefs.size()]);
      this.isFileComposeAttachmentAdapters = isFileComposeAttachmentAdapters.toArray(new IsFileComposeAttachmentAdapter[isFileComposeAttachmentAdapters.size()]);
    }

    /**
     * Rebuilds the list from the typed arrays, reference attachments first and then file
     * attachments, so the original order across types is lost: [fileA, refB] comes back as [refB,
     * fileA]. Each call returns a new array holding the same attachment objects.
     */
    public ComposeAttachment[] getAttachments() {
      List<ComposeAttachment> attachments = new LinkedList<ComposeAttachment>();

      for (ComposeAttachment composeAttachment : this.attachmentRefAdapters) {
        attachments.add(composeAttachment);
      }

      for (ComposeAttachment composeAttachment : this.isFileComposeAttachmentAdapters) {
        attachments.add(composeAttachment);
      }
      return attachments.toArray(new ComposeAttachment[attachments.size()]);
    }

    @Override
    public String toString() {
      return "From: "+ this.personalFrom + ", Subject: " + this.subject+", message: "+this.message;
    }

    /**
     * Refreshes every kept attachment against the given context, in getAttachments order.
     */
    public void update(Context context) {
      ComposeAttachment[] attachments = this.getAttachments();
      for (ComposeAttachment attach : attachments) {
        attach.update(context);
      }
    }

    public long getMsguid() {
      return msguid;
    }

    public String getFolder() {
      return folder;
    }
  }

  /**
   * Receives the task result on the main thread.
   */
  public interface TaskResltListener<T> {

    void onPostExecute(T result);
  }
}
