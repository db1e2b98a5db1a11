/*
 * Holds one contact group's local row id, remote id, title, notes and sync tag, all set at
 * construction. Every field except the sync tag also has a setter. toString renders the fields as
 * JSON through Gson.
 */
package lv.inbox.mailapp.sync.contacts.entity;

import com.google.gson.Gson;

public final class ContactGroup {

    private long localID;
    /**
     * The remote id, exposed as getRemoteId and setRemoteId. Contact records membership by this
     * value, so a contact added earlier keeps the old id if it later changes.
     */
    private String id;
    private String title;
    private String notes;
    private String syncTag;

    public ContactGroup(long localID, String id, String title, String notes, String syncTag) {
        this.localID = localID;
        this.id = id;
        this.title = title;
        this.notes = notes;
        this.syncTag = syncTag;
    }

    public long getLocalID() {
        return localID;
    }

    public void setLocalID(long localID) {
        this.localID = localID;
    }

    public String getRemoteId() {
        return id;
    }

    public void setRemoteId(String id) {
        this.id = id;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getNotes() {
        return notes;
    }

    public void setNotes(String notes) {
        this.notes = notes;
    }

    public String getSyncTag() {
        return syncTag;
    }

    @Override
    public String toString() {
        return new Gson().toJson(this);
    }
}
