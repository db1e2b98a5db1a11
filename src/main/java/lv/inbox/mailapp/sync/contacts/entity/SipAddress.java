/*
 * A plain holder for one SIP address with a numeric type and an optional label. The type is stored
 * in sipAddressType and reached through getType and setType.
 */
package lv.inbox.mailapp.sync.contacts.entity;

public class SipAddress {

    private String address;
    private int sipAddressType;
    private String typeLabel;

    public void setAddress(String address) {
        this.address = address;
    }

    public void setType(int type) {
        this.sipAddressType = type;
    }

    public void setTypeLabel(String typeLabel) {
        this.typeLabel = typeLabel;
    }


    public String getAddress() {
        return address;
    }

    public int getType() {
        return sipAddressType;
    }

    public String getTypeLabel() {
        return typeLabel;
    }
}
