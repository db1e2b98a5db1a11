/*
 * Holds a folder's state together with the changes reported with it: uids of messages that
 * vanished and per-message flag changes. The two change getters return empty arrays in place of
 * any missing level, so callers can loop over them without null checks. getState may still return
 * null, as it does after the no-argument constructor.
 */
package lv.inbox.mailapp.rest.model;

public class FolderDelta {
    private FolderState state;
    private Delta delta;

    public FolderDelta(FolderState state, Delta delta) {
        this.state = state;
        this.delta = delta;
    }

    public FolderDelta() {
        this.state = null;
        this.delta = null;
    }

    public long[] getVanishedMsguids() {
        // Each of delta, vanished and its uid array may be null, for example in a delta carrying
        // only flag changes; any null yields a new empty array.
        if (this.delta != null && this.delta.vanished != null && this.delta.vanished.msguids != null)
            return this.delta.vanished.msguids;
        return new long[0];
    }

    public Delta.FlagChange[] getFlagChanges() {
        if (this.delta != null && this.delta.flagChanges != null)
            return this.delta.flagChanges;
        return new Delta.FlagChange[0];
    }

    public FolderState getState() {
        return this.state;
    }


    public static class Delta {
        public FlagChange[] flagChanges;
        public Vanished vanished;

        public Delta(FlagChange[] flagChanges, Vanished vanished) {
            this.flagChanges = flagChanges;
            this.vanished = vanished;
        }

        /**
         * The default has an empty flag-change array but no vanished set, which getVanishedMsguids
         * turns into an empty result.
         */
        public Delta() {
            this.flagChanges = new FlagChange[0];
            this.vanished = null;
        }

        public static class FlagChange {
            public final long msguid;
            public final String[] flags;

            public FlagChange() {
                this.msguid = 0;
                this.flags = new String[0];
            }

            public FlagChange(long msguid, String[] flags) {
                this.msguid = msguid;
                this.flags = flags;
            }
        }

        public static class Vanished {
            public final long msguids[];

            public Vanished() {
                this.msguids = new long[0];
            }

            public Vanished(long msguids[]) {
                this.msguids = msguids;
            }

        }
    }
}
