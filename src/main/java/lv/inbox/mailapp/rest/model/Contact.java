package lv.inbox.mailapp.rest.model;

import java.io.Serializable;

/**
 * A recipient suggestion: a contact name with one email. starred is "1" for a starred contact.
 */
public class Contact implements Serializable {
    private String id;
    private String name;
    private String email;
    private String starred;

    public Contact() {
    }

    public Contact(String id, String name, String email, String starred) {
        this.id = id;
        this.name = name;
        this.email = email;
        this.starred = starred;
    }

    public String getName() {
        return name;
    }

    public String getEmail() {
        return email;
    }

    @Override
    public String toString() {
        return name == null || name.isEmpty() ? String.valueOf(email) : name + " <" + email + ">";
    }
}
