/*
 * Holds one e-mail address of a contact as plain mutable fields with no checks.
 */
package lv.inbox.mailapp.sync.contacts.entity;

/**
 * One e-mail address of a contact. typeCode holds a ContactsContract Email.TYPE_* value.
 */
public class Email {

    private String address;
    /**
     * Marks the contact's main address; nothing here stops several Email objects of one contact
     * from all being marked primary.
     */
    private boolean primary;
    private int typeCode;
    private String label;

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public boolean isPrimary() {
        return primary;
    }

    public void setPrimary(boolean primary) {
        this.primary = primary;
    }

    public int getTypeCode() {
        return typeCode;
    }

    public void setTypeCode(int typeCode) {
        this.typeCode = typeCode;
    }

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }
}
