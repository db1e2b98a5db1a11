/*
 * Holds the date string of one contact event, passed through as given with no parsing or checks.
 */
package lv.inbox.mailapp.sync.contacts.entity;

/**
 * A dated event of a contact (birthday or anniversary); the date is kept as the provider stores
 * it, e.g. "1990-04-01" or "--04-01" without a year.
 */
public class Event {

    private String date;

    /**
     * Leaves date null until setDate() is called.
     */
    public Event() {
    }

    public Event(String date) {
        this.date = date;
    }

    public String getDate() {
        return date;
    }

    public void setDate(String date) {
        this.date = date;
    }
}
