package dev.onvoid.webrtc;

/**
 * Transforms encoded frames between the encoder and the packetizer on the sending side, or
 * between the depacketizer and the decoder on the receiving side, e.g. to encrypt them.
 */
@FunctionalInterface
public interface RTCEncodedFrameTransformer {

	/**
	 * Transforms one encoded frame in place, or drops it.
	 *
	 * @param frame the encoded frame
	 */
	void transform(RTCEncodedFrame frame);

	/**
	 * Tells whether the frames may still be observed in plain form, e.g. recorded before this
	 * transform.
	 *
	 * @return {@code true} if the transform makes no confidentiality claim, {@code true} by default
	 */
	default boolean allowsPlaintextObservers() {
		// The default makes no confidentiality claim; a transform that hides frame content
		// overrides this with false.
		return true;
	}

}
