// Stand-in for the native engine's encoded video frame.
package dev.onvoid.webrtc;

/**
 * An encoded video frame.
 */
public class RTCEncodedVideoFrame extends RTCEncodedFrame {

	private final boolean keyFrame;

	RTCEncodedVideoFrame(long ssrc, String mimeType, byte[] data, boolean keyFrame) {
		super(ssrc, mimeType, data);
		this.keyFrame = keyFrame;
	}

	public boolean isKeyFrame() {
		return keyFrame;
	}
}
