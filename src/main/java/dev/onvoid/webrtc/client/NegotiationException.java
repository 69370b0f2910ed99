package dev.onvoid.webrtc.client;

/**
 * Reports that the session descriptions or ICE candidates of a peer could not be negotiated.
 */
public class NegotiationException extends WebRtcException {

	/**
	 * Fixed, like the other errors of the client, so serialized instances stay compatible while
	 * the fields are unchanged.
	 */
	private static final long serialVersionUID = 1L;

	/**
	 * Creates an error.
	 *
	 * @param message the details
	 */
	public NegotiationException(String message) {
		super(message);
	}

	/**
	 * Creates an error.
	 *
	 * @param message the details
	 * @param cause the cause
	 */
	public NegotiationException(String message, Throwable cause) {
		super(message, cause);
	}
}
