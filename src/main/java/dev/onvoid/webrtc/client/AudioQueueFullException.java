package dev.onvoid.webrtc.client;

/**
 * The audio queue is full and rejected more audio.
 */
public class AudioQueueFullException extends WebRtcException {
	private static final long serialVersionUID = 1L;

	/**
	 * Thrown when the queue has no room for more audio.
	 */
	public AudioQueueFullException(String message) {
		super(message);
	}
}
