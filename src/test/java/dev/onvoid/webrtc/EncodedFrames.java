package dev.onvoid.webrtc;

/**
 * Makes encoded frames of the stand-in for tests that run transforms without a connection.
 */
public final class EncodedFrames {

	private EncodedFrames() {
	}

	public static RTCEncodedVideoFrame video(String mimeType, byte[] data, boolean keyFrame) {
		// The data is copied, so later changes to the caller's array leave the frame unchanged.
		return new RTCEncodedVideoFrame(1234, mimeType, data.clone(), keyFrame);
	}

	public static byte[] data(RTCEncodedFrame frame) {
		return frame.data();
	}

	public static boolean dropped(RTCEncodedFrame frame) {
		return frame.dropped();
	}
}
