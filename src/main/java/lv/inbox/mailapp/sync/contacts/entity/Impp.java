/*
 * A plain holder for one instant-messaging address: the address, a numeric type with an optional
 * label, and a numeric protocol with an optional custom protocol name. The type is stored in
 * imppType and the custom name in customProtocol. They are reached through getType and setType,
 * and through getProtocolLabel and setProtocolLabel.
 */
package lv.inbox.mailapp.sync.contacts.entity;

public class Impp {

    private String address;
    private int imppType;
    private String label;
    private int protocol;
    private String customProtocol;

    public void setAddress(String address) {
        this.address = address;
    }

    public void setType(int type) {
        this.imppType = type;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public void setProtocol(int protocol) {
        this.protocol = protocol;
    }

    public void setProtocolLabel(String protocolLabel) {
        this.customProtocol = protocolLabel;
    }

    public String getAddress() {
        return address;
    }

    public int getType() {
        return imppType;
    }

    public String getLabel() {
        return label;
    }

    public int getProtocol() {
        return protocol;
    }

    public String getProtocolLabel() {
        return customProtocol;
    }
}
