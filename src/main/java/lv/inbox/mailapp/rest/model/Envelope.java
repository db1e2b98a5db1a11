/*
 * Holds one mail message's header data: addresses, subject, date strings, size, folder, account
 * and flags. Flags are kept two ways: as the flags array of names and as the bitflag integer. A
 * bitflag of -1 means the bits have not been derived yet, and getFlags fills them in from the
 * names on first use. The flag queries and the mark, unMark and markAsRead updates all go through
 * getFlags, so they work on derived bits. serialize and unserialize turn an envelope into bytes
 * and back through its Parceler wrapper.
 */
package lv.inbox.mailapp.rest.model;

import android.accounts.Account;
import android.util.Log;

import java.io.Serializable;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.parceler.Parcel;
import org.parceler.Parcels;

@Parcel
public class Envelope implements Serializable {

	public static final String FLAG_FLAGGED = "FLAGGED";
	public static final String FLAG_SEEN = "SEEN";
	public static final String FLAG_ANSWERED = "ANSWERED";
	public static final String FLAG_FORWARDED = "$Forwarded";
    public static final String FLAG_FORWARDED_ON_SEND = "FORWARDED";


    /**
     * One bit per flag. UNSEEN has no flag name; stringFlagToBitFlag sets it whenever the SEEN bit
     * is absent.
     */
    public static final int BIT_FLAG_UNSEEN = 		0x00000001;
    public static final int BIT_FLAG_SEEN = 		0x00000002;
    public static final int BIT_FLAG_FLAGGED = 		0x00000004;
	public static final int BIT_FLAG_ANSWERED = 	0x00000008;
	public static final int BIT_FLAG_FORWARDED = 	0x00000010;
    public static final int BIT_FLAG_FORWARDED_ON_SEND = 	0x00000020;

	/**
	 * Exact-name lookup used by mark and unMark. Unlike stringFlagToBitFlag it is case-sensitive,
	 * so a name passed to flag must be one of these five keys spelled exactly.
	 */
	private static Map<String, Integer> flagmaps = new HashMap<>();
	static {
		flagmaps.put(FLAG_SEEN,	BIT_FLAG_SEEN);
		flagmaps.put(FLAG_FLAGGED,	BIT_FLAG_FLAGGED);
		flagmaps.put(FLAG_ANSWERED,	BIT_FLAG_ANSWERED);
		flagmaps.put(FLAG_FORWARDED, BIT_FLAG_FORWARDED);
        flagmaps.put(FLAG_FORWARDED_ON_SEND, BIT_FLAG_FORWARDED_ON_SEND);
	}

	/**
	 * Reverse lookup from a single bit to its flag name; it has no entry for BIT_FLAG_UNSEEN.
	 */
	public static Map<Integer, String> flagbitsToString = new HashMap<>();
	static {
		flagbitsToString.put(BIT_FLAG_SEEN,	FLAG_SEEN);
		flagbitsToString.put(BIT_FLAG_FLAGGED,	FLAG_FLAGGED);
		flagbitsToString.put(BIT_FLAG_ANSWERED,	FLAG_ANSWERED);
		flagbitsToString.put(BIT_FLAG_FORWARDED, FLAG_FORWARDED);
        flagbitsToString.put(BIT_FLAG_FORWARDED_ON_SEND, FLAG_FORWARDED_ON_SEND);
	}

	private static final String TAG = Envelope.class.getName();

	/**
	 * bitflag is derived from flagNames here and is never negative, so getFlags will not recompute
	 * it; the flags field itself is not assigned.
	 */
	public Envelope(long msgno,
	                long msguid,
	                EmailAddress[] from,
	                EmailAddress[] to,
	                EmailAddress[] replyTo,
	                EmailAddress[] cc,
	                EmailAddress[] bcc,
	                String subject,
	                String date,
	                String datetime,
	                String recievedDate,
	                String recievedDateTime,
	                long size,
	                String[] flagNames,
	                String folder,
	                boolean hasAttachments,
	                String href,
	                boolean authFail
	) {
		this.msgno = msgno;
		this.msguid = msguid;
		this.from = from;
		this.to = to;
		this.subject = subject;
		this.cc = cc;
		this.bcc = bcc;
		this.date = date;
		this.datetime = datetime;
		this.recievedDate = recievedDate;
		this.recievedDateTime = recievedDateTime;
		this.size = size;
		this.bitflag = stringFlagToBitFlag(flagNames);
		this.folder = folder;
		this.hasAttachments = hasAttachments;
		this.href = href;
		this.replyTo = replyTo;
		this.authFail = authFail;
	}

	/**
	 * msgno is used for msguid as well, and href is set to null. bitflag is taken as given, so
	 * passing -1 defers flag derivation to getFlags.
	 */
	public Envelope(long msgno, EmailAddress[] from,
		EmailAddress[] to,
        EmailAddress[] replyTo,
		EmailAddress[] cc,
		EmailAddress[] bcc,
		String subject, String date,
		String datetime, String recievedDate,
		String recievedDateTime, long size,
		int bitflag, String folder, boolean hasAttachments, boolean authFail) {

		this.msgno = msgno;
		this.msguid= msgno;
		this.from = from;
		this.to = to;
		this.subject = subject;
		this.cc = cc;
		this.bcc = bcc;
		this.date = date;
		this.datetime = datetime;
		this.recievedDate = recievedDate;
		this.recievedDateTime = recievedDateTime;
		this.size = size;
		this.bitflag = bitflag;
		this.folder = folder;
		this.hasAttachments = hasAttachments;
		this.href = null;
		this.replyTo = replyTo;
		this.authFail = authFail;
	}

	public Envelope() {
		// Empty address arrays let the from-based getters run on a fresh envelope, and the -1
		// bitflag marks the bits as not yet derived.
		this(0, new EmailAddress[0], new EmailAddress[0], new EmailAddress[0], new EmailAddress[0], new EmailAddress[0], null, null, null, null, null, 0, -1, null, false, false);
	}

    public int getPageId() {
        return pageId;
    }

    public void setPageId(int pageId) {
        this.pageId = pageId;
    }
    public long msgno;
	public long msguid;
	public EmailAddress[] from;
	public EmailAddress[] to;
	public EmailAddress[] replyTo;
	public String subject;
	public EmailAddress[] cc;
	public EmailAddress[] bcc;
	public String date;
	public String datetime;
    public String recievedDate;
	public String recievedDateTime;
	public long size;
	public int bitflag = -1;
	/**
	 * These raw flag names are consulted only while bitflag is negative.
	 */
	public String[] flags;
	public String folder;
	public boolean hasAttachments;
	public String href;
	public String accountName;
	public String accountType;
    public int pageId;
    public boolean authFail;

    /**
     * Returns null when from is empty. It reads from directly, not through getFroms.
     */
    public EmailAddress getFirstAddress() {
        EmailAddress res = null;
        if (from.length > 0) {
            res = from[0];
        }
        return res;
    }

    public String getFromAddress() {
        String res = null;
        if (from.length > 0) {
            res = from[0].getAddress();
        }
        return res;
    }

    public String toMailPrintableAddress() {
        String res = null;
        if (from.length > 0) {
            res = from[0].toMailPrintableAddress();
        }
        return res;
    }

    public String getRecievedDateAsIs() {
        return recievedDateTime;
    }
	public Date getRecievedDateTime() {
		// The pattern expects a day name, day, month name, year, time and numeric zone offset,
		// with English names. The instant is taken from the formatter's calendar, which parse
		// fills in. Any failure, including a null or unparsable recievedDateTime, is logged and
		// replaced by the current time.
		SimpleDateFormat formatter = new SimpleDateFormat("EEE, d MMM yyyy HH:mm:ss Z", Locale.ENGLISH);
		try {
			String s = recievedDateTime.trim();
			formatter.parse(s);
			Calendar gmt = formatter.getCalendar();

			return gmt.getTime();

		} catch (Exception e) {
			Log.e(TAG, e.getMessage(), e);
			return new Date();
		}
	}

	public Date getDateTime() {
		// Uses the same pattern and fallback as getRecievedDateTime, but catches only
		// ParseException, so a null datetime throws NullPointerException to the caller.
		SimpleDateFormat formatter = new SimpleDateFormat("EEE, d MMM yyyy HH:mm:ss Z", Locale.ENGLISH);
		try {
			String s = datetime.trim();
			formatter.parse(s);
			Calendar gmt = formatter.getCalendar();

			return gmt.getTime();

		} catch (ParseException e) {
			Log.e(TAG, e.getMessage(), e);
			return new Date();
		}
	}

	public String getRecievedDateTimeAsIs() {
		return recievedDateTime;
	}

	public String getDateTimeAsIs() {
		return (datetime == null) ? "" : datetime;
	}

	public boolean isUnseen() {
		// Each query masks the result of getFlags, so a sentinel bitflag is resolved before the
		// test.
		return (getFlags() & BIT_FLAG_UNSEEN) == BIT_FLAG_UNSEEN;
	}

	public boolean isSeen() {
		return (getFlags() & BIT_FLAG_SEEN) == BIT_FLAG_SEEN;
	}

	public boolean isImportant() {
		return (getFlags() & BIT_FLAG_FLAGGED) == BIT_FLAG_FLAGGED;
	}

	public boolean isAnswered() {
		return (getFlags() & BIT_FLAG_ANSWERED) == BIT_FLAG_ANSWERED;
	}

	public boolean isForwarded() {
		return (getFlags() & BIT_FLAG_FORWARDED) == BIT_FLAG_FORWARDED;
	}

	public void flag(String flag, boolean set) {
		if (set) {
			mark(flag);
		} else {
			unMark(flag);
		}
	}

	public void markAsRead() {
		getFlags();
		// getFlags runs first so that a -1 sentinel is replaced by derived bits. Without it, -1
		// with SEEN set and UNSEEN cleared gives -2, which is still negative, so the next getFlags
		// would overwrite the change. For example, 9 (ANSWERED and UNSEEN) becomes 10.
		bitflag = (bitflag | BIT_FLAG_SEEN) & ~BIT_FLAG_UNSEEN;
	}

	private void mark(String flag) {
		getFlags();
		// getFlags runs first for the same reason as in markAsRead. Only the named bit changes, so
		// marking SEEN here does not clear UNSEEN the way markAsRead does.
		bitflag |= flagmaps.get(flag);
	}

	private void unMark(String flag) {
		getFlags();
		bitflag &= ~flagmaps.get(flag);
	}

	@Override
	public String toString() {
		return msguid + ": " + subject;
	}

	public String getHref() {
		return href;
	}

	public boolean isHasAttachments() {
		return hasAttachments;
	}

	public String getFolder() {
		return folder;
	}

	/**
	 * A null array comes back as a new empty array, so callers can iterate without null checks.
	 */
	public EmailAddress[] getTo() {
		return (to != null) ? to : new EmailAddress[0];
	}

	public EmailAddress[] getReplyTo() {
        return (replyTo != null && replyTo.length > 0) ? replyTo : new EmailAddress[0];
    }

	public EmailAddress[] getFroms() {
		return (from != null) ? from : new EmailAddress[0];
	}

	public EmailAddress[] getCCs() {
		return (cc != null) ? cc : new EmailAddress[0];
	}

	public EmailAddress[] getBCCs() {
		return (bcc != null) ? bcc : new EmailAddress[0];
	}

	public String getSubject() {
		return subject;
	}

	public String getSubjectWithDefault(String defaultValue) {
		String res = getSubject();
		// Both a null and an empty subject fall back to defaultValue.
		return (res == null || this.subject.equals("")) ? defaultValue : res;
	}

	public long getMsguid() {
		return msguid;
	}

	public String getDateAsIs() {
		return (date == null) ? "" : date;
	}

	/**
	 * A negative bitflag is replaced once by bits derived from flags and then kept, so later edits
	 * to flags have no effect unless bitflag is made negative again.
	 */
	public int getFlags() {

		if (bitflag < 0) {
			bitflag = stringFlagToBitFlag(flags);
		}

		return bitflag;
	}

	/**
	 * Unknown names are ignored. For example, {"seen", "FLAGGED"} gives 2|4 = 6 with no UNSEEN
	 * bit; {"ANSWERED"} gives 8, and adding UNSEEN makes 9; an empty array gives 1.
	 */
	public static int stringFlagToBitFlag(String[] flagNames) {
		int bitflg = 0;
		for (String flg : flagNames) {
			if (flg.equalsIgnoreCase(Envelope.FLAG_SEEN)) bitflg |= BIT_FLAG_SEEN;
			else if (flg.equalsIgnoreCase(Envelope.FLAG_FLAGGED)) bitflg |= BIT_FLAG_FLAGGED;
			else if (flg.equalsIgnoreCase(Envelope.FLAG_ANSWERED)) bitflg |= BIT_FLAG_ANSWERED;
			else if (flg.equalsIgnoreCase(Envelope.FLAG_FORWARDED)) bitflg |= BIT_FLAG_FORWARDED;
            else if (flg.equalsIgnoreCase(Envelope.FLAG_FORWARDED_ON_SEND)) bitflg |= BIT_FLAG_FORWARDED_ON_SEND;
		}

		if ((bitflg & BIT_FLAG_SEEN) != BIT_FLAG_SEEN) {
			bitflg |= BIT_FLAG_UNSEEN;
		}

		return bitflg;
	}

	public long getSize() {
		return size;
	}

	/**
	 * Builds a new Account from the stored name and type on each call; setAccount copies an
	 * account's name and type into those fields.
	 */
	public Account getAccount() {

		Account account = new Account(accountName, accountType);

		return account;
	}

	public void setAccount(Account account) {
		accountName = account.name;
		accountType = account.type;
	}

	public byte[] serialize() {


		// Writes the Parceler wrapper into a pooled Parcel and returns its raw bytes. The finally
		// block recycles the parcel even if writing fails.
		android.os.Parcel p = android.os.Parcel.obtain();
		try {
			p.writeParcelable(Parcels.wrap(this), 0);
			return p.marshall();
		} finally {
			p.recycle();
		}
	}

	public static Envelope unserialize(byte[] bytes) {
		android.os.Parcel p = android.os.Parcel.obtain();
		try {
			p.unmarshall(bytes, 0, bytes.length);
			p.setDataPosition(0); // rewind before reading the unmarshalled data
			// readParcelable needs a class loader that can find the wrapper class; Parcels.unwrap
			// then returns the Envelope inside it.
			return Parcels.unwrap(p.readParcelable(Envelope.class.getClassLoader()));
		} finally {
			p.recycle();
		}
	}

	public boolean hasAuthFail() {
		return authFail;
	}
}
