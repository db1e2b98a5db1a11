/*
 * A page of envelopes with the folder state they were read under. The no-arg constructor starts
 * with an empty array, getMessages also covers a null field, and getState may return null.
 */
package lv.inbox.mailapp.rest.model;

/**
 * A page of messages of one folder, as fetched by uid or found by a search.
 */
public class MessageList {
    private Envelope[] messages;
    private FolderState state;

    public MessageList() {
        this.messages = new Envelope[0];
    }

    public MessageList(Envelope[] messages, FolderState state) {
        this.messages = messages;
        this.state = state;
    }

    /**
     * Never null, an answer without messages gives an empty array.
     */
    public Envelope[] getMessages() {
        return messages == null ? new Envelope[0] : messages;
    }

    public FolderState getState() {
        return state;
    }
}
