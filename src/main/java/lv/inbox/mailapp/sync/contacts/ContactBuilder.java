/*
 * Assembles a Contact through chained calls: each call adds a name, email, phone or photo to one
 * shared Contact and returns the builder. build() stamps a fresh random sync tag and hands out
 * that same instance. Calls made after build() therefore still change the contact already
 * returned.
 */
package lv.inbox.mailapp.sync.contacts;

import android.provider.ContactsContract;

import java.io.InputStream;
import java.util.UUID;

import lv.inbox.mailapp.sync.contacts.entity.Contact;
import lv.inbox.mailapp.sync.contacts.entity.Email;
import lv.inbox.mailapp.sync.contacts.entity.PhoneNumber;
import lv.inbox.mailapp.sync.contacts.entity.StructuredName;

public class ContactBuilder {

    /**
     * The single Contact that every method mutates. It is not replaced or reset when build() runs.
     */
    private Contact contact = new Contact();

    public ContactBuilder() {
        // A placeholder tag that stays only until build() overwrites it with a random UUID.
        contact.setSyncTag("no-sync-tag");
    }

    /**
     * Appends and never replaces, so two calls with isPrimary true leave two emails marked
     * primary. Emails always get the OTHER type, and phones below always get MAIN.
     */
    public ContactBuilder addEmail(String address, boolean isPrimary) {
        Email email = new Email();
        email.setAddress(address);
        email.setPrimary(isPrimary);
        email.setTypeCode(ContactsContract.CommonDataKinds.Email.TYPE_OTHER);
        contact.addEmail(email);
        return this;
    }

    public ContactBuilder setName(String displayName, String familyName, String givenName) {
        StructuredName structuredName = new StructuredName();
        structuredName.setDisplayName(displayName);
        structuredName.setFamilyName(familyName);
        structuredName.setGivenName(givenName);
        // The display name is set both on the Contact and inside its structured name.
        // Contact.getDisplayName then returns it directly without reaching its fallbacks.
        contact.setDisplayName(displayName);
        contact.setStructuredName(structuredName);
        return this;
    }

    public ContactBuilder addPhone(String phoneNum, boolean isPrimary) {
        PhoneNumber phoneNumber = new PhoneNumber();
        phoneNumber.setNumber(phoneNum);
        phoneNumber.setPrimary(isPrimary);
        phoneNumber.setType(ContactsContract.CommonDataKinds.Phone.TYPE_MAIN);
        contact.addPhoneNumber(phoneNumber);
        return this;
    }


    public ContactBuilder setPhoto(InputStream photo) {
        contact.setPhoto(photo);
        return this;
    }


    public Contact build() {
        // Each build() draws a new UUID, so building twice changes the tag on the contact returned
        // the first time.
        contact.setSyncTag(UUID.randomUUID().toString());
        return contact;
    }
}
