/*
 * Request payload only: the fields have no getters, so nothing but reflection-based serialisation
 * reads them.
 */
package lv.inbox.mailapp.rest.model;

/**
 * Body of a move: the uids of the source folder (the path) go to the folder named here.
 */
public class MessagesMove {
    private final String folder;
    private final long[] msguids;

    public MessagesMove(String folder, long[] msguids) {
        this.folder = folder;
        this.msguids = msguids;
    }
}
