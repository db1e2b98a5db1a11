/*
 * Holds account details for one mailbox: its address, a storage quota and a plus flag. Quota pairs
 * used and total counts, both zero when built by its no-argument constructor.
 */
package lv.inbox.mailapp.rest.model;

public class MailboxInfo {
    private final String email;
    private final Quota quota;
    private final boolean plus;

    public boolean isPlus() {
        return plus;
    }

    public MailboxInfo() {
        // Leaves email and quota null and plus false.
        this(null, null, false);
    }

    public MailboxInfo(String email, Quota quota, boolean plus) {
        this.email = email;
        this.quota = quota;
        this.plus = plus;
    }

    public String getEmail() {
        return email;
    }

    public Quota getQuota() {
        return quota;
    }

    public static class Quota {
        private final long used;
        private final long total;

        public Quota() {
            this(0, 0);
        }

        public Quota(long used, long total) {
            this.used = used;
            this.total = total;
        }

        public long getUsed() {
            return used;
        }

        public long getTotal() {
            return total;
        }
    }
}
