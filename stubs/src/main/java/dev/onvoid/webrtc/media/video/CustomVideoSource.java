// Stand-in for the native engine's pushed video source: the pushed frames go to the tracks on the
// pushing thread.
package dev.onvoid.webrtc.media.video;

import java.util.Objects;

/**
 * A video source fed with the caller's frames.
 */
public class CustomVideoSource extends VideoTrackSource {

	public CustomVideoSource() {
	}

	/**
	 * Hands a frame to the tracks of the source, on the calling thread. The caller keeps its
	 * reference and releases it.
	 *
	 * @throws IllegalStateException if the source has been disposed.
	 */
	public void pushFrame(VideoFrame frame) {
		Objects.requireNonNull(frame, "frame");
		requireOpen();
		deliver(frame);
	}

	/**
	 * Hands the buffer of a frame to the tracks with the given timestamp. The caller keeps its
	 * reference and releases it.
	 *
	 * @throws IllegalStateException if the source has been disposed.
	 */
	public void pushFrame(VideoFrame frame, long timestampMicros) {
		Objects.requireNonNull(frame, "frame");
		requireOpen();

		frame.buffer.retain();
		VideoFrame stamped = new VideoFrame(frame.buffer, frame.rotation, timestampMicros * 1000);
		try {
			deliver(stamped);
		}
		finally {
			stamped.release();
		}
	}

	private void requireOpen() {
		if (isDisposed()) {
			throw new IllegalStateException("The video source has been disposed");
		}
	}
}
