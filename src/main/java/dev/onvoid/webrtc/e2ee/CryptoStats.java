package dev.onvoid.webrtc.e2ee;

import java.util.EnumMap;
import java.util.Map;

/**
 * Represents end-to-end encryption statistics of processed frames.
 */
public final class CryptoStats {

	private final long encrypted;
	private final long decrypted;
	private final Map<CryptoFailure, Long> dropped;

	CryptoStats(long encrypted, long decrypted, Map<CryptoFailure, Long> dropped) {
		this.encrypted = encrypted;
		this.decrypted = decrypted;
		// The counts are copied into a new map, so later changes to the caller's map do not alter
		// this snapshot.
		this.dropped = new EnumMap<>(dropped);
	}

	/**
	 * Returns the number of successfully encrypted frames.
	 *
	 * @return the number of encrypted frames.
	 */
	public long getEncryptedFrames() {
		return encrypted;
	}

	/**
	 * Returns the number of successfully decrypted frames.
	 *
	 * @return the number of decrypted frames.
	 */
	public long getDecryptedFrames() {
		return decrypted;
	}

	/**
	 * Returns the number of dropped frames for the given failure reason.
	 *
	 * @param failure the failure reason.
	 * @return the number of dropped frames for that reason, or {@code 0} if none were dropped.
	 */
	public long getDroppedFrames(CryptoFailure failure) {
		// Reasons without an entry count as zero rather than null.
		return dropped.getOrDefault(failure, 0L);
	}

	/**
	 * Returns the number of dropped frames, regardless of the failure reason.
	 *
	 * @return the number of dropped frames.
	 */
	public long getDroppedFrames() {
		// Summed on every call; with drops of 3 for REPLAY and 2 for MALFORMED this returns 5.
		return dropped.values().stream().mapToLong(Long::longValue).sum();
	}

	@Override
	public String toString() {
		return String.format("CryptoStats [encrypted=%d, decrypted=%d, dropped=%s]", encrypted,
				decrypted, dropped);
	}
}
