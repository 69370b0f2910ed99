package dev.onvoid.webrtc;

import dev.onvoid.webrtc.media.MediaType;

/**
 * Provides notifications about changes of a RTP receiver.
 */
public interface RTCRtpReceiverObserver {

	/**
	 * Called once when the first packet has been received on this RTP receiver.
	 *
	 * @param mediaType the media type of the received packet
	 */
	void onFirstPacketReceived(MediaType mediaType);

	/**
	 * Called when the SSRC or CSRC list of the incoming RTP stream changes.
	 *
	 * @param ssrcChanged {@code true} if the synchronization source has changed, otherwise
	 * {@code false}
	 * @param csrcChanged {@code true} if the contributing source list has changed, otherwise
	 * {@code false}
	 */
	default void onSourceChanged(boolean ssrcChanged, boolean csrcChanged) {
		// do nothing
	}

}
