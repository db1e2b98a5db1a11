/*
 * Implements ContactDataSource with no backing store. Searches return a null cursor, the bindings
 * array is empty, writes and clear do nothing, and isExpired is always false.
 */
package lv.inbox.mailapp.dal.contact;

import android.content.OperationApplicationException;
import android.database.Cursor;
import android.os.RemoteException;

import lv.inbox.mailapp.rest.model.Contact;

public class NoopContactDataSource implements ContactDataSource {

    @Override
    public String[] getAutocompleteUiBindings() {
        return new String[] {};
    }

    @Override
    public Cursor findByNameOrEmail(String nameOrEmail) { return null; }

    @Override
    public void addAll(Contact[] contacts) throws RemoteException, OperationApplicationException {

    }

    @Override
    public void clear() {

    }

    @Override
    public Contact cursorToContact(Cursor cursor) {
        // Returns an empty Contact rather than null, whatever the cursor holds.
        return new Contact();
    }

    @Override
    public void addIfNotExists(Contact contact) {

    }

    @Override
    public void expire() {

    }

    @Override
    public boolean isExpired() {
        return false;
    }
}
