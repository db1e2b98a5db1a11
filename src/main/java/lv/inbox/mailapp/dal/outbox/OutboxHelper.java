/*
 * Builds one OutboxItem from the row a cursor is on and reverses OutboxItem.toContentValues. JSON
 * text columns are parsed back with the supplied Gson, and epoch-millisecond columns become Date
 * objects. The caller must position the cursor first.
 */
package lv.inbox.mailapp.dal.outbox;

import android.database.Cursor;

import com.google.gson.Gson;

import java.util.Date;

import javax.mail.inbox.InternetAddress;

import lv.inbox.mailapp.activity.outbox.service.MessageQueueingTask;

public class OutboxHelper {

    public static OutboxItem cursorToItem(Cursor cur, Gson gson) {
        // Columns are looked up by name, so their order in the projection does not matter, but the
        // cursor must include every column read here, as ALL_COLUMNS does.
        String account = cur.getString(cur.getColumnIndex(OutboxTable.COLUMN_ACCOUNT));
        MessageQueueingTask.MessageData payload = gson.fromJson(
                cur.getString(cur.getColumnIndex(OutboxTable.COLUMN_PAYLOAD)),
                MessageQueueingTask.MessageData.class);

        // Recipients come back as an InternetAddress array from the JSON text that toContentValues
        // wrote with Gson.
        InternetAddress[] to = gson.fromJson(
                cur.getString(cur.getColumnIndex(OutboxTable.COLUMN_ENV_TO)),
                InternetAddress[].class);

        Date lastTry = new Date(cur.getLong(
                cur.getColumnIndex(OutboxTable.COLUMN_DATETIME)));

        Date sendOn = new Date(cur.getLong(
                cur.getColumnIndex(OutboxTable.COLUMN_SEND_ON)));

        String folder = cur.getString(
                cur.getColumnIndex(OutboxTable.COLUMN_FOLDER));

        long msguid = cur.getLong(
                cur.getColumnIndex(OutboxTable.COLUMN_MSGUID));

        int attachDataNetwork = cur.getInt(
                cur.getColumnIndex(OutboxTable.COLUMN_ATTACHMENT_DATA_NETWORK));
        // Only a stored 1 reads as true; any other value gives false.
        boolean hasAttachment = cur.getInt(cur.getColumnIndex(OutboxTable.COLUMN_HAS_ATTACHMENT)) == 1;

        return new OutboxItem(
                cur.getLong(cur.getColumnIndex(OutboxTable.COLUMN_ID)),
                cur.getInt(cur.getColumnIndex(OutboxTable.COLUMN_ACTION)),
                account,
                payload,
                cur.getString(cur.getColumnIndex(OutboxTable.COLUMN_ENV_SUBJECT)),
                to,
                lastTry,
                cur.getInt(cur.getColumnIndex(OutboxTable.COLUMN_TRIES_COUNT)),
                cur.getInt(cur.getColumnIndex(OutboxTable.COLUMN_STATUS)),
                cur.getString(cur.getColumnIndex(OutboxTable.COLUMN_LAST_ERROR)),
                sendOn,
                folder,
                msguid,
                attachDataNetwork,
                hasAttachment
        );
    }
}
