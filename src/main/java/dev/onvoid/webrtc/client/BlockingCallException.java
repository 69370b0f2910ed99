package dev.onvoid.webrtc.client;

/**
 * A blocking call was made where it is not allowed.
 */
public class BlockingCallException extends WebRtcException {
	private static final long serialVersionUID = 1L;

	/**
	 * Thrown when a call that would block is made where blocking is not allowed.
	 */
	public BlockingCallException(String message) {
		super(message);
	}

	/**
	 * Keeps the underlying failure, such as an interruption or a timeout, as the cause.
	 */
	public BlockingCallException(String message, Throwable cause) {
		super(message, cause);
	}
}
