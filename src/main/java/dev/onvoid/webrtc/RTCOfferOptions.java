package dev.onvoid.webrtc;

/**
 * The options for creating an offer. No option is set here, so the stack's defaults apply.
 */
public class RTCOfferOptions {

	/**
	 * Creates new offer options with the stack's defaults.
	 */
	public RTCOfferOptions() {
	}

}
