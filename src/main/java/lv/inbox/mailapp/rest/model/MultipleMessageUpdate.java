/*
 * Describes one flag change applied to many messages: the uids plus a flag name and whether to set
 * or clear it. Builder.create nests the flag pair inside a MessageUpdate, so the flag name and set
 * value sit two levels down, under update and then flag, beside msguids.
 */
package lv.inbox.mailapp.rest.model;

public class MultipleMessageUpdate {
    private MessageUpdate update;
    private Long msguids[];

    public MultipleMessageUpdate(MessageUpdate update, Long msguids[]) {
        this.update = update;
        this.msguids = msguids;
    }

    public static class Builder {
        /**
         * The uid array is stored as passed, not copied.
         */
        public static MultipleMessageUpdate create(Long[] msguids, String flag, boolean set) {
            FlagUpdate fu = new FlagUpdate(flag, set);
            MessageUpdate u = new MessageUpdate(fu);
            return new MultipleMessageUpdate(u, msguids);
        }
    }

    public static class MessageUpdate {
        private final FlagUpdate flag;

        public MessageUpdate(FlagUpdate fu) {
            this.flag = fu;
        }
    }

    public static class FlagUpdate {
        private String flag;
        private boolean set;

        public FlagUpdate(String flag, boolean set) {
            this.flag = flag;
            this.set = set;
        }
    }
}
