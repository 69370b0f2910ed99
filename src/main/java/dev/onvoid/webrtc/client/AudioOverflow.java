package dev.onvoid.webrtc.client;

/**
 * Reaction to an audio consumer that does not keep up with its queue.
 */
public enum AudioOverflow {
	/**
	 * What does not fit in the queue is rejected.
	 */
	REJECT,
	/**
	 * The oldest in the queue is dropped to make room for the newest.
	 */
	DROP_OLDEST
}
