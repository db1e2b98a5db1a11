/*
 * Converts an Envelope to and from an Android Parcel through the Parceler runtime, so envelopes
 * can travel in Intents or Bundles, or become the byte form that Envelope.serialize produces. The
 * constructor and getParcel hold the wrapped object. writeToParcel starts write with a fresh
 * IdentityCollection, and CREATOR calls read with its own fresh collection. The parcel carries no
 * field names, so write and read must visit the fields in the same order with the same encodings,
 * and any change to one must be mirrored in the other.
 */
package lv.inbox.mailapp.rest.model;

import android.os.Parcel;
import android.os.Parcelable;

import org.parceler.IdentityCollection;
import org.parceler.ParcelWrapper;
import org.parceler.ParcelerRuntimeException;

public class Envelope$$Parcelable
    implements Parcelable, ParcelWrapper<lv.inbox.mailapp.rest.model.Envelope>
{

  private lv.inbox.mailapp.rest.model.Envelope envelope;

  public Envelope$$Parcelable(lv.inbox.mailapp.rest.model.Envelope envelope) {
    this.envelope = envelope;
  }

  @Override
  public void writeToParcel(Parcel parcel, int flags) {
    // A new IdentityCollection for each top-level write means identity numbering starts over for
    // each parcel.
    write(envelope, parcel, flags, new IdentityCollection());
  }

  /**
   * Writes an identity number first. If this envelope was already written into the same parcel,
   * only its existing number goes out and the fields are skipped, so a repeated reference costs
   * one int and read hands back the same instance.
   */
  public static void write(lv.inbox.mailapp.rest.model.Envelope envelope, android.os.Parcel parcel, int flags, org.parceler.IdentityCollection identityMap) {
    int identity = identityMap.getKey(envelope);
    if (identity != -1) {
      parcel.writeInt(identity);
    } else {
      parcel.writeInt(identityMap.put(envelope));
      // Arrays are length-prefixed, with -1 marking null and 0 marking an empty array, so read can
      // restore the two differently. For example, a cc array of two addresses writes 2 followed by
      // two serialized addresses.
      if (envelope.cc == null) {
        parcel.writeInt(-1);
      } else {
        parcel.writeInt(envelope.cc.length);
        for (java.io.Serializable address :envelope.cc) {
          // Each address is written with Java serialization rather than as a Parcelable, and read
          // casts it back to EmailAddress.
          parcel.writeSerializable(address);
        }
      }
      parcel.writeString(envelope.date);
      if (envelope.bcc == null) {
        parcel.writeInt(-1);
      } else {
        parcel.writeInt(envelope.bcc.length);
        for (java.io.Serializable address :envelope.bcc) {
          parcel.writeSerializable(address);
        }
      }
      parcel.writeString(envelope.accountName);
      parcel.writeString(envelope.subject);
      parcel.writeString(envelope.accountType);
      parcel.writeString(envelope.recievedDate);
      // The flag names are written as well as bitflag below, so an envelope whose bitflag is still
      // the -1 sentinel can recompute its bits from the names after it is read.
      if (envelope.flags == null) {
        parcel.writeInt(-1);
      } else {
        parcel.writeInt(envelope.flags.length);
        for (java.lang.String flagName :envelope.flags) {
          parcel.writeString(flagName);
        }
      }
      parcel.writeLong(envelope.msguid);
      parcel.writeInt(envelope.pageId);
      parcel.writeString(envelope.datetime);
      parcel.writeString(envelope.folder);
      parcel.writeLong(envelope.size);
      parcel.writeLong(envelope.msgno);
      parcel.writeString(envelope.recievedDateTime);
      if (envelope.replyTo == null) {
        parcel.writeInt(-1);
      } else {
        parcel.writeInt(envelope.replyTo.length);
        for (java.io.Serializable address :envelope.replyTo) {
          parcel.writeSerializable(address);
        }
      }
      if (envelope.from == null) {
        parcel.writeInt(-1);
      } else {
        parcel.writeInt(envelope.from.length);
        for (java.io.Serializable address :envelope.from) {
          parcel.writeSerializable(address);
        }
      }
      if (envelope.to == null) {
        parcel.writeInt(-1);
      } else {
        parcel.writeInt(envelope.to.length);
        for (java.io.Serializable address :envelope.to) {
          parcel.writeSerializable(address);
        }
      }
      parcel.writeString(envelope.href);
      parcel.writeInt(envelope.bitflag);
      // Booleans are encoded as ints, 1 for true and 0 for false, and read treats only 1 as true.
      parcel.writeInt(envelope.hasAttachments ? 1 : 0);
      parcel.writeInt(envelope.authFail ? 1 : 0);
    }
  }

  @Override
  public int describeContents() {
    // No file descriptors are written, so no content flags are reported.
    return 0;
  }

  @Override
  public lv.inbox.mailapp.rest.model.Envelope getParcel() {
    return envelope;
  }

  /**
   * Android looks up this static field by name to rebuild the wrapper from a parcel; newArray only
   * allocates the typed array.
   */
  public static final Parcelable.Creator<Envelope$$Parcelable> CREATOR = new Parcelable.Creator<Envelope$$Parcelable>() {
    @Override
    public Envelope$$Parcelable[] newArray(int size) {
      return new Envelope$$Parcelable[size];
    }

    @Override
    public Envelope$$Parcelable createFromParcel(android.os.Parcel parcel) {
      return new Envelope$$Parcelable(read(parcel, new IdentityCollection()));
    }
  };

  /**
   * Mirrors write. A number already present in identityMap returns the instance built earlier for
   * it. A number that is still only reserved means the envelope is referenced from inside its own
   * construction, which cannot be resolved here and raises an exception.
   */
  public static lv.inbox.mailapp.rest.model.Envelope read(android.os.Parcel parcel, org.parceler.IdentityCollection identityMap) {
    int identity = parcel.readInt();
    if (identityMap.containsKey(identity)) {
      if (identityMap.isReserved(identity)) {
        throw new ParcelerRuntimeException("An instance loop was detected whild building Parcelable and deseralization cannot continue.  This error is most likely due to using @ParcelConstructor or @ParcelFactory.");
      }
      return ((lv.inbox.mailapp.rest.model.Envelope) identityMap.get(identity));
    }

    // The slot is reserved and the empty envelope registered before any field is read, so a nested
    // reference back to this envelope during reading finds this instance.
    int reservedIdentity = identityMap.reserve();
    lv.inbox.mailapp.rest.model.Envelope envelope = new lv.inbox.mailapp.rest.model.Envelope();
    identityMap.put(reservedIdentity, envelope);

    // A negative length gives null, restoring what write encoded as -1; zero gives an empty array.
    int ccLength = parcel.readInt();
    lv.inbox.mailapp.rest.model.EmailAddress[] cc
    ;
    if (ccLength < 0) {
       cc = null;
    } else {
      cc = new lv.inbox.mailapp.rest.model.EmailAddress[ccLength];
      for (int i = 0; i < ccLength; i++) 
          cc[i] = ((lv.inbox.mailapp.rest.model.EmailAddress)parcel.readSerializable());
    }

envelope.cc=cc;

    String date = parcel.readString();
    envelope.date=date;
    int bccLength = parcel.readInt();
    lv.inbox.mailapp.rest.model.EmailAddress[] bcc
    ;
    if (bccLength < 0) {
       bcc = null;
    } else {
      bcc = new lv.inbox.mailapp.rest.model.EmailAddress[bccLength];
      for (int i = 0; i < bccLength; i++) 
          bcc[i] = ((lv.inbox.mailapp.rest.model.EmailAddress)parcel.readSerializable());
    }

envelope.bcc=bcc;

    String accountName = parcel.readString();
    envelope.accountName=accountName;
    String subject = parcel.readString();
    envelope.subject=subject;
    String accountType = parcel.readString();
    envelope.accountType=accountType;
    String recievedDate = parcel.readString();
    envelope.recievedDate=recievedDate;
    int flagsLength = parcel.readInt();
    java.lang.String[] flags
    ;
    if (flagsLength < 0) {
       flags = null;
    } else {
      flags = new java.lang.String[flagsLength];
      for (int i = 0; i < flagsLength; i++) 
          flags[i] = parcel.readString();
    }

envelope.flags=flags;

    long msguid = parcel.readLong();
    envelope.msguid=msguid;
    int pageId = parcel.readInt();
    envelope.pageId=(pageId);
    String datetime = parcel.readString();
    envelope.datetime=datetime;
    String folder = parcel.readString();
    envelope.folder=folder;
    long size = parcel.readLong();
    envelope.size=size;
    long msgno = parcel.readLong();
    envelope.msgno=msgno;
    String recievedDateTime = parcel.readString();
    envelope.recievedDateTime=recievedDateTime;
    int replyToLength = parcel.readInt();
    lv.inbox.mailapp.rest.model.EmailAddress[] replyTo
    ;
    if (replyToLength < 0) {
       replyTo = null;
    } else {
      replyTo = new lv.inbox.mailapp.rest.model.EmailAddress[replyToLength];
      for (int i = 0; i < replyToLength; i++) 
          replyTo[i] = ((lv.inbox.mailapp.rest.model.EmailAddress)parcel.readSerializable());
    }

envelope.replyTo=replyTo;

    int fromLength = parcel.readInt();
    lv.inbox.mailapp.rest.model.EmailAddress[] from
    ;
    if (fromLength < 0) {
       from = null;
    } else {
      from = new lv.inbox.mailapp.rest.model.EmailAddress[fromLength];
      for (int i = 0; i < fromLength; i++) 
          from[i] = ((lv.inbox.mailapp.rest.model.EmailAddress)parcel.readSerializable());
    }

envelope.from=from;

    int toLength = parcel.readInt();
    lv.inbox.mailapp.rest.model.EmailAddress[] to
    ;
    if (toLength < 0) {
       to = null;
    } else {
      to = new lv.inbox.mailapp.rest.model.EmailAddress[toLength];
      for (int i = 0; i < toLength; i++) 
          to[i] = ((lv.inbox.mailapp.rest.model.EmailAddress)parcel.readSerializable());
    }

envelope.to=to;

    String href = parcel.readString();
    envelope.href=href;
    int bitflag = parcel.readInt();
    envelope.bitflag=(bitflag);
    boolean hasAttachments = parcel.readInt()==1;
    envelope.hasAttachments=(hasAttachments);
    boolean authFail = parcel.readInt()==1;
    envelope.authFail=(authFail);

    // Registers the finished envelope under the identity number that was read, so later
    // back-references in the same parcel resolve to this object.
    identityMap.put(identity, envelope);
    return envelope;
  }

}
