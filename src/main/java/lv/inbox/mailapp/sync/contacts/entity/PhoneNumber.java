/*
 * Holds one phone number of a contact as plain mutable fields; the number is stored as given, not
 * normalised or checked.
 */
package lv.inbox.mailapp.sync.contacts.entity;

/**
 * One phone number of a contact. type holds a ContactsContract Phone.TYPE_* value.
 */
public class PhoneNumber {

    private String number;
    private boolean primary;
    private int type;
    /**
     * Works together with type: the provider reads label only when type is TYPE_CUSTOM.
     */
    private String label;

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public boolean isPrimary() {
        return primary;
    }

    public void setPrimary(boolean primary) {
        this.primary = primary;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }
}
