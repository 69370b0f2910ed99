// Stand-in for the native engine's screen and window capture source: it captures synthetic frames
// of the size of a screen or window of the stand-in system (DeviceRegistry).
package dev.onvoid.webrtc.media.video;

import dev.onvoid.webrtc.media.DeviceException;
import dev.onvoid.webrtc.media.DeviceRegistry;

/**
 * A video source that captures a screen or a window.
 * <p>
 * Frames have the size of the screen or window, scaled down to fit the maximum frame size with the
 * same aspect ratio, never up. The rate is at most 60 frames per second.
 */
public class VideoDesktopSource extends VideoTrackSource {

	private static final int MAX_FRAME_RATE = 60;

	private static final int SCREEN_LUMA = 200;
	private static final int WINDOW_LUMA = 160;

	private final FrameProducer producer = new FrameProducer(this);

	/** Guarded by this, like every field below. */
	private long id;
	private boolean window;
	private boolean idSet;
	private int frameRate = 30;
	private int maxWidth;
	private int maxHeight;

	public VideoDesktopSource() {
	}

	/**
	 * @param id The id of a screen or window, from a desktop capturer.
	 * @param window Whether the id is of a window.
	 */
	public synchronized void setSourceId(long id, boolean window) {
		this.id = id;
		this.window = window;
		idSet = true;
	}

	/**
	 * @throws IllegalArgumentException if not positive.
	 */
	public synchronized void setFrameRate(int frameRate) {
		if (frameRate <= 0) {
			throw new IllegalArgumentException("Invalid frame rate " + frameRate);
		}
		this.frameRate = frameRate;
	}

	/**
	 * Bounds the frame size; a side that is not positive is unbounded.
	 */
	public synchronized void setMaxFrameSize(int width, int height) {
		maxWidth = width;
		maxHeight = height;
	}

	/**
	 * Starts the capture.
	 *
	 * @throws DeviceException if no screen or window has the id.
	 * @throws IllegalStateException if the source has been disposed.
	 */
	public synchronized void start() {
		if (isDisposed()) {
			throw new IllegalStateException("The video source has been disposed");
		}

		String kind = window ? "window" : "screen";
		int[] size = idSet ? DeviceRegistry.desktopSize(id, window) : null;
		if (size == null) {
			throw new DeviceException("No " + kind + " has the id " + id);
		}

		double scale = 1;
		if (maxWidth > 0) {
			scale = Math.min(scale, (double) maxWidth / size[0]);
		}
		if (maxHeight > 0) {
			scale = Math.min(scale, (double) maxHeight / size[1]);
		}
		int width = Math.max(1, (int) (size[0] * scale));
		int height = Math.max(1, (int) (size[1] * scale));

		producer.start("webrtc-" + kind + "-capture", width, height, Math.min(frameRate, MAX_FRAME_RATE),
				window ? WINDOW_LUMA : SCREEN_LUMA);
	}

	/**
	 * Stops the capture; it may be started again.
	 */
	public void stop() {
		producer.stop();
	}

	/**
	 * Stops the capture and releases the source. Disposing again does nothing.
	 */
	@Override
	public void dispose() {
		producer.stop();
		super.dispose();
	}
}
