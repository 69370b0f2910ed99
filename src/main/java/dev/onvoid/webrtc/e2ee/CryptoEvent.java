package dev.onvoid.webrtc.e2ee;

/**
 * Describes a single reason why a processed frame was dropped.
 */
public final class CryptoEvent {

	private final CryptoFailure failure;
	private final boolean outgoing;
	private final long participant;
	private final int generation;
	private final long ssrc;
	private final String mimeType;

	/**
	 * Only the frame cryptors create events, one per change of failure reason on a stream, so
	 * these fields describe the first frame of a run of drops.
	 */
	CryptoEvent(CryptoFailure failure, boolean outgoing, long participant, int generation,
			long ssrc, String mimeType) {
		this.failure = failure;
		this.outgoing = outgoing;
		this.participant = participant;
		this.generation = generation;
		this.ssrc = ssrc;
		this.mimeType = mimeType;
	}

	/**
	 * Returns the {@link CryptoFailure} that caused the frame to be dropped.
	 *
	 * @return the failure reason.
	 */
	public CryptoFailure getFailure() {
		return failure;
	}

	/**
	 * Returns whether the drop happened on the sending side.
	 *
	 * @return {@code true} if the failed frame was outgoing, {@code false} if it was incoming.
	 */
	public boolean isOutgoing() {
		return outgoing;
	}

	/**
	 * Returns the sending participant id of the failed frame or {@code -1} if it could not be
	 * determined.
	 *
	 * @return the participant identifier.
	 */
	public long getParticipant() {
		return participant;
	}

	/**
	 * Returns the key generation of the failed frame or {@code -1} if it is not known.
	 *
	 * @return the key generation.
	 */
	public int getGeneration() {
		return generation;
	}

	/**
	 * Returns the SSRC of the failed frame stream.
	 *
	 * @return the synchronization source identifier.
	 */
	public long getSsrc() {
		return ssrc;
	}

	/**
	 * Returns the MIME type of the failed frame or {@code null} if it is not known.
	 *
	 * @return the MIME type.
	 */
	public String getMimeType() {
		return mimeType;
	}

	@Override
	public String toString() {
		// Participant and generation print as -1 when they could not be parsed, and the MIME type
		// prints as "null" when unknown.
		return String.format(
				"%s [%s, participant=%d, generation=%d, ssrc=%d, mimeType=%s]",
				failure, outgoing ? "outgoing" : "incoming", participant, generation, ssrc,
				mimeType);
	}
}
