package dev.onvoid.webrtc.internal;

/**
 * An object whose native memory is shared by reference counting: each holder takes a reference
 * with {@link #retain()} and gives it back with {@link #release()}. The memory is freed when the
 * last reference is released.
 */
public interface RefCounted {

	/**
	 * Takes one more reference.
	 */
	void retain();

	/**
	 * Gives back one reference.
	 */
	void release();
}
