package dev.onvoid.webrtc;

/**
 * The options for creating an answer. No option is set here, so the stack's defaults apply.
 */
public class RTCAnswerOptions {

	/**
	 * Creates new answer options with the stack's defaults.
	 */
	public RTCAnswerOptions() {
	}

}
