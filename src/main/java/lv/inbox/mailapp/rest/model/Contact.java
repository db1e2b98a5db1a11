/*
 * Recipient suggestion whose identity is its email alone, so a HashSet of suggestions keeps one
 * entry per address.
 */
package lv.inbox.mailapp.rest.model;

import java.io.Serializable;
import java.util.Objects;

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

    /** Two contacts with the same email are the same recipient. */
    @Override
    public boolean equals(Object o) {
        // Name, id and starred are ignored: Ann and Anna at the same address are equal, and so are
        // two contacts with a null email.
        return o instanceof Contact && Objects.equals(email, ((Contact) o).email);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(email);
    }

    @Override
    public String toString() {
        // Example: the name Ann gives Ann <email>. A null or empty name gives the bare email, and
        // a null email prints as null.
        return name == null || name.isEmpty() ? String.valueOf(email) : name + " <" + email + ">";
    }
}
