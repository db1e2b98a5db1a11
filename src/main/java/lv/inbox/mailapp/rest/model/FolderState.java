/*
 * Two public, mutable counters; a higher highestmodseq than the one stored means the folder
 * changed since that state was taken.
 */
package lv.inbox.mailapp.rest.model;

import java.io.Serializable;

/**
 * IMAP CONDSTORE state of a folder, the "state" object of folders, deltas and uid sets. A changed
 * uidvalidity means the cached uids of the folder are void.
 */
public class FolderState implements Serializable {
    public long highestmodseq;
    public long uidvalidity;

    public FolderState(long highestmodseq, long uidvalidity) {
        this.highestmodseq = highestmodseq;
        this.uidvalidity = uidvalidity;
    }
}
