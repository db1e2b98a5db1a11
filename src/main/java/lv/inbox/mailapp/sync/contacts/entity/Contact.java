/*
 * Holds one contact as moved between the device address book and the remote side. It carries
 * identifiers, names, a photo kept as Base64 text, events, job, and lists of phones, emails,
 * messaging and SIP addresses, postal addresses, URLs and group ids. Collections start empty and
 * the getters hand out the live lists, so callers can fill them directly or through the add
 * methods. toString serializes the object to JSON with Gson, which skips the two transient parent
 * fields. getDisplayName and isImportable derive their answers from several fields.
 */
package lv.inbox.mailapp.sync.contacts.entity;

import android.util.Base64;

import com.google.gson.Gson;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import javax.mail.inbox.InternetAddress;

public class Contact {

    private static final String TAG = Contact.class.getName();

    /**
     * The row id in the local provider. The remote name lives in id, which both the RemoteName and
     * the Id accessor pairs read and write.
     */
    private long localID;
    private String id;
    private String displayName;
    private String nickName;
    private String note;
    /**
     * Kept as 0 or 1 by setStarred, and isStarred tests for exactly 1.
     */
    private int starred;
    /**
     * Photo bytes as Base64 text without line wraps, or null if setPhoto was never called.
     */
    private String photo;
    private String syncTag;

    private Event anniversary;
    private Event birthDay;
    private Job job;

    private StructuredName structuredName;

    private List<PhoneNumber> phoneNumbers;
    private List<Email> emails;
    private List<Impp> impps;
    private List<SipAddress> sipAddresses;
    private List<Address> addresses;
    private List<String> URLs;

    //group where this contact belongs to
    private Set<String> groups;
    private boolean isVisible;

    /**
     * Transient, so Gson leaves both out of toString. The parent id starts at -1 and parent
     * visibility starts true, which lets isImportable pass that check until someone sets it false.
     */
    private transient long parenttId = -1;
    private transient boolean parentVisible = true;
    /**
     * Read only through hasPic(). Its value does not follow the photo field, so it stays false
     * after setPhoto.
     */
    private boolean hasPic = false;
    private String source = "android";

    public Contact() {
        phoneNumbers = new LinkedList<>();
        emails = new LinkedList<>();
        impps = new LinkedList<>();
        sipAddresses = new LinkedList<>();
        addresses = new LinkedList<>();
        URLs = new LinkedList<>();
        groups = new LinkedHashSet<>();
        isVisible = true;
        // Starts as an empty string, not null. getDisplayName returns "" until the name is set to
        // null, and only after that do the structured-name and email fallbacks run.
        displayName = "";
    }

    public long getLocalID() {
        return localID;
    }

    public void setLocalID(long localID) {
        this.localID = localID;
    }

    public String getRemoteName() {
        return id;
    }

    public void setRemoteName(String remoteName) {
        this.id = remoteName;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public int getStarred() {
        return starred;
    }

    public boolean isStarred() {
        return starred == 1;
    }

    public void setStarred(boolean starred) {
        this.starred = starred ? 1 : 0;
    }

    /**
     * Tries three sources in order: this contact's own field, then the structured name's display
     * name, then the personal part that InternetAddress gives for the first email. Example: with
     * the field null and no structured name, the first email decides the result. If the email list
     * is also empty, get(0) throws IndexOutOfBoundsException.
     */
    public String getDisplayName() {
        if (displayName != null) {
            return displayName;
        }
        if (getStructuredName() != null) {
            return getStructuredName().getDisplayName();
        } else {
            return getDisplayNameFromEmail();
        }
    }

    private String getDisplayNameFromEmail() {
        InternetAddress address = new InternetAddress((getEmails().get(0).getAddress()));
        return address.getPersonal();
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    public String getNickName() {
        return nickName;
    }

    public void setNickName(String nickName) {
        this.nickName = nickName;
    }

    public void setStructuredName(StructuredName structuredName) {
        this.structuredName = structuredName;
    }

    public StructuredName getStructuredName() {
        return structuredName;
    }

    public String getNote() {
        return note;
    }

    public void setNote(String note) {
        this.note = note;
    }

    /**
     * Decodes the stored unwrapped Base64 text back to bytes. With no photo set, it returns an
     * empty array, never null.
     */
    public byte[] getPhoto() {
        if (photo == null) return new byte[0];
        return Base64.decode(photo.getBytes(), Base64.NO_WRAP);
    }

    /**
     * Copies the stream in chunks of up to 4096 bytes until read returns -1, then stores the bytes
     * as unwrapped Base64. An IOException ends the copy, and the bytes read so far are still
     * stored, possibly none. The stream is not closed here.
     */
    public void setPhoto(InputStream photo) {
        byte[] data = new byte[4096];
        BufferedInputStream bIS = new BufferedInputStream(photo);
        ByteArrayOutputStream bAOS = new ByteArrayOutputStream();
        int current;
        try {
            while ((current = bIS.read(data)) > -1) {
                bAOS.write(data, 0, current);
            }
        } catch (IOException ignore) {
        }
        this.photo = Base64.encodeToString(bAOS.toByteArray(), Base64.NO_WRAP);
    }

    public Event getAnniversary() {
        return anniversary;
    }

    public void setAnniversary(Event anniversary) {
        this.anniversary = anniversary;
    }

    public Event getBirthDay() {
        return birthDay;
    }

    public void setBirthDay(Event birthDay) {
        this.birthDay = birthDay;
    }

    public void setJob(Job job) {
        this.job = job;
    }

    public Job getJob() {
        return job;
    }

    /**
     * Returns the live list, not a copy, so edits through it change this contact. The same holds
     * for the other list getters and for getGroups.
     */
    public List<PhoneNumber> getPhoneNumbers() {
        return phoneNumbers;
    }

    public void addPhoneNumber(PhoneNumber phone) {
        phoneNumbers.add(phone);
    }

    public List<Email> getEmails() {
        return emails;
    }

    public void addEmail(Email email) {
        emails.add(email);
    }

    public List<Impp> getImpps() {
        return impps;
    }

    public List<Address> getAddresses() {
        return addresses;
    }

    public List<String> getURLs() {
        return URLs;
    }

    public long getParenttId() {
        return parenttId;
    }

    public void setParenttId(long parenttId) {
        this.parenttId = parenttId;
    }

    public void addSip(SipAddress sipAddresses) {
        this.sipAddresses.add(sipAddresses);
    }

    public List<SipAddress> getSipAddresses() {
        return sipAddresses;
    }

    @Override
    public String toString() {
        return new Gson().toJson(this);
    }

    public String getSyncTag() {
        return syncTag;
    }

    public void setSyncTag(String syncTag) {
        this.syncTag = syncTag;
    }

    /**
     * Uses the same scheme as ContactBuilder.build: a random UUID string that differs on each
     * call.
     */
    public void generateSyncTag() {
        this.syncTag = UUID.randomUUID().toString();
    }

    /**
     * True only when the parent is visible, getDisplayName is non-null, and there is at least one
     * email or phone. Example: a display name of "" with one phone passes, since an empty string
     * is not null. A null name with no structured name and no emails throws from the email
     * fallback before the list sizes are checked.
     */
    public boolean isImportable() {
        return isParentVisible()
                && getDisplayName() != null
                && (getEmails().size() > 0 || getPhoneNumbers().size() > 0);
    }

    public boolean isParentVisible() {
        return parentVisible;
    }

    public void setParentVisible(boolean parentVisible) {
        this.parentVisible = parentVisible;
    }

    public boolean isVisible() {
        return isVisible;
    }

    public void setVisible(boolean visible) {
        this.isVisible = visible;
    }

    /**
     * Membership is kept as group remote ids in an insertion-ordered set. Adding the same group
     * twice stores it once, and removal matches on that same id.
     */
    public void addGroup(ContactGroup group) {
        groups.add(group.getRemoteId());
    }

    public void removeFromGroup(ContactGroup group) {
        groups.remove(group.getRemoteId());
    }

    //if passed group is null,
    // so we've to check if this contact
    // belongs to any group
    public boolean isMemberOf(ContactGroup group) {
        if (group == null) {
            return !groups.isEmpty();
        }
        return groups.contains(group.getRemoteId());
    }

    public Set<String> getGroups() {
        return groups;
    }

    public boolean hasPic() {
        return hasPic;
    }

}
