/*
 * Stores synced contacts and groups for one account in the Android contacts provider. The find
 * methods, populate and the tag checks query the provider at once through query. Most writes are
 * only queued as ContentProviderOperations in pendingOperations, and they reach the provider when
 * commit applies them as one batch, so reads don't see queued changes until then. add queues a raw
 * contact insert followed by data rows that point back to its position in the queue. deleteAll and
 * resetLocal bypass the queue and delete at once.
 */
package lv.inbox.mailapp.sync.contacts;

import android.accounts.Account;
import android.content.ContentProviderClient;
import android.content.ContentProviderOperation;
import android.content.ContentValues;
import android.content.OperationApplicationException;
import android.database.Cursor;
import android.net.Uri;
import android.os.RemoteException;
import android.provider.BaseColumns;
import android.provider.ContactsContract.CommonDataKinds;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.Groups;
import android.provider.ContactsContract.RawContacts;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.List;

import lv.inbox.mailapp.sync.contacts.entity.Address;
import lv.inbox.mailapp.sync.contacts.entity.Contact;
import lv.inbox.mailapp.sync.contacts.entity.ContactGroup;
import lv.inbox.mailapp.sync.contacts.entity.Email;
import lv.inbox.mailapp.sync.contacts.entity.Event;
import lv.inbox.mailapp.sync.contacts.entity.Impp;
import lv.inbox.mailapp.sync.contacts.entity.Job;
import lv.inbox.mailapp.sync.contacts.entity.PhoneNumber;
import lv.inbox.mailapp.sync.contacts.entity.SipAddress;
import lv.inbox.mailapp.sync.contacts.entity.StructuredName;
import timber.log.Timber;

/**
 * LocalAddressBook over ContactsContract: one raw contact per Contact, its fields as data rows by
 * MIME type, groups as Groups rows. The resolver picks the URIs (account scope, sync-adapter flag)
 * and the columns that hold the remote name and sync tag.
 */
public class DefaultLocalAddressBook implements LocalAddressBook {

    private static final String TAG = "DefaultLocalAddressBook";

    private final Account account;
    private final ContentProviderClient providerClient;
    private final ContactResolver resolver;
    /**
     * Operations waiting for commit, in the order they will be applied; data row inserts hold back
     * references to indexes in this list, so it must be applied whole and never reordered.
     */
    private final ArrayList<ContentProviderOperation> pendingOperations = new ArrayList<>();

    public DefaultLocalAddressBook(Account account, ContentProviderClient providerClient, ContactResolver resolver) {
        this.account = account;
        this.providerClient = providerClient;
        this.resolver = resolver;
    }

    @Override
    public Contact newResource() {
        return new Contact();
    }

    @Override
    public Contact findById(long id, boolean populate) throws LocalStorageException {
        // Matches on the resolver's ID column; throws RecordNotFoundException when no such row is
        // visible through the entries URI.
        return findOne(resolver.entryColumnID() + "=?", new String[]{String.valueOf(id)}, populate, false);
    }

    @Override
    public Contact findByRemoteName(String name, boolean populate) throws LocalStorageException {
        // Same as the three-argument form, but group memberships are read when populating.
        return findByRemoteName(name, populate, false);
    }

    @Override
    public Contact findByRemoteName(String name, boolean populate, boolean withoutGroups) throws LocalStorageException {
        return findOne(resolver.entryColumnRemoteName() + "=?", new String[]{name}, populate, withoutGroups);
    }

    /**
     * Reads only the first matching row, taking the five projected columns by position, so the
     * projection order and the indexes below must change together. A NULL parent ID becomes -1.
     * Populating runs after the cursor is closed, as a second query on the data rows.
     */
    private Contact findOne(String selection, String[] args, boolean populate, boolean withoutGroups) throws LocalStorageException {
        Contact contact = null;
        try (Cursor c = query(resolver.entriesURI(), new String[]{resolver.entryColumnID(), resolver.entryColumnParentID(),
                resolver.entryColumnRemoteName(), resolver.entryColumnSyncTag(), RawContacts.STARRED}, selection, args)) {
            if (c != null && c.moveToFirst()) {
                contact = new Contact();
                contact.setLocalID(c.getLong(0));
                contact.setParenttId(c.isNull(1) ? -1 : c.getLong(1));
                contact.setRemoteName(c.getString(2));
                contact.setSyncTag(c.getString(3));
                contact.setStarred(c.getInt(4) == 1);
            }
        }
        if (contact == null) {
            throw new RecordNotFoundException();
        }
        if (populate) {
            populate(contact, withoutGroups);
        }
        return contact;
    }

    @Override
    public ContactGroup groupFindByRemoteName(String name) throws LocalStorageException {
        // Groups are matched on SOURCE_ID, which holds the remote name; SYNC1 carries the group's
        // sync tag into the last constructor argument.
        try (Cursor c = query(resolver.groupURI(), new String[]{Groups._ID, Groups.SOURCE_ID, Groups.TITLE, Groups.NOTES, Groups.SYNC1},
                Groups.SOURCE_ID + "=?", new String[]{name})) {
            if (c != null && c.moveToFirst()) {
                return new ContactGroup(c.getLong(0), c.getString(1), c.getString(2), c.getString(3), c.getString(4));
            }
        }
        throw new RecordNotFoundException();
    }

    @Override
    public long[] findAllNotInAccountType(String typeExport) throws LocalStorageException {
        // The explicit IS NULL test is needed because in SQL a NULL account type compared with !=
        // is not true, so rows with no account type would otherwise be left out; rows marked
        // deleted are excluded.
        return ids(resolver.entriesURI(), "(" + resolver.entryColumnAccountType() + " IS NULL OR "
                + resolver.entryColumnAccountType() + "!=?) AND " + resolver.entryColumnDeleted() + "=0", new String[]{typeExport});
    }

    @Override
    public void deleteAllExceptRemoteNames(Contact[] remote) {
        // Only rows with a remote name can be deleted, so contacts never uploaded survive. With
        // two remote contacts the selection ends in NOT IN (?,?) with their names as arguments;
        // with none, every row that has a remote name is deleted.
        StringBuilder where = new StringBuilder(resolver.entryColumnRemoteName() + " IS NOT NULL");
        String[] args = new String[remote.length];
        if (remote.length > 0) {
            where.append(" AND ").append(resolver.entryColumnRemoteName()).append(" NOT IN (");
            for (int i = 0; i < remote.length; i++) {
                where.append(i == 0 ? "?" : ",?");
                args[i] = remote[i].getRemoteName();
            }
            where.append(")");
        }
        pendingOperations.add(ContentProviderOperation.newDelete(resolver.entriesURI())
                .withSelection(where.toString(), args).build());
    }

    @Override
    public Contact getIfContains(Contact resource) throws RemoteException, LocalStorageException {
        // With a remote name the match is by that name alone, and no match gives null instead of
        // an exception.
        if (resource.getRemoteName() != null) {
            try {
                return findByRemoteName(resource.getRemoteName(), false);
            } catch (RecordNotFoundException e) {
                return null;
            }
        }
        // Without a remote name a contact is the same when it has the same first e-mail address,
        // or, lacking addresses, the same display name.
        String mime;
        String value;
        // DATA1 holds the address in e-mail rows and the display name in structured-name rows, so
        // one query shape serves both cases.
        if (!resource.getEmails().isEmpty()) {
            mime = CommonDataKinds.Email.CONTENT_ITEM_TYPE;
            value = resource.getEmails().get(0).getAddress();
        } else {
            mime = CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE;
            value = resource.getDisplayName();
        }
        // A contact with neither an e-mail address nor a display name can't be matched, so it
        // counts as absent.
        if (value == null) {
            return null;
        }
        long rawId = -1;
        // Takes the first data row that matches and is not marked deleted; no ordering is given,
        // so if several raw contacts share the value, the provider's row order decides which one
        // is returned.
        try (Cursor c = query(resolver.dataURI(), new String[]{Data.RAW_CONTACT_ID},
                Data.MIMETYPE + "=? AND " + Data.DATA1 + "=? AND " + RawContacts.DELETED + "=0", new String[]{mime, value})) {
            if (c != null && c.moveToFirst()) {
                rawId = c.getLong(0);
            }
        }
        // findById throws RecordNotFoundException when the entries URI doesn't show the raw
        // contact found through the data URI.
        return rawId < 0 ? null : findById(rawId, false);
    }

    @Override
    public boolean contains(Contact resource) throws RemoteException, LocalStorageException {
        return getIfContains(resource) != null;
    }

    @Override
    public void clearDirty(Contact resource) {
        // Clears the dirty flag by local ID; the delete queued after it affects the row only if
        // the row is also marked deleted, so a live contact just stops being dirty.
        String[] id = {String.valueOf(resource.getLocalID())};
        pendingOperations.add(ContentProviderOperation.newUpdate(resolver.entriesURI())
                .withSelection(resolver.entryColumnID() + "=?", id)
                .withValue(resolver.entryColumnDirty(), 0).build());
        // A deletion the server now knows of: as sync adapter, remove the row for good.
        pendingOperations.add(ContentProviderOperation.newDelete(resolver.entriesURI())
                .withSelection(resolver.entryColumnID() + "=? AND " + resolver.entryColumnDeleted() + "=1", id).build());
    }

    @Override
    public void resetLocal() {
        // Queued operations are dropped first, so edits and back references from before the reset
        // are never applied on a later commit.
        pendingOperations.clear();
        deleteAll();
        try {
            // Runs at once, outside the batch; a null selection removes every group row visible
            // through the group URI, and failures are logged, not thrown.
            providerClient.delete(resolver.groupURI(), null, null);
        } catch (RemoteException | RuntimeException e) {
            Timber.tag(TAG).e(e, "Could not delete groups");
        }
    }

    @Override
    public void addIfNotExists(Contact resource) throws RemoteException, LocalStorageException {
        // The check goes through getIfContains, so an existing contact is found by remote name or,
        // lacking one, by its first e-mail address or display name.
        if (!contains(resource)) {
            add(resource);
        }
    }

    @Override
    public void updateByRemoteName(Contact resource) throws LocalStorageException {
        // Throws RecordNotFoundException when no local row has this remote name; the found ID is
        // written back into resource so the caller sees where the contact is stored.
        Contact local = findByRemoteName(resource.getRemoteName(), false);
        long rawId = local.getLocalID();
        resource.setLocalID(rawId);
        pendingOperations.add(ContentProviderOperation.newUpdate(resolver.entriesURI())
                .withSelection(resolver.entryColumnID() + "=?", new String[]{String.valueOf(rawId)})
                .withValue(resolver.entryColumnSyncTag(), resource.getSyncTag())
                .withValue(RawContacts.STARRED, resource.getStarred()).build());
        // All data rows of the contact are deleted and then inserted again from resource; the
        // delete is queued ahead of the inserts, so the batch runs it first and the new rows
        // survive.
        pendingOperations.add(ContentProviderOperation.newDelete(resolver.dataURI())
                .withSelection(Data.RAW_CONTACT_ID + "=?", new String[]{String.valueOf(rawId)}).build());
        // rawId is a real ID here, so the back-reference index -1 is never used.
        addDataRows(resource, rawId, -1);
    }

    @Override
    public void updateWithRemoteName(long localID, String remoteName) throws LocalStorageException, RemoteException {
        updateEntry(localID, resolver.entryColumnRemoteName(), remoteName);
    }

    @Override
    public void updateWithSyncTag(long localID, String tag) {
        updateEntry(localID, resolver.entryColumnSyncTag(), tag);
    }

    @Override
    public void groupUpdateByRemoteName(ContactGroup group) throws LocalStorageException {
        // Selects by the group's remote ID and overwrites its remote ID, title, notes and sync tag
        // together; if no row matches, the update changes nothing and the batch does not fail.
        pendingOperations.add(ContentProviderOperation.newUpdate(resolver.groupURI())
                .withSelection(Groups.SOURCE_ID + "=?", new String[]{group.getRemoteId()})
                .withValues(groupValues(group)).build());
    }

    @Override
    public void clearRemoteName(long localID) {
        updateEntry(localID, resolver.entryColumnRemoteName(), null);
    }

    /**
     * Queues a one-column update of one raw contact by local ID; a null value clears the column,
     * which is how clearRemoteName works.
     */
    private void updateEntry(long localID, String column, String value) {
        pendingOperations.add(ContentProviderOperation.newUpdate(resolver.entriesURI())
                .withSelection(resolver.entryColumnID() + "=?", new String[]{String.valueOf(localID)})
                .withValue(column, value).build());
    }

    @Override
    public void populate(Contact resource) throws LocalStorageException {
        // The public form always reads group memberships.
        populate(resource, false);
    }

    private void populate(Contact c, boolean withoutGroups) throws LocalStorageException {
        // A null projection returns every column, which is needed because each MIME type keeps its
        // fields in different generic columns; rows of MIME types not listed below are ignored.
        try (Cursor d = query(resolver.dataURI(), null, Data.RAW_CONTACT_ID + "=?", new String[]{String.valueOf(c.getLocalID())})) {
            while (d != null && d.moveToNext()) {
                String mime = d.getString(d.getColumnIndexOrThrow(Data.MIMETYPE));
                boolean primary = d.getInt(d.getColumnIndexOrThrow(Data.IS_PRIMARY)) != 0;
                if (CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE.equals(mime)) {
                    StructuredName n = new StructuredName();
                    n.setDisplayName(str(d, CommonDataKinds.StructuredName.DISPLAY_NAME));
                    n.setGivenName(str(d, CommonDataKinds.StructuredName.GIVEN_NAME));
                    n.setMiddleName(str(d, CommonDataKinds.StructuredName.MIDDLE_NAME));
                    n.setFamilyName(str(d, CommonDataKinds.StructuredName.FAMILY_NAME));
                    n.setPrefix(str(d, CommonDataKinds.StructuredName.PREFIX));
                    n.setSuffix(str(d, CommonDataKinds.StructuredName.SUFFIX));
                    c.setStructuredName(n);
                    // The contact's display name comes from the structured name row; if there are
                    // several such rows, the last one read wins.
                    c.setDisplayName(n.getDisplayName());
                } else if (CommonDataKinds.Email.CONTENT_ITEM_TYPE.equals(mime)) {
                    Email e = new Email();
                    e.setAddress(str(d, CommonDataKinds.Email.ADDRESS));
                    e.setTypeCode(num(d, CommonDataKinds.Email.TYPE));
                    e.setLabel(str(d, CommonDataKinds.Email.LABEL));
                    e.setPrimary(primary);
                    c.addEmail(e);
                } else if (CommonDataKinds.Phone.CONTENT_ITEM_TYPE.equals(mime)) {
                    PhoneNumber p = new PhoneNumber();
                    p.setNumber(str(d, CommonDataKinds.Phone.NUMBER));
                    p.setType(num(d, CommonDataKinds.Phone.TYPE));
                    p.setLabel(str(d, CommonDataKinds.Phone.LABEL));
                    p.setPrimary(primary);
                    c.addPhoneNumber(p);
                } else if (CommonDataKinds.Nickname.CONTENT_ITEM_TYPE.equals(mime)) {
                    c.setNickName(str(d, CommonDataKinds.Nickname.NAME));
                } else if (CommonDataKinds.Note.CONTENT_ITEM_TYPE.equals(mime)) {
                    c.setNote(str(d, CommonDataKinds.Note.NOTE));
                } else if (CommonDataKinds.Photo.CONTENT_ITEM_TYPE.equals(mime)) {
                    byte[] photo = d.getBlob(d.getColumnIndexOrThrow(CommonDataKinds.Photo.PHOTO));
                    // A photo row with no blob leaves the contact without a photo.
                    if (photo != null) c.setPhoto(new ByteArrayInputStream(photo));
                } else if (CommonDataKinds.Event.CONTENT_ITEM_TYPE.equals(mime)) {
                    Event e = new Event(str(d, CommonDataKinds.Event.START_DATE));
                    // Only birthdays and anniversaries are kept; events of any other type are read
                    // and dropped.
                    if (num(d, CommonDataKinds.Event.TYPE) == CommonDataKinds.Event.TYPE_BIRTHDAY) {
                        c.setBirthDay(e);
                    } else if (num(d, CommonDataKinds.Event.TYPE) == CommonDataKinds.Event.TYPE_ANNIVERSARY) {
                        c.setAnniversary(e);
                    }
                } else if (CommonDataKinds.Organization.CONTENT_ITEM_TYPE.equals(mime)) {
                    Job j = new Job();
                    j.setCompany(str(d, CommonDataKinds.Organization.COMPANY));
                    j.setTitle(str(d, CommonDataKinds.Organization.TITLE));
                    j.setDepartment(str(d, CommonDataKinds.Organization.DEPARTMENT));
                    c.setJob(j);
                } else if (CommonDataKinds.Im.CONTENT_ITEM_TYPE.equals(mime)) {
                    Impp i = new Impp();
                    i.setAddress(str(d, CommonDataKinds.Im.DATA));
                    i.setType(num(d, CommonDataKinds.Im.TYPE));
                    i.setLabel(str(d, CommonDataKinds.Im.LABEL));
                    i.setProtocol(num(d, CommonDataKinds.Im.PROTOCOL));
                    i.setProtocolLabel(str(d, CommonDataKinds.Im.CUSTOM_PROTOCOL));
                    c.getImpps().add(i);
                } else if (CommonDataKinds.SipAddress.CONTENT_ITEM_TYPE.equals(mime)) {
                    SipAddress s = new SipAddress();
                    s.setAddress(str(d, CommonDataKinds.SipAddress.SIP_ADDRESS));
                    s.setType(num(d, CommonDataKinds.SipAddress.TYPE));
                    s.setTypeLabel(str(d, CommonDataKinds.SipAddress.LABEL));
                    c.addSip(s);
                } else if (CommonDataKinds.StructuredPostal.CONTENT_ITEM_TYPE.equals(mime)) {
                    Address a = new Address();
                    a.setType(num(d, CommonDataKinds.StructuredPostal.TYPE));
                    a.setLabel(str(d, CommonDataKinds.StructuredPostal.LABEL));
                    a.setFormattedAddress(str(d, CommonDataKinds.StructuredPostal.FORMATTED_ADDRESS));
                    a.setStreet(str(d, CommonDataKinds.StructuredPostal.STREET));
                    a.setCity(str(d, CommonDataKinds.StructuredPostal.CITY));
                    a.setRegion(str(d, CommonDataKinds.StructuredPostal.REGION));
                    a.setPostCode(str(d, CommonDataKinds.StructuredPostal.POSTCODE));
                    a.setCountry(str(d, CommonDataKinds.StructuredPostal.COUNTRY));
                    c.getAddresses().add(a);
                } else if (CommonDataKinds.Website.CONTENT_ITEM_TYPE.equals(mime)) {
                    c.getURLs().add(str(d, CommonDataKinds.Website.URL));
                } else if (CommonDataKinds.GroupMembership.CONTENT_ITEM_TYPE.equals(mime) && !withoutGroups) {
                    String groupId = str(d, CommonDataKinds.GroupMembership.GROUP_SOURCE_ID);
                    if (groupId != null) c.addGroup(new ContactGroup(0, groupId, null, null, null));
                }
            }
        }
    }

    /**
     * Returns null when the cursor lacks the column, so a column a row kind doesn't have can't
     * throw.
     */
    private static String str(Cursor c, String column) {
        int i = c.getColumnIndex(column);
        return i < 0 ? null : c.getString(i);
    }

    /**
     * A missing column and a NULL value both read as 0, so a type that was never stored looks like
     * type 0.
     */
    private static int num(Cursor c, String column) {
        int i = c.getColumnIndex(column);
        return i < 0 || c.isNull(i) ? 0 : c.getInt(i);
    }

    @Override
    public boolean hasSyncTagMatch(String imapID, String tag) {
        // True only when a row with this remote name stores exactly this sync tag.
        return matches(resolver.entriesURI(), resolver.entryColumnRemoteName(), resolver.entryColumnSyncTag(), imapID, tag);
    }

    @Override
    public boolean groupHasSyncTagMatch(String imapID, String tag) {
        return matches(resolver.groupURI(), Groups.SOURCE_ID, Groups.SYNC1, imapID, tag);
    }

    private boolean matches(Uri uri, String idColumn, String tagColumn, String id, String tag) {
        // A null ID or tag never matches, so it counts as a mismatch without a query.
        if (id == null || tag == null) {
            return false;
        }
        try (Cursor c = query(uri, new String[]{BaseColumns._ID}, idColumn + "=? AND " + tagColumn + "=?", new String[]{id, tag})) {
            return c != null && c.getCount() > 0;
        } catch (LocalStorageException e) {
            Timber.tag(TAG).e(e, "Could not compare sync tags");
            return false;
        }
    }

    @Override
    public long[] findNew() throws LocalStorageException {
        // New means no remote name, dirty and not deleted; findUpdated differs only in needing a
        // remote name, so each dirty live row falls into exactly one of the two lists.
        return ids(resolver.entriesURI(), resolver.entryColumnRemoteName() + " IS NULL AND "
                + resolver.entryColumnDirty() + "=1 AND " + resolver.entryColumnDeleted() + "=0", null);
    }

    @Override
    public long[] groupsFindNew() throws LocalStorageException {
        // Same split as findNew and findUpdated, with SOURCE_ID in place of the remote name
        // column.
        return ids(resolver.groupURI(), Groups.SOURCE_ID + " IS NULL AND " + Groups.DIRTY + "=1 AND " + Groups.DELETED + "=0", null);
    }

    @Override
    public long[] findUpdated() throws LocalStorageException {
        return ids(resolver.entriesURI(), resolver.entryColumnRemoteName() + " IS NOT NULL AND "
                + resolver.entryColumnDirty() + "=1 AND " + resolver.entryColumnDeleted() + "=0", null);
    }

    @Override
    public long[] groupsFindUpdated() throws LocalStorageException {
        return ids(resolver.groupURI(), Groups.SOURCE_ID + " IS NOT NULL AND " + Groups.DIRTY + "=1 AND " + Groups.DELETED + "=0", null);
    }

    @Override
    public long[] findDeleted() throws LocalStorageException {
        // Every row marked deleted is listed, whether or not it was ever uploaded.
        return ids(resolver.entriesURI(), resolver.entryColumnDeleted() + "=1", null);
    }

    @Override
    public long[] groupsFindDeleted() throws LocalStorageException {
        return ids(resolver.groupURI(), Groups.DELETED + "=1", null);
    }

    @Override
    public void add(Contact resource) {
        // back is the index the raw contact insert is about to take in the queue: with three
        // operations already queued it is 3, and every data row queued below refers to the result
        // of operation 3.
        int back = pendingOperations.size();
        ContentProviderOperation.Builder raw = ContentProviderOperation.newInsert(resolver.entriesURI())
                .withValue(resolver.entryColumnAccountName(), account.name)
                .withValue(resolver.entryColumnAccountType(), account.type)
                .withValue(resolver.entryColumnRemoteName(), resource.getRemoteName())
                .withValue(resolver.entryColumnSyncTag(), resource.getSyncTag())
                .withValue(RawContacts.STARRED, resource.getStarred());
        if (resource.getRemoteName() == null) {
            // Not on the server yet: dirty, so findNew uploads it even when written as sync adapter.
            raw.withValue(resolver.entryColumnDirty(), 1);
        }
        pendingOperations.add(raw.build());
        addDataRows(resource, -1, back);
    }

    /**
     * Queues one data row per field; they belong to rawId, or, when rawId is -1, to the raw
     * contact inserted by the queued operation at index back.
     */
    private void addDataRows(Contact c, long rawId, int back) {
        StructuredName n = c.getStructuredName();
        ContentValues v = new ContentValues();
        // The structured name row is always written, even when the contact has no name parts; its
        // display name falls back to the contact's own when the structured name has none.
        v.put(CommonDataKinds.StructuredName.DISPLAY_NAME, n != null && n.getDisplayName() != null ? n.getDisplayName() : c.getDisplayName());
        if (n != null) {
            v.put(CommonDataKinds.StructuredName.GIVEN_NAME, n.getGivenName());
            v.put(CommonDataKinds.StructuredName.MIDDLE_NAME, n.getMiddleName());
            v.put(CommonDataKinds.StructuredName.FAMILY_NAME, n.getFamilyName());
            v.put(CommonDataKinds.StructuredName.PREFIX, n.getPrefix());
            v.put(CommonDataKinds.StructuredName.SUFFIX, n.getSuffix());
        }
        addRow(CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE, v, rawId, back);
        for (Email e : c.getEmails()) {
            v = new ContentValues();
            v.put(CommonDataKinds.Email.ADDRESS, e.getAddress());
            v.put(CommonDataKinds.Email.TYPE, e.getTypeCode());
            v.put(CommonDataKinds.Email.LABEL, e.getLabel());
            // Primary flags are stored on each row, so which e-mail or phone is primary comes back
            // through populate.
            v.put(Data.IS_PRIMARY, e.isPrimary() ? 1 : 0);
            addRow(CommonDataKinds.Email.CONTENT_ITEM_TYPE, v, rawId, back);
        }
        for (PhoneNumber p : c.getPhoneNumbers()) {
            v = new ContentValues();
            v.put(CommonDataKinds.Phone.NUMBER, p.getNumber());
            v.put(CommonDataKinds.Phone.TYPE, p.getType());
            v.put(CommonDataKinds.Phone.LABEL, p.getLabel());
            v.put(Data.IS_PRIMARY, p.isPrimary() ? 1 : 0);
            addRow(CommonDataKinds.Phone.CONTENT_ITEM_TYPE, v, rawId, back);
        }
        if (c.getNickName() != null) {
            v = new ContentValues();
            v.put(CommonDataKinds.Nickname.NAME, c.getNickName());
            addRow(CommonDataKinds.Nickname.CONTENT_ITEM_TYPE, v, rawId, back);
        }
        if (c.getNote() != null) {
            v = new ContentValues();
            v.put(CommonDataKinds.Note.NOTE, c.getNote());
            addRow(CommonDataKinds.Note.CONTENT_ITEM_TYPE, v, rawId, back);
        }
        byte[] photo = c.getPhoto();
        // Only a non-empty photo gets a row.
        if (photo.length > 0) {
            v = new ContentValues();
            v.put(CommonDataKinds.Photo.PHOTO, photo);
            addRow(CommonDataKinds.Photo.CONTENT_ITEM_TYPE, v, rawId, back);
        }
        addEvent(c.getBirthDay(), CommonDataKinds.Event.TYPE_BIRTHDAY, rawId, back);
        addEvent(c.getAnniversary(), CommonDataKinds.Event.TYPE_ANNIVERSARY, rawId, back);
        Job j = c.getJob();
        if (j != null) {
            v = new ContentValues();
            v.put(CommonDataKinds.Organization.COMPANY, j.getCompany());
            v.put(CommonDataKinds.Organization.TITLE, j.getTitle());
            v.put(CommonDataKinds.Organization.DEPARTMENT, j.getDepartment());
            addRow(CommonDataKinds.Organization.CONTENT_ITEM_TYPE, v, rawId, back);
        }
        for (Impp i : c.getImpps()) {
            v = new ContentValues();
            v.put(CommonDataKinds.Im.DATA, i.getAddress());
            v.put(CommonDataKinds.Im.TYPE, i.getType());
            v.put(CommonDataKinds.Im.LABEL, i.getLabel());
            v.put(CommonDataKinds.Im.PROTOCOL, i.getProtocol());
            v.put(CommonDataKinds.Im.CUSTOM_PROTOCOL, i.getProtocolLabel());
            addRow(CommonDataKinds.Im.CONTENT_ITEM_TYPE, v, rawId, back);
        }
        for (SipAddress s : c.getSipAddresses()) {
            v = new ContentValues();
            v.put(CommonDataKinds.SipAddress.SIP_ADDRESS, s.getAddress());
            v.put(CommonDataKinds.SipAddress.TYPE, s.getType());
            v.put(CommonDataKinds.SipAddress.LABEL, s.getTypeLabel());
            addRow(CommonDataKinds.SipAddress.CONTENT_ITEM_TYPE, v, rawId, back);
        }
        for (Address a : c.getAddresses()) {
            v = new ContentValues();
            v.put(CommonDataKinds.StructuredPostal.TYPE, a.getType());
            v.put(CommonDataKinds.StructuredPostal.LABEL, a.getLabel());
            v.put(CommonDataKinds.StructuredPostal.FORMATTED_ADDRESS, a.getFormattedAddress());
            v.put(CommonDataKinds.StructuredPostal.STREET, a.getStreet());
            v.put(CommonDataKinds.StructuredPostal.CITY, a.getCity());
            v.put(CommonDataKinds.StructuredPostal.REGION, a.getRegion());
            v.put(CommonDataKinds.StructuredPostal.POSTCODE, a.getPostCode());
            v.put(CommonDataKinds.StructuredPostal.COUNTRY, a.getCountry());
            addRow(CommonDataKinds.StructuredPostal.CONTENT_ITEM_TYPE, v, rawId, back);
        }
        for (String url : c.getURLs()) {
            v = new ContentValues();
            v.put(CommonDataKinds.Website.URL, url);
            addRow(CommonDataKinds.Website.CONTENT_ITEM_TYPE, v, rawId, back);
        }
        for (String groupId : c.getGroups()) {
            v = new ContentValues();
            // Memberships are stored by group source ID, the value groups keep in SOURCE_ID, and
            // populate reads them back the same way.
            v.put(CommonDataKinds.GroupMembership.GROUP_SOURCE_ID, groupId);
            addRow(CommonDataKinds.GroupMembership.CONTENT_ITEM_TYPE, v, rawId, back);
        }
    }

    private void addEvent(Event e, int type, long rawId, int back) {
        // An event without a date writes no row.
        if (e == null || e.getDate() == null) {
            return;
        }
        ContentValues v = new ContentValues();
        v.put(CommonDataKinds.Event.START_DATE, e.getDate());
        v.put(CommonDataKinds.Event.TYPE, type);
        addRow(CommonDataKinds.Event.CONTENT_ITEM_TYPE, v, rawId, back);
    }

    /**
     * A negative rawId means the raw contact is still an insert in this batch, so the row takes
     * its ID from the result at index back; otherwise the known ID is used directly.
     */
    private void addRow(String mime, ContentValues values, long rawId, int back) {
        ContentProviderOperation.Builder b = ContentProviderOperation.newInsert(resolver.dataURI())
                .withValues(values).withValue(Data.MIMETYPE, mime);
        if (rawId < 0) {
            b.withValueBackReference(Data.RAW_CONTACT_ID, back);
        } else {
            b.withValue(Data.RAW_CONTACT_ID, rawId);
        }
        pendingOperations.add(b.build());
    }

    @Override
    public void groupAdd(ContactGroup group) throws LocalStorageException {
        // Adds the account and marks the group visible; the row is created only at commit.
        ContentValues v = groupValues(group);
        v.put(Groups.ACCOUNT_NAME, account.name);
        v.put(Groups.ACCOUNT_TYPE, account.type);
        v.put(Groups.GROUP_VISIBLE, 1);
        pendingOperations.add(ContentProviderOperation.newInsert(resolver.groupURI()).withValues(v).build());
    }

    /**
     * Shared by groupAdd and groupUpdateByRemoteName: SOURCE_ID holds the remote ID and SYNC1 the
     * sync tag, the columns groupFindByRemoteName and groupHasSyncTagMatch read back.
     */
    private static ContentValues groupValues(ContactGroup group) {
        ContentValues v = new ContentValues();
        v.put(Groups.SOURCE_ID, group.getRemoteId());
        v.put(Groups.TITLE, group.getTitle());
        v.put(Groups.NOTES, group.getNotes());
        v.put(Groups.SYNC1, group.getSyncTag());
        return v;
    }

    @Override
    public void deleteAll() {
        try {
            // Runs at once, not queued: with no selection every raw contact under the entries URI
            // is deleted, and failures are only logged.
            providerClient.delete(resolver.entriesURI(), null, null);
        } catch (RemoteException | RuntimeException e) {
            Timber.tag(TAG).e(e, "Could not delete contacts");
        }
    }

    @Override
    public void commit() throws LocalStorageException {
        // An empty queue does nothing, not even the client check.
        if (pendingOperations.isEmpty()) {
            return;
        }
        try {
            checkClient();
            providerClient.applyBatch(pendingOperations);
        } catch (RemoteException | OperationApplicationException e) {
            throw new LocalStorageException(e);
        } finally {
            // The queue is cleared whether the batch succeeds or fails, so a failed batch is never
            // applied again with stale back references; this also holds when a runtime exception
            // passes through uncaught.
            pendingOperations.clear();
        }
    }

    @Override
    public void delete(Contact resource) {
        // Queued delete by local ID; whether the row goes for good or is only marked deleted
        // depends on the URI the resolver supplies.
        pendingOperations.add(ContentProviderOperation.newDelete(resolver.entriesURI())
                .withSelection(resolver.entryColumnID() + "=?", new String[]{String.valueOf(resource.getLocalID())}).build());
    }

    @Override
    public void groupRemoveByRemoteName(String name) throws RemoteException {
        // Queued; matches on SOURCE_ID, so every group with that remote name is removed.
        pendingOperations.add(ContentProviderOperation.newDelete(resolver.groupURI())
                .withSelection(Groups.SOURCE_ID + "=?", new String[]{name}).build());
    }

    @Override
    public void groupsUpdateWithRemoteName(long localID, String name) throws LocalStorageException, RemoteException {
        // Queued; stores the remote name a group got on upload in SOURCE_ID, found by local ID.
        pendingOperations.add(ContentProviderOperation.newUpdate(resolver.groupURI())
                .withSelection(Groups._ID + "=?", new String[]{String.valueOf(localID)})
                .withValue(Groups.SOURCE_ID, name).build());
    }

    @Override
    public long[] findByAccount(Account account) throws LocalStorageException {
        // The parameter hides the account field; a null account selects rows with neither an
        // account name nor an account type, still leaving out deleted rows.
        if (account == null) {
            return ids(resolver.entriesURI(), resolver.entryColumnAccountName() + " IS NULL AND "
                    + resolver.entryColumnAccountType() + " IS NULL AND " + resolver.entryColumnDeleted() + "=0", null);
        }
        return ids(resolver.entriesURI(), resolver.entryColumnAccountName() + "=? AND "
                + resolver.entryColumnAccountType() + "=? AND " + resolver.entryColumnDeleted() + "=0",
                new String[]{account.name, account.type});
    }

    /**
     * Collects the _ID column of every matching row into an array in cursor order; a null cursor
     * or no match gives an empty array.
     */
    private long[] ids(Uri uri, String selection, String[] args) throws LocalStorageException {
        List<Long> ids = new ArrayList<>();
        try (Cursor c = query(uri, new String[]{BaseColumns._ID}, selection, args)) {
            while (c != null && c.moveToNext()) {
                ids.add(c.getLong(0));
            }
        }
        long[] result = new long[ids.size()];
        for (int i = 0; i < result.length; i++) {
            result[i] = ids.get(i);
        }
        return result;
    }

    /**
     * Provider failures, runtime ones included, become LocalStorageException; the returned cursor
     * may still be null, which every caller checks.
     */
    private Cursor query(Uri uri, String[] projection, String selection, String[] args) throws LocalStorageException {
        checkClient();
        try {
            return providerClient.query(uri, projection, selection, args, null);
        } catch (RemoteException | RuntimeException e) {
            throw new LocalStorageException(e);
        }
    }

    /**
     * Guards every provider access, because the client is stored as passed to the constructor and
     * may be null.
     */
    private void checkClient() throws LocalStorageException {
        if (providerClient == null) {
            throw new LocalStorageException("No contacts provider");
        }
    }
}
