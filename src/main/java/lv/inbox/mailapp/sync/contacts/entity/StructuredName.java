/*
 * Holds a contact's name both as one display string and as its separate parts (prefix, given,
 * middle, family and suffix), all plain mutable strings.
 */
package lv.inbox.mailapp.sync.contacts.entity;

public class StructuredName {

    /**
     * Not built from the parts below: setting givenName or familyName leaves displayName as it
     * was, so a caller that changes the parts must also set displayName if the two are to match.
     */
    private String displayName;
    private String givenName;
    private String middleName;
    private String familyName;
    private String prefix;
    private String suffix;

    public String getDisplayName() {
        return displayName;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    public String getGivenName() {
        return givenName;
    }

    public void setGivenName(String givenName) {
        this.givenName = givenName;
    }

    public String getMiddleName() {
        return middleName;
    }

    public void setMiddleName(String middleName) {
        this.middleName = middleName;
    }

    public String getFamilyName() {
        return familyName;
    }

    public void setFamilyName(String familyName) {
        this.familyName = familyName;
    }

    public String getPrefix() {
        return prefix;
    }

    public void setPrefix(String prefix) {
        this.prefix = prefix;
    }

    public String getSuffix() {
        return suffix;
    }

    public void setSuffix(String suffix) {
        this.suffix = suffix;
    }
}
