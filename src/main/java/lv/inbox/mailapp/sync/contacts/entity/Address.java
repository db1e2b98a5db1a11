/*
 * Holds one postal address of a contact as plain mutable fields, with no checks or derived values;
 * callers fill and read it only through the getters and setters.
 */
package lv.inbox.mailapp.sync.contacts.entity;

/**
 * A postal address of a contact. type holds a ContactsContract StructuredPostal.TYPE_* value.
 */
public class Address {

    /**
     * The provider reads label only when type is TYPE_CUSTOM, so label matters only for that type.
     */
    private int type;
    private String label;
    /**
     * Holds the whole address as one string beside the separate parts below; nothing here keeps
     * the two in agreement, so setting one part leaves it unchanged.
     */
    private String formattedAddress;
    private String street;
    private String city;
    private String region;
    private String postCode;
    private String country;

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

    public String getFormattedAddress() {
        return formattedAddress;
    }

    public void setFormattedAddress(String formattedAddress) {
        this.formattedAddress = formattedAddress;
    }

    public String getStreet() {
        return street;
    }

    public void setStreet(String street) {
        this.street = street;
    }

    public String getCity() {
        return city;
    }

    public void setCity(String city) {
        this.city = city;
    }

    public String getRegion() {
        return region;
    }

    public void setRegion(String region) {
        this.region = region;
    }

    public String getPostCode() {
        return postCode;
    }

    public void setPostCode(String postCode) {
        this.postCode = postCode;
    }

    public String getCountry() {
        return country;
    }

    public void setCountry(String country) {
        this.country = country;
    }
}
