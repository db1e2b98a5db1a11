/*
 * Carries one change from the server's stream; operation tells which of contact, contactId, group
 * or recordId apply. The class declares only getters, so its fields are read-only from outside and
 * must be filled by whatever builds the object.
 */
package lv.inbox.mailapp.sync.contacts.response.entity;

import lv.inbox.mailapp.sync.contacts.entity.Contact;
import lv.inbox.mailapp.sync.contacts.entity.ContactGroup;

/**
 * One line of the contacts change stream. contactId names the contact of the contact operations,
 * recordId the group of the group operations; seq is the sequence id of the change.
 */
public class SyncResponse {

    /**
     * ReSync is the one value that names neither a contact operation nor a group operation.
     */
    public enum Operation {
        Add, Update, Remove, GroupAdd, GroupUpdate, GroupRemove, ReSync
    }

    private Operation operation;
    private Contact contact;
    private String contactId;
    private ContactGroup group;
    private String recordId;
    private long seq;

    public Operation getOperation() {
        return operation;
    }

    public Contact getContact() {
        return contact;
    }

    public String getContactId() {
        return contactId;
    }

    public ContactGroup getGroup() {
        return group;
    }

    public String getRecordId() {
        return recordId;
    }

    public long getSeq() {
        return seq;
    }
}
