package dev.onvoid.webrtc.client.transfer;

/**
 * Thrown by a cancelled transfer. Never resumable.
 */
public class TransferCancelledException extends TransferException {

	private static final long serialVersionUID = 1L;


	public TransferCancelledException(String message) {
		// Always passes false, so cancellations are never resumable.
		super(message, false);
	}
}
