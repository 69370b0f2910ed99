package dev.onvoid.webrtc.client;

/**
 * Reports that a peer or one of its objects is closed.
 */
public class PeerClosedException extends WebRtcException {

	private static final long serialVersionUID = 1L;

	/**
	 * Creates an error.
	 *
	 * @param message the details
	 */
	public PeerClosedException(String message) {
		// Handed on unchanged to WebRtcException, so closed states can be caught together with the
		// other peer errors.
		super(message);
	}

	/**
	 * Creates an error.
	 *
	 * @param message the details
	 * @param cause the cause
	 */
	public PeerClosedException(String message, Throwable cause) {
		super(message, cause);
	}
}
