/*
 * Holds one outbox entry in final fields and turns it into ContentValues, which
 * OutboxDataSource.add inserts; OutboxHelper.cursorToItem does the reverse. The payload and
 * recipients are stored as JSON text through the instance's Gson, and both dates are stored as
 * epoch milliseconds.
 */
package lv.inbox.mailapp.dal.outbox;

import android.accounts.Account;
import android.content.ContentValues;

import com.google.gson.Gson;

import java.util.Date;

import javax.mail.inbox.InternetAddress;

import lv.inbox.mailapp.activity.outbox.service.MessageQueueingTask;
import lv.inbox.mailapp.util.AppConf;

public class OutboxItem {

    /**
     * Serialises the payload and recipient array in toContentValues; OutboxHelper decodes them
     * with a Gson its caller supplies.
     */
    public Gson gson = new Gson();

    /**
     * These are the values stored in the status column; OutboxDataSource.updateStatus changes them
     * after insertion.
     */
    public static final int STATUS_QUEUED = 1;
    public static final int STATUS_PROCESSING = 2;
    public static final int STATUS_FAILED = 3;

    private final long id;
    private final String accountName;

    private final MessageQueueingTask.MessageData payload;
    private final String subject;
    private final InternetAddress[] tos;

    private final Date lastTry;
    private final int tryCount;

    private final int status;
    private final String lastError;

    private final Date sendOn;
    private final String folder;
    private final long msguid;

    private final int action;
    private final int attachmentDataNetwork;
    private final boolean hasAttachment;

    public OutboxItem(long id, int action, String accountName,
                      MessageQueueingTask.MessageData payload, String subject,
                      InternetAddress[] tos, Date lastTry, int tryCount, int status,
                      String lastError, Date sendOn, String folder, long msguid,
                      int attachmentDataNetwork, boolean hasAttachment) {
        this.id = id;
        this.action = action;
        this.accountName = accountName;
        this.payload = payload;
        this.subject = subject;
        // The array and Date references are kept as passed, with no copy, so later changes the
        // caller makes to them show through the getters.
        this.tos = tos;
        this.lastTry = lastTry;
        this.tryCount = tryCount;
        this.status = status;
        this.lastError = lastError;
        this.sendOn = sendOn;
        this.folder = folder;
        this.msguid = msguid;
        this.attachmentDataNetwork = attachmentDataNetwork;
        this.hasAttachment = hasAttachment;
    }

    /**
     * Writes twelve columns and leaves out the id, the last error and the attachment data network.
     * getLastTry and getSendOn must be non-null, because getTime is called on both.
     */
    public ContentValues toContentValues() {
        ContentValues values = new ContentValues();
        values.put(OutboxTable.COLUMN_ACTION, getAction());
        values.put(OutboxTable.COLUMN_ACCOUNT, accountName);
        values.put(OutboxTable.COLUMN_PAYLOAD, gson.toJson(getPayload()));
        values.put(OutboxTable.COLUMN_ENV_SUBJECT, getSubject());
        values.put(OutboxTable.COLUMN_ENV_TO, gson.toJson(getTos()));
        values.put(OutboxTable.COLUMN_DATETIME, getLastTry().getTime());
        values.put(OutboxTable.COLUMN_TRIES_COUNT, getTryCount());
        values.put(OutboxTable.COLUMN_STATUS, getStatus());
        values.put(OutboxTable.COLUMN_SEND_ON, getSendOn().getTime());
        values.put(OutboxTable.COLUMN_FOLDER, getFolder());
        values.put(OutboxTable.COLUMN_MSGUID, getMsguid());
        values.put(OutboxTable.COLUMN_HAS_ATTACHMENT, hasAttachment());

        return values;
    }

    public int getAction() {
        return action;
    }

    public long getId() {
        return id;
    }

    public String getAccount() {
        return accountName;
    }

    /**
     * Builds an Android Account from the stored name plus the account type read from the given
     * configuration.
     */
    public Account getAccount(AppConf conf) {
        return new Account(accountName, conf.getAccountType());
    }

    public MessageQueueingTask.MessageData getPayload() {
        return payload;
    }

    public String getSubject() {
        return subject;
    }

    public InternetAddress[] getTos() {
        return tos;
    }

    public Date getLastTry() {
        return lastTry;
    }

    public int getTryCount() {
        return tryCount;
    }

    public int getStatus() {
        return status;
    }

    public Date getSendOn() {
        return sendOn;
    }

    public long getMsguid() {
        return msguid;
    }

    public String getFolder() {
        return folder;
    }

    public String getLastError() {
        return lastError;
    }

    public boolean hasAttachment() {
        return hasAttachment;
    }
}
