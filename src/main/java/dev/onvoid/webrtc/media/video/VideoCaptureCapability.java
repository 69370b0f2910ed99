package dev.onvoid.webrtc.media.video;

/**
 * A frame size and rate a camera can capture.
 */
public class VideoCaptureCapability {

	public final int width;

	public final int height;

	public final int frameRate;

	/**
	 * @param width The frame width in pixels.
	 * @param height The frame height in pixels.
	 * @param frameRate The frames per second.
	 */
	public VideoCaptureCapability(int width, int height, int frameRate) {
		// Stored as given; zero or negative values are not refused here.
		this.width = width;
		this.height = height;
		this.frameRate = frameRate;
	}
}
