package dev.onvoid.webrtc.client.transfer;

/**
 * The progress of a {@link Transfer}: immutable byte counts.
 */
public final class TransferProgress {

	/** The bytes transferred so far. */
	private final long bytes;

	/** The offered file size - UNTRUSTWORTHY for incoming transfers. */
	private final long size;


	TransferProgress(long bytes, long size) {
		this.bytes = bytes;
		this.size = size;
	}

	/**
	 * @return the transferred bytes of the file.
	 */
	public long bytes() {
		return bytes;
	}

	/**
	 * @return the offered file size - UNTRUSTWORTHY for incoming transfers.
	 */
	public long size() {
		return size;
	}

	/**
	 * @return bytes as a fraction of the offered size, an empty file counts as done.
	 */
	public double fraction() {
		// Not clamped: an incoming transfer can exceed its untrusted size, giving a fraction above
		// 1, and a size of 0 always gives 1.
		return size == 0 ? 1 : (double) bytes / size;
	}

	@Override
	public String toString() {
		return "TransferProgress[" + bytes + " of " + size + " bytes]";
	}
}
