// Stand-in for the native engine's video frame: a buffer with its rotation and timestamp, shared by
// the reference count of the buffer.
package dev.onvoid.webrtc.media.video;

import dev.onvoid.webrtc.internal.RefCounted;

import java.util.Objects;

/**
 * A video frame. Its references are those of its buffer.
 */
public final class VideoFrame implements RefCounted {

	public final VideoFrameBuffer buffer;

	/** The clockwise rotation to apply for display, in degrees. */
	public final int rotation;

	public final long timestampNs;

	/**
	 * Makes a frame that takes over one reference to the buffer: releasing the frame once releases
	 * that reference.
	 */
	public VideoFrame(VideoFrameBuffer buffer, int rotation, long timestampNs) {
		this.buffer = Objects.requireNonNull(buffer, "buffer");
		this.rotation = rotation;
		this.timestampNs = timestampNs;
	}

	@Override
	public void retain() {
		buffer.retain();
	}

	@Override
	public void release() {
		buffer.release();
	}
}
