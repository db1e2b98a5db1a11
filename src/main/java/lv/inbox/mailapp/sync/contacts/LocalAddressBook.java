/*
 * Declares how the contacts sync reads and writes the device contacts and groups of one account:
 * lookups by local id or by the server's id, finders that return the local ids of new, changed or
 * deleted entries, and queued writes. Factory picks which account's contacts are reached and
 * whether writes count as the sync adapter's or a user's. Queued writes take effect only when
 * commit() runs, while resetLocal() acts at once, so a batch of add, update and delete calls must
 * end with commit() before the store shows it.
 */
package lv.inbox.mailapp.sync.contacts;

import android.accounts.Account;
import android.os.RemoteException;

import lv.inbox.mailapp.sync.contacts.entity.Contact;
import lv.inbox.mailapp.sync.contacts.entity.ContactGroup;

/**
 * The device's contacts of one account (raw contacts, their data rows and groups). A contact's
 * remote name is the server's id; writes are queued and reach the store on commit().
 */
public interface LocalAddressBook {

    /**
     * The variant chosen decides whether a write is later picked up for upload: writes made
     * through createForImport count as the user's, and those made through createLocal count as the
     * sync adapter's.
     */
    interface Factory {
        /** The app account's own contacts, written as its sync adapter. */
        LocalAddressBook createLocal(Account account);

        /** Contacts of any account, read to be copied elsewhere. */
        LocalAddressBook createForExport(Account account);

        /** The app account's contacts, written as a user would, so they are uploaded later. */
        LocalAddressBook createForImport(Account account);
    }

    Contact newResource();

    Contact findById(long id, boolean populate) throws LocalStorageException;

    Contact findByRemoteName(String name, boolean populate) throws LocalStorageException;

    /**
     * Same lookup as the two-argument form, with withoutGroups as an extra flag passed on to the
     * implementation.
     */
    Contact findByRemoteName(String name, boolean populate, boolean withoutGroups) throws LocalStorageException;

    ContactGroup groupFindByRemoteName(String name) throws LocalStorageException;

    long[] findAllNotInAccountType(String typeExport) throws LocalStorageException;

    void deleteAllExceptRemoteNames(Contact[] remote);

    /** The stored contact that stands for resource, or null. */
    Contact getIfContains(Contact resource) throws RemoteException, LocalStorageException;

    boolean contains(Contact resource) throws RemoteException, LocalStorageException;

    void clearDirty(Contact resource);

    /** Removes every contact and group of the account at once, without commit(). */
    void resetLocal();

    void addIfNotExists(Contact resource) throws RemoteException, LocalStorageException;

    void updateByRemoteName(Contact resource) throws LocalStorageException;

    /**
     * Ties the local entry with id localID to the server's id, so that later findByRemoteName
     * calls with that id reach it.
     */
    void updateWithRemoteName(long localID, String remoteName) throws LocalStorageException, RemoteException;

    void updateWithSyncTag(long localID, String tag);

    void groupUpdateByRemoteName(ContactGroup group) throws LocalStorageException;

    void clearRemoteName(long localID);

    void populate(Contact resource) throws LocalStorageException;

    boolean hasSyncTagMatch(String imapID, String tag);

    boolean groupHasSyncTagMatch(String imapID, String tag);

    /** Contacts never uploaded. */
    long[] findNew() throws LocalStorageException;

    long[] groupsFindNew() throws LocalStorageException;

    /** Uploaded contacts changed since. */
    long[] findUpdated() throws LocalStorageException;

    long[] groupsFindUpdated() throws LocalStorageException;

    long[] findDeleted() throws LocalStorageException;

    long[] groupsFindDeleted() throws LocalStorageException;

    void add(Contact resource);

    void groupAdd(ContactGroup group) throws LocalStorageException;

    void deleteAll();

    /**
     * Applies every write queued since the last commit(); until then the store does not show them.
     */
    void commit() throws LocalStorageException;

    void delete(Contact resource);

    void groupRemoveByRemoteName(String name) throws RemoteException;

    void groupsUpdateWithRemoteName(long localID, String name) throws LocalStorageException, RemoteException;

    /** Contacts of account; a null account means contacts that belong to no account. */
    long[] findByAccount(Account account) throws LocalStorageException;
}
