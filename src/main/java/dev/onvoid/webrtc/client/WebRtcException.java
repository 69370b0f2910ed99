package dev.onvoid.webrtc.client;

/**
 * Thrown when the WebRTC runtime cannot perform an operation.
 */
public class WebRtcException extends RuntimeException {

	/**
	 * The value is fixed, so serialized forms stay compatible while the fields stay the same.
	 */
	private static final long serialVersionUID = 1L;

	public WebRtcException (String message) {
		super(message);
	}

	public WebRtcException (String message, Throwable cause) {
		super(message, cause);
	}

}
