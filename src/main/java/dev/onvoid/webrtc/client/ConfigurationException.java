package dev.onvoid.webrtc.client;

/**
 * Reports a request that the runtime or the connection configuration cannot serve.
 */
public class ConfigurationException extends WebRtcException {

	/**
	 * Changing this makes previously serialized instances unreadable.
	 */
	private static final long serialVersionUID = 1L;

	/**
	 * Creates an error.
	 *
	 * @param message the details
	 */
	public ConfigurationException(String message) {
		super(message);
	}

	/**
	 * Creates an error.
	 *
	 * @param message the details
	 * @param cause the cause
	 */
	public ConfigurationException(String message, Throwable cause) {
		super(message, cause);
	}
}
