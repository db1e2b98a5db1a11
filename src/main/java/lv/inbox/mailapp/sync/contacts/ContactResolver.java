/*
 * Maps contact sync onto the Android contacts provider. It fixes which RawContacts columns hold
 * the row id, parent contact, remote name, display name, sync tag, deleted and dirty flags and
 * account. It also turns the raw-contact, data and group URIs into decorated ones. Subclasses
 * decide only how a URI is decorated, and every URI getter here routes its base URI through
 * syncAdapterURI.
 */
package lv.inbox.mailapp.sync.contacts;

import android.accounts.Account;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.RawContacts;

public abstract class ContactResolver {
    private final Account account;

    public ContactResolver(Account account) {
        this.account = account;
    }

    public Account getAccount() {
        return account;
    }

    /**
     * Returns the given provider URI with whatever query parameters the subclass requires.
     */
    public abstract Uri syncAdapterURI(Uri srcUri);


    /**
     * Each of the three URI getters passes a fixed provider base URI to syncAdapterURI, so a
     * subclass change applies to raw contacts, data rows and groups alike.
     */
    public Uri entriesURI() {
        return syncAdapterURI(RawContacts.CONTENT_URI);
    }

    public Uri dataURI() {
        return syncAdapterURI(ContactsContract.Data.CONTENT_URI);
    }

    public Uri groupURI() {
        return syncAdapterURI(ContactsContract.Groups.CONTENT_URI);
    }


    public String entryColumnID() {
        return RawContacts._ID;
    }

    public String entryColumnParentID() {
        return RawContacts.CONTACT_ID;
    }

    public String entryColumnRemoteName() {
        return RawContacts.SOURCE_ID;
    }

    public String entryColumnDisplayName() {
        return RawContacts.DISPLAY_NAME_PRIMARY;
    }

    /**
     * The sync tag is stored in SYNC1, one of the raw-contact columns the provider leaves for sync
     * adapters to use.
     */
    public String entryColumnSyncTag() {
        return RawContacts.SYNC1;
    }

    public String entryColumnDeleted() {
        return RawContacts.DELETED;
    }

    public String entryColumnDirty() {
        return RawContacts.DIRTY;
    }

    public String entryColumnAccountType() {
        return RawContacts.ACCOUNT_TYPE;
    }

    public String entryColumnAccountName() {
        return RawContacts.ACCOUNT_NAME;
    }

}
