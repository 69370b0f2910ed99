package dev.onvoid.webrtc.media.video;

import dev.onvoid.webrtc.internal.RefCounted;

/**
 * The pixels of a video frame, shared by reference counting.
 */
public interface VideoFrameBuffer extends RefCounted {

	/** The width in pixels. */
	int getWidth();

	/** The height in pixels. */
	int getHeight();

	/**
	 * The pixels in I420. A buffer which is already I420 returns itself without taking a
	 * reference; any other result is a new buffer which the caller releases.
	 */
	I420Buffer toI420();
}
