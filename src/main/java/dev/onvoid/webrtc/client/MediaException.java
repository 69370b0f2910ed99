package dev.onvoid.webrtc.client;

/**
 * Reports that a device cannot be used or a capture cannot be started.
 */
public class MediaException extends WebRtcException {

	/**
	 * A fixed serial version, so a serialized error stays readable while the fields of the class
	 * stay the same.
	 */
	private static final long serialVersionUID = 1L;

	/**
	 * Creates an error.
	 *
	 * @param message the details
	 */
	public MediaException(String message) {
		super(message);
	}

	/**
	 * Creates an error.
	 *
	 * @param message the details
	 * @param cause the cause
	 */
	public MediaException(String message, Throwable cause) {
		super(message, cause);
	}
}
