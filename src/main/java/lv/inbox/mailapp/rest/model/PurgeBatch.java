/*
 * Immutable request payload; its fields have no getters and are read only through reflection-based
 * serialisation.
 */
package lv.inbox.mailapp.rest.model;

/**
 * One entry of a batch purge: empties the folder of the user.
 */
public class PurgeBatch {
    private final String userId;
    private final String folder;

    public PurgeBatch(String userId, String folder) {
        this.userId = userId;
        this.folder = folder;
    }
}
