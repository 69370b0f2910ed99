package dev.onvoid.webrtc.e2ee;

/**
 * Contains a callback that is notified when frames are dropped by a {@link KeyProvider}.
 */
@FunctionalInterface
public interface CryptoListener {

	/**
	 * Gets called when a frame is dropped upon failure to process it.
	 * <p>
	 * The callback is invoked once for each reason a sequence of frames is dropped rather than
	 * for each dropped frame.
	 * </p>
	 *
	 * @param event the event with frame specific information, e.g. synchronization source
	 *            id (SSRC) and sending participant id.
	 */
	void onFailure(CryptoEvent event);
}
