/*
 * Converts envelope rows between the SQLite table defined in EnvelopeTable and Envelope objects.
 * cursorToEnvelope reads a cursor by column position. envelopeToContentValues writes a complete
 * row, and msguidToContentValues writes a row with only the key columns. Address lists are stored
 * as one comma-joined string: addressesToString builds it for writing and stringToAddresses splits
 * it after reading.
 */
package lv.inbox.mailapp.dal.envelope;

import android.accounts.Account;
import android.content.ContentValues;
import android.database.Cursor;

import javax.mail.inbox.Address;
import javax.mail.inbox.InternetAddress;

import lv.inbox.mailapp.rest.model.EmailAddress;
import lv.inbox.mailapp.rest.model.Envelope;
import lv.inbox.mailapp.util.AppConf;

public class EnvelopeHelper {
    private static final String TAG = EnvelopeHelper.class.getName();

    /**
     * Reads columns by position, so the cursor must be projected with EnvelopeTable.ALL_COLUMNS in
     * that exact order. The counter c runs 0 for _id, 1 for msguid, 2 for account, 3 for folder, 4
     * for state, and so on up to 19 for authFail; moving a column in either list shifts every
     * later field.
     */
    public static Envelope cursorToEnvelope(Cursor cursor, AppConf conf) {
        int c = -1;
        long rowId = cursor.getInt(++c);
        long msgUid = cursor.getLong(++c);
        String account = cursor.getString(++c);
        String folder = cursor.getString(++c);
        rowId = cursor.getInt(++c); // state column, read but not used
        EmailAddress[] eFrom = stringToAddresses(cursor.getString(++c));
        EmailAddress[] eTo = stringToAddresses(cursor.getString(++c));
        EmailAddress[] eReplyTo = stringToAddresses(cursor.getString(++c));
        EmailAddress[] eCC = stringToAddresses(cursor.getString(++c));
        String ESubject = cursor.getString(++c);
        String Date = cursor.getString(++c);
        String DateTime = cursor.getString(++c);
        String RecievedDate = cursor.getString(++c);
        String RecievedDateTime = cursor.getString(++c);
        rowId = cursor.getLong(++c); // received unix time column, read but not used
        int Size = cursor.getInt(++c);
        int flags = cursor.getInt(++c);
        // Boolean columns come back as integers, and only 1 counts as true.
        boolean HasAttachments = cursor.getInt(++c) == 1;
        EmailAddress[] eBCC = stringToAddresses(cursor.getString(++c));
        boolean authFail = cursor.getInt(++c) == 1;

        Envelope envelope = new Envelope(
                msgUid,
                eFrom,
                eTo,
                eReplyTo,
                eCC,
                eBCC,
                ESubject,
                Date,
                DateTime,
                RecievedDate,
                RecievedDateTime,
                Size,
                flags,
                folder,
                HasAttachments,
                authFail);
        // The row stores only the account name, so the account type comes from the app
        // configuration to rebuild the Account.
        envelope.setAccount(new Account(account, conf.getAccountType()));
        return envelope;
    }

    /**
     * The account name is taken from the argument, not the envelope, and the row is marked
     * STATE_FILLED. Under the table's unique key with ON CONFLICT REPLACE, inserting these values
     * replaces any existing row with the same msguid, account and folder, including a key-only
     * placeholder.
     */
    public static ContentValues envelopeToContentValues(Envelope envelope, String account) {
        ContentValues values = new ContentValues();
        values.put(EnvelopeTable.COLUMN_MSGUID, envelope.getMsguid());

        values.put(EnvelopeTable.COLUMN_ACCOUNT, account);
        values.put(EnvelopeTable.COLUMN_FOLDER, envelope.getFolder());
        values.put(EnvelopeTable.COLUMN_STATE, EnvelopeTable.STATE_FILLED);
        values.put(EnvelopeTable.COLUMN_FROM, addressesToString(envelope.getFroms()));
        values.put(EnvelopeTable.COLUMN_TO, addressesToString(envelope.getTo()));
        values.put(EnvelopeTable.COLUMN_REPLY_TO, addressesToString(envelope.getReplyTo()));
        values.put(EnvelopeTable.COLUMN_CC, addressesToString(envelope.getCCs()));
        values.put(EnvelopeTable.COLUMN_SUBJECT, envelope.getSubject());
        values.put(EnvelopeTable.COLUMN_DATE, envelope.getDateAsIs());
        values.put(EnvelopeTable.COLUMN_DATETIME, envelope.getDateTimeAsIs());
        values.put(EnvelopeTable.COLUMN_DATE_RECIEVED, envelope.getRecievedDateAsIs());
        values.put(EnvelopeTable.COLUMN_DATETIME_RECIEVED, envelope.getRecievedDateTimeAsIs());
        // This numeric received time is the first column of the table's index, unlike the text
        // date columns above it.
        values.put(EnvelopeTable.COLUMN_UNIXTIME_RECIEVED, envelope.getRecievedDateTime().getTime());
        values.put(EnvelopeTable.COLUMN_SIZE, envelope.getSize());
        values.put(EnvelopeTable.COLUMN_FLAGS, envelope.getFlags());
        values.put(EnvelopeTable.COLUMN_HAS_ATTACHMENTS, envelope.isHasAttachments());
        values.put(EnvelopeTable.COLUMN_BCC, addressesToString(envelope.getBCCs()));
        values.put(EnvelopeTable.COLUMN_AUTH_FAIL, envelope.hasAuthFail());

        return values;
    }

    /**
     * Joins the mail form of each address with commas; for example, mail forms a@x and b@y give
     * "a@x,b@y". Null or empty input gives "", which stringToAddresses turns back into an empty
     * array.
     */
    public static String addressesToString(EmailAddress[] adds) {
        StringBuilder stringBuilder = new StringBuilder();
        if (adds != null && adds.length != 0) {
            for (EmailAddress add : adds) {
                stringBuilder.append(add.toMailAddress());
                stringBuilder.append(",");
            }
            // Removes the separator left after the last address.
            if (stringBuilder.length() > 0) {
                stringBuilder.deleteCharAt(stringBuilder.length() - 1);
            }
            return stringBuilder.toString();
        } else {
            return "";
        }
    }

    /**
     * Keeps each parsed personal name and address. Both null and "" return an empty array rather
     * than null, so callers can loop without a check.
     */
    public static EmailAddress[] stringToAddresses(String substring) {
        if (substring == null || substring.equals("")) return new EmailAddress[0];
        Address[] parse = InternetAddress.parse(substring);
        EmailAddress[] address = new EmailAddress[parse.length];
        for (int i = 0; i < parse.length; i++) {
            address[i] = new EmailAddress(parse[i].getPersonal(), parse[i].getAddress());
        }
        return address;
    }

    /**
     * Builds a row with only the key columns, in STATE_EMPTY and with no header data. Inserting it
     * over an existing row with the same msguid, account and folder replaces that row under the
     * table's conflict rule, so any stored header data is lost.
     */
    public static ContentValues msguidToContentValues(long msguid, String folder, String account) {
        ContentValues values = new ContentValues();
        values.put(EnvelopeTable.COLUMN_ACCOUNT, account);
        values.put(EnvelopeTable.COLUMN_FOLDER, folder);
        values.put(EnvelopeTable.COLUMN_MSGUID, msguid);
        values.put(EnvelopeTable.COLUMN_STATE, EnvelopeTable.STATE_EMPTY);
        return values;
    }
}
