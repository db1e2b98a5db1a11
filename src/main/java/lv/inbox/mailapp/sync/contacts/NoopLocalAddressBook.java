/*
 * Implements LocalAddressBook without storing anything. Every contact lookup by id or remote name
 * returns a fresh blank Contact, so those calls never yield null or a not-found error. The group
 * lookup is the exception and always throws RecordNotFoundException. Membership and tag checks
 * answer false, every find method returns an empty id array, and all mutating methods return
 * without effect.
 */
package lv.inbox.mailapp.sync.contacts;

import android.accounts.Account;
import android.os.RemoteException;

import lv.inbox.mailapp.sync.contacts.entity.Contact;
import lv.inbox.mailapp.sync.contacts.entity.ContactGroup;

public class NoopLocalAddressBook implements LocalAddressBook {

    @Override
    public Contact newResource() {
        return new Contact();
    }

    @Override
    public Contact findById(long id, boolean populate) throws LocalStorageException {
        return newResource();
    }

    @Override
    public Contact findByRemoteName(String name, boolean populate) throws LocalStorageException {
        return newResource();
    }

    @Override
    public Contact findByRemoteName(String name, boolean populate, boolean withoutGroups) throws LocalStorageException {
        return newResource();
    }

    @Override
    public ContactGroup groupFindByRemoteName(String name) throws LocalStorageException {
        // Unlike the contact lookups, a group lookup reports not found for every name. Callers
        // must catch the exception rather than test the result.
        throw new RecordNotFoundException();
    }

    @Override
    public long[] findAllNotInAccountType(String typeExport) throws LocalStorageException {
        return new long[0];
    }

    @Override
    public void deleteAllExceptRemoteNames(Contact[] remote) {
    }

    @Override
    public Contact getIfContains(Contact resource) throws RemoteException, LocalStorageException {
        return newResource();
    }

    @Override
    public boolean contains(Contact resource) throws RemoteException, LocalStorageException {
        return false;
    }

    @Override
    public void clearDirty(Contact resource) {
    }

    @Override
    public void resetLocal() {
    }

    @Override
    public void addIfNotExists(Contact resource) throws RemoteException, LocalStorageException {
    }

    @Override
    public void updateByRemoteName(Contact resource) throws LocalStorageException {
    }

    @Override
    public void updateWithRemoteName(long localID, String remoteName) throws LocalStorageException, RemoteException {
    }

    @Override
    public void updateWithSyncTag(long localID, String tag) {
    }

    @Override
    public void groupUpdateByRemoteName(ContactGroup group) throws LocalStorageException {
    }

    @Override
    public void clearRemoteName(long localID) {
    }

    @Override
    public void populate(Contact resource) throws LocalStorageException {
    }

    @Override
    public boolean hasSyncTagMatch(String imapID, String tag) {
        return false;
    }

    @Override
    public boolean groupHasSyncTagMatch(String imapID, String tag) {
        return false;
    }

    @Override
    public long[] findNew() throws LocalStorageException {
        return new long[0];
    }

    @Override
    public long[] groupsFindNew() throws LocalStorageException {
        return new long[0];
    }

    @Override
    public long[] findUpdated() throws LocalStorageException {
        return new long[0];
    }

    @Override
    public long[] groupsFindUpdated() throws LocalStorageException {
        return new long[0];
    }

    @Override
    public long[] findDeleted() throws LocalStorageException {
        return new long[0];
    }

    @Override
    public long[] groupsFindDeleted() throws LocalStorageException {
        return new long[0];
    }

    @Override
    public void add(Contact resource) {
    }

    @Override
    public void groupAdd(ContactGroup group) throws LocalStorageException {
    }

    @Override
    public void deleteAll() {
    }

    @Override
    public void commit() throws LocalStorageException {
    }

    @Override
    public void delete(Contact resource) {
    }

    @Override
    public void groupRemoveByRemoteName(String name) throws RemoteException {
    }

    @Override
    public void groupsUpdateWithRemoteName(long localID, String name) throws LocalStorageException, RemoteException {
    }

    @Override
    public long[] findByAccount(Account account) throws LocalStorageException {
        return new long[0];
    }
}
