/*
 * Sends queued outbox items one at a time, on the calling thread. startQueueProcessing walks the
 * cursor from OutboxDataSource.queryQueued and marks each item as processing. It then blocks on
 * the request built by processItem and passes the HTTP response to onResponse, which deletes the
 * item on success or records a failed status with a message. Failures are sorted into four cases:
 * mobile data restriction, timeout, authorization (rethrown to the caller) and everything else.
 * showNotification briefly shows each outcome under one shared notification id.
 */
package lv.inbox.mailapp.activity.outbox;

import android.app.NotificationManager;
import android.content.Context;
import android.database.Cursor;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.google.gson.Gson;

import java.net.SocketTimeoutException;

import lv.inbox.mailapp.R;
import lv.inbox.mailapp.activity.compose.ComposeFragment;
import lv.inbox.mailapp.dal.outbox.OutboxDataSource;
import lv.inbox.mailapp.dal.outbox.OutboxHelper;
import lv.inbox.mailapp.dal.outbox.OutboxItem;
import lv.inbox.mailapp.rest.AuthorizationException;
import lv.inbox.mailapp.rest.retrofit.MailerApiService;
import lv.inbox.mailapp.rest.retrofit.MailerRequestBuilder;
import lv.inbox.mailapp.util.AndroidUtils;
import lv.inbox.mailapp.util.AppConf;
import lv.inbox.mailapp.util.Prefs;

import okhttp3.Response;

import rx.Observable;

public class MessageDeliveryProcessor {
    private static final String TAG = "MessageDeliveryService";
    /**
     * All notifications use this one id, so each new one replaces the last.
     */
    private final int NOTIFICATION_ID = 233;
    private final Context context;
    private final MailerApiService.Factory mailerApiServiceFactory;
    public static final String ACTION_FLUSH_QUEUE = "lv.inbox.mailapp.activity.outbox.service.MessageDeliveryService.flush_queue";

    public MessageDeliveryProcessor(
            Context context,
            MailerApiService.Factory mailerApiServiceFactory) {
        this.context = context;
        this.mailerApiServiceFactory = mailerApiServiceFactory;
    }

    /**
     * Blocks on each request in turn. If a request fails with an AuthorizationException cause,
     * that exception is thrown to the caller and the items after it are not processed in this
     * pass.
     */
    public void startQueueProcessing () throws AuthorizationException {
        Gson gson = new Gson();
        OutboxDataSource dataSource = new OutboxDataSource(context);
        Cursor cursor = dataSource.queryQueued();
        // Returns before the try block, so close is never called on a null cursor.
        if (cursor == null || cursor.isAfterLast() || cursor.isClosed()) {
            return;
        }
        try {
            // moveToNext moves from the starting position to the first row, and the loop ends when
            // it returns false.
            while(!cursor.isAfterLast() && cursor.moveToNext()) {
                OutboxItem item = OutboxHelper.cursorToItem(cursor, gson);
                // An item already in processing status stops the whole pass, not just this item.
                // Later items wait for another call, and the finally block still closes the
                // cursor.
                if (item.getStatus() == OutboxItem.STATUS_PROCESSING) {
                    return;
                }
                // Marks the item as processing before sending, so another pass that reaches it
                // stops at the check above. The try count stays the same and the old message is
                // cleared.
                dataSource.updateStatus(item.getId(), OutboxItem.STATUS_PROCESSING, item.getTryCount(), "");
                try {
                    // first() waits for the single response of processItem's Observable. The
                    // runnable runs only from onResponse on a successful response: it removes the
                    // item from the outbox and shows the success notification.
                    onResponse(dataSource, item,
                            processItem(item).toBlocking().first(),
                            ()->{
                                dataSource.delete(new long[]{item.getId()});
                                showNotification(item, true, null);
                            });
                } catch (MobileDataNetworkRestriction e2) {
                    // Held back until wifi; no error status is set
                    dataSource.updateStatus(item.getId(), item.getStatus(), item.getTryCount(), "");
                } catch (Exception e) {
                    // The blocking call wraps the underlying error, so the cause is checked
                    // instead of e itself. On a timeout, the item is marked failed with a "try
                    // later" message but the try count is not raised, and the loop moves on.
                    if (e.getCause() instanceof SocketTimeoutException) {
                        Log.e(TAG, "FAILURE with subj: " + item.getSubject() + ", error: " + e.getMessage(), e);
                        dataSource.updateStatus(
                                item.getId(),
                                OutboxItem.STATUS_FAILED,
                                item.getTryCount(),
                                context.getString(R.string.timeout_will_try_later));
                        showNotification(item, false, e);
                        continue;
                    } else if (e.getCause() instanceof AuthorizationException) {
                        // Writes back the status read from the cursor before this pass, so the
                        // item does not stay in processing. Then it rethrows the cause, and the
                        // finally block closes the cursor.
                        dataSource.updateStatus(item.getId(), item.getStatus(), item.getTryCount(), "");
                        throw (AuthorizationException) e.getCause();
                    }
                    // Any other error marks the item failed, adds one to its try count and stores
                    // the exception message.
                    Log.e(TAG, "FAILURE with subj: " + item.getSubject() + ", error: " + e.getMessage(), e);
                    dataSource.updateStatus(item.getId(), OutboxItem.STATUS_FAILED, item.getTryCount() + 1, e.getMessage());
                    showNotification(item, false, e);
                }
            }
        } finally {
            cursor.close();
        }
    }

    /**
     * Every failure branch raises the try count and shows a failure notification. A status not
     * marked successful and below 400 (for example 304) matches no branch: the item keeps its
     * processing status and no notification is shown.
     */
    private void onResponse(
            OutboxDataSource dataSource,
            OutboxItem item,
            Response response,
            Runnable onSend) {
        if (response.isSuccessful()) {
            onSend.run();
        } else {
            switch (response.code()) {
                case 400:
                    dataSource.updateStatus(item.getId(),
                            OutboxItem.STATUS_FAILED,
                            item.getTryCount() + 1,
                            context.getString(R.string.message_validation_failed));
                    showNotification(item, false, new Exception("Http status " + response.code()));
                    break;
                case 413:
                    dataSource.updateStatus(item.getId(),
                            OutboxItem.STATUS_FAILED,
                            item.getTryCount() + 1,
                            context.getString(R.string.message_too_large));
                    showNotification(item, false, new Exception("Http status " + response.code()));
                    break;
                default:
                    // For example, 503 records server_error, while 404 falls to the next branch
                    // and records incorrect_message.
                    if (response.code() >= 500) {
                        dataSource.updateStatus(item.getId(),
                                OutboxItem.STATUS_FAILED,
                                item.getTryCount() + 1,
                                context.getString(R.string.server_error));
                        showNotification(item, false, new Exception("Http status " + response.code()));
                    } else if (response.code() >= 400) {
                        dataSource.updateStatus(item.getId(),
                                OutboxItem.STATUS_FAILED,
                                item.getTryCount() + 1,
                                context.getString(R.string.incorrect_message));
                        showNotification(item, false, new Exception("Http status " + response.code()));
                    }
            }
        }
    }

    /**
     * The ticker text depends on the outcome. On success it says either draft saved or message
     * sent, depending on the action. On failure with an exception it shows the exception message
     * plus "send failed". On failure without one it uses a draft-specific or send-specific
     * message.
     */
    private void showNotification(OutboxItem item, boolean success, Exception e) {
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context);
        builder.setAutoCancel(true);
        builder.setContentInfo(context.getString(R.string.app_name));
        if (success) {
            if (item.getAction() == ComposeFragment.ACTION_SAVE_DRAFT) {
                builder.setTicker(context.getString(R.string.draft_saved));
            } else {
                builder.setTicker(context.getString(R.string.message_successsfully_sent));
            }
        } else {
            if (e != null) {
                builder.setTicker(
                        context.getString(R.string.error) + ": " + e.getMessage() + ", " +
                        context.getString(R.string.message_send_failed));
            } else {
                if (item.getAction() == ComposeFragment.ACTION_SAVE_DRAFT) {
                    builder.setTicker(context.getString(R.string.save_draft_failed));
                } else {
                    builder.setTicker(context.getString(R.string.message_send_failed));
                }
            }
        }

        builder.setSmallIcon(R.drawable.notification_icon);
        ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).notify(NOTIFICATION_ID, builder.build());
        // A throwaway thread cancels the shared id after about one second, even if the sleep is
        // interrupted. A notification posted during that second is cancelled too, because it uses
        // the same id.
        new Thread(()-> {
            try {
                Thread.sleep(1000);
            } catch (InterruptedException x) {
            }
            ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).cancel(NOTIFICATION_ID);
        }).start();
    }

    /**
     * Refreshes the payload with update(context) before any field is read. The request is held
     * back only when all three conditions hold: the device is on mobile data, the payload is set
     * to send attachments on wifi only, and there is at least one attachment. A message with no
     * attachments is still sent over mobile data.
     */
    private Observable<Response> processItem (OutboxItem item) throws MobileDataNetworkRestriction {
        MailerRequestBuilder requestBuilder = new MailerRequestBuilder();
        MailerApiService service = mailerApiServiceFactory.create(item.getAccount(AppConf.get(context)));
        item.getPayload().update(context);
        if (
                AndroidUtils.isMobileData(context) &&
                        item.getPayload().attachemntNetwork == Prefs.ATTACHMENT_DATA_NETWORK_WIFI_ONLY &&
                        item.getPayload().getAttachments().length > 0
                ) {
            Log.i(TAG, "On mobile network while, attachment sending is allowed only on wifi");
            throw new MobileDataNetworkRestriction();
        }

        switch (item.getAction()) {
            // Reply and reply all build the same request: a reference to the source message and the
            // ANSWERED flag.
            case ComposeFragment.ACTION_REPLY:
                return service.send(
                    requestBuilder.prepareMessage(
                            item.getPayload().personalFrom,
                            item.getPayload().toInetAddress,
                            item.getPayload().ccInetAddress,
                            item.getPayload().bccInetAddress,
                            item.getPayload().subject,
                            item.getPayload().message,
                            item.getPayload().getAttachments()
                    ).withMessageRef(
                            item.getFolder(),
                            item.getMsguid()
                    ).withFlagIfProvided(
                            "ANSWERED"
                    ).build()
                );

            // Builds the same request as ACTION_REPLY.
            case ComposeFragment.ACTION_REPLY_ALL:
                return service.send(
                    requestBuilder.prepareMessage(
                            item.getPayload().personalFrom,
                            item.getPayload().toInetAddress,
                            item.getPayload().ccInetAddress,
                            item.getPayload().bccInetAddress,
                            item.getPayload().subject,
                            item.getPayload().message,
                            item.getPayload().getAttachments()
                    ).withMessageRef(
                            item.getFolder(),
                            item.getMsguid()
                    ).withFlagIfProvided(
                            "ANSWERED"
                    ).build()
                );
            // Like a reply, but it also sends references to the attachments and sets the FORWARDED
            // flag.
            case ComposeFragment.ACTION_FORWARD:
                return service.send(
                    requestBuilder.prepareMessage(
                            item.getPayload().personalFrom,
                            item.getPayload().toInetAddress,
                            item.getPayload().ccInetAddress,
                            item.getPayload().bccInetAddress,
                            item.getPayload().subject,
                            item.getPayload().message,
                            item.getPayload().getAttachments()
                    ).withAttachRefs(
                            item.getPayload().getAttachments()
                    ).withMessageRef(
                            item.getFolder(),
                            item.getMsguid()
                    ).withFlagIfProvided(
                            "FORWARDED"
                    ).build()
                );
            case ComposeFragment.ACTION_CONTINUE_FROM_DRAFT:
                // The result of the chain is discarded and requestBuilder itself is built below.
                // This path therefore depends on the with-calls changing requestBuilder itself.
                // Attachment references and the SEEN flag are included.
                requestBuilder.prepareMessage(
                        item.getPayload().personalFrom,
                        item.getPayload().toInetAddress,
                        item.getPayload().ccInetAddress,
                        item.getPayload().bccInetAddress,
                        item.getPayload().subject,
                        item.getPayload().message,
                        item.getPayload().getAttachments()
                ).withMessageRef(
                        item.getFolder(),
                        item.getMsguid()
                ).withAttachRefs(
                        item.getPayload().getAttachments()
                ).withFlagIfProvided(
                        "SEEN"
                );
                return service.send(
                        requestBuilder.build()
                );
            // Builds the same request as continuing a draft, but sends it to saveDraft with the
            // folder "INBOX/draft" instead of send.
            case ComposeFragment.ACTION_SAVE_DRAFT:
                requestBuilder.prepareMessage(
                        item.getPayload().personalFrom,
                        item.getPayload().toInetAddress,
                        item.getPayload().ccInetAddress,
                        item.getPayload().bccInetAddress,
                        item.getPayload().subject,
                        item.getPayload().message,
                        item.getPayload().getAttachments()
                ).withMessageRef(
                        item.getFolder(),
                        item.getMsguid()
                ).withAttachRefs(
                        item.getPayload().getAttachments()
                ).withFlagIfProvided(
                        "SEEN"
                );
                return service.saveDraft(
                        requestBuilder.build(),
                        "INBOX/draft"
                );
            // A new message with no message reference, no attachment references and no flag.
            default:
                return service.send(
                        requestBuilder.prepareMessage(
                                item.getPayload().personalFrom,
                                item.getPayload().toInetAddress,
                                item.getPayload().ccInetAddress,
                                item.getPayload().bccInetAddress,
                                item.getPayload().subject,
                                item.getPayload().message,
                                item.getPayload().getAttachments()
                        ).build()
                );
        }
    }

    /**
     * Thrown by processItem to hold an item until wifi. The queue loop catches it and writes back
     * the item's earlier status, with the try count unchanged and the message cleared.
     */
    public static class MobileDataNetworkRestriction extends Exception {}
}
