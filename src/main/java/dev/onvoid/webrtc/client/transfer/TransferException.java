package dev.onvoid.webrtc.client.transfer;

import dev.onvoid.webrtc.client.WebRtcException;

/**
 * Thrown by a {@link FileTransfers} manager when a transfer fails.
 * <p>
 * Cancellations throw the subclass {@link TransferCancelledException}. {@link #isResumable()}
 * states whether sending the same file again continues the transfer.
 */
public class TransferException extends WebRtcException {

	private static final long serialVersionUID = 1L;

	/**
	 * Fixed per exception; the subclass decides it in its constructor.
	 */
	private final boolean resumable;


	/**
	 * Creates a transfer exception.
	 *
	 * @param message the description of the failure.
	 * @param resumable if sending the file again continues the same transfer.
	 */
	public TransferException(String message, boolean resumable) {
		super(message);
		this.resumable = resumable;
	}

	/**
	 * Creates a transfer exception with cause.
	 *
	 * @param message the description of the failure.
	 * @param cause the underlying cause.
	 * @param resumable if sending the file again continues the same transfer.
	 */
	public TransferException(String message, Throwable cause, boolean resumable) {
		super(message, cause);
		this.resumable = resumable;
	}

	/**
	 * @return if sending the same file again continues the transfer. Cancellations never do.
	 */
	public boolean isResumable() {
		return resumable;
	}
}
