/*
 * Holds a list of message uids with a folder state and hands the uids out in batches through pop,
 * which consumes the list from the front.
 */
package lv.inbox.mailapp.rest.model;

public class MsgUIDSet {
    private final boolean fetch = true;
    private long msguids[];
    private final FolderState state;

    public MsgUIDSet() {
        this.msguids = new long[0];
        this.state = null;
    }

    public MsgUIDSet(long msguids[], FolderState state) {
        this.msguids = msguids;
        this.state = state;
    }

    public long[] getMsguids() {
        return msguids;
    }

    /**
     * Example: with [5,6,7,8], pop(3) returns [5,6,7] and keeps [8]; a following pop(3) returns
     * the shorter [8] array itself and empties the list. A negative count on a non-empty list
     * throws NegativeArraySizeException.
     */
    public long[] pop(int count) {
        if (this.msguids.length == 0)
            return new long[0];
        if (this.msguids.length < count) {
            long a[] = this.msguids;
            this.msguids = new long[0];
            return a;
        }
        long r[] = new long[count];
        for (int i = 0; i < count; i++) {
            r[i] = this.msguids[i];
        }
        long x[] = new long[this.msguids.length - count];
        for (int i = count; i < this.msguids.length; i++) {
            x[i - count] = this.msguids[i];
        }
        this.msguids = x;
        return r;
    }

    public FolderState getState() {
        return this.state;
    }
}
