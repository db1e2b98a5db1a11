/*
 * Holds the single seq value read from that first line; it stays 0 until setSeq() is called.
 */
package lv.inbox.mailapp.sync.contacts.entity;

/**
 * The first line of a contacts snapshot, {"seq":n}: the sequence id the snapshot stands at.
 */
public class Seq {

    private long seq;

    public long getSeq() {
        return seq;
    }

    public void setSeq(long seq) {
        this.seq = seq;
    }
}
