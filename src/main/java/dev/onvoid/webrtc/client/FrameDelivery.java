package dev.onvoid.webrtc.client;

/**
 * Determines the capacity of the queue that transfers received video frames to a frame handler.
 */
public final class FrameDelivery {

	/**
	 * A queue of the size of a single frame.
	 */
	public static final FrameDelivery LATEST = new FrameDelivery(1);

	/**
	 * The capacity of the queue.
	 */
	final int capacity;

	/**
	 * Creates a new delivery mode for the given queue capacity.
	 */
	private FrameDelivery(int capacity) {
		this.capacity = capacity;
	}

	/**
	 * Creates a delivery mode for a queue with the given capacity.
	 *
	 * @param capacity        The capacity of the queue.
	 * @return The delivery mode, never {@code null}. {@link #LATEST} for a capacity of 1.
	 * @throws IllegalArgumentException if the capacity is less than 1.
	 */
	public static FrameDelivery queue(int capacity) {
		if (capacity < 1) {
			throw new IllegalArgumentException("The capacity must be 1 or more, got " + capacity);
		}
		// A capacity of 1 always returns the shared LATEST instance, so toString prints the same
		// text for both ways of getting it.
		return (capacity == 1) ? LATEST : new FrameDelivery(capacity);
	}

	@Override
	public String toString() {
		// This text mirrors the factory call that produces an equal mode, for example
		// "FrameDelivery.queue(4)".
		return (capacity == 1) ? "FrameDelivery.LATEST" : ("FrameDelivery.queue(" + capacity + ')');
	}
}
