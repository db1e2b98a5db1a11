/*
 * Identifies a message by its msguid and folder, built either from an Envelope or from the two
 * values directly; both fields are fixed at construction.
 */
package lv.inbox.mailapp.rest.model;

public class EnvelopeKey {

	public static EnvelopeKey create(Envelope envelope) {
		return new EnvelopeKey(envelope.getMsguid(), envelope.getFolder());
	}

	public static EnvelopeKey create(long msguid, String folder) {
		return new EnvelopeKey(msguid, folder);
	}

	private final long msguid;
	private final String folder;

	private EnvelopeKey(long msguid, String folder) {
		this.msguid = msguid;
		this.folder = folder;
	}

	public String getFolder() {
		return folder;
	}

	public long getMsguid() {

		return msguid;
	}
}
