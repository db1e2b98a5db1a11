/*
 * Defines a per-account contact store. Searches return a Cursor, cursorToContact turns its rows
 * into Contact objects, and the nested Factory builds one store for each Account.
 */
package lv.inbox.mailapp.dal.contact;

import android.accounts.Account;
import android.content.OperationApplicationException;
import android.database.Cursor;
import android.os.RemoteException;

import lv.inbox.mailapp.rest.model.Contact;

public interface ContactDataSource {

    String[] getAutocompleteUiBindings();

    Cursor findByNameOrEmail(String nameOrEmail);

    void addAll(Contact[] contacts) throws RemoteException, OperationApplicationException;

    void addIfNotExists(Contact contact);

    void clear();

    Contact cursorToContact(Cursor cursor);

    void expire();

    boolean isExpired();

    interface Factory {
        ContactDataSource create(Account account);
    }
}
