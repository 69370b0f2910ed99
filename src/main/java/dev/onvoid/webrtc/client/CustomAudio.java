package dev.onvoid.webrtc.client;

import java.time.Duration;

/**
 * An audio source fed by PCM the caller has.
 */
public interface CustomAudio extends LocalAudio {

	/**
	 * Appends 16-bit interleaved PCM of its format to the queue, which is sent in 10 ms chunks.
	 * <p>
	 * A format change sends the pending partial chunk first, padded with silence.
	 *
	 * @throws AudioQueueFullException if {@link AudioOverflow#REJECT} is set and the samples would
	 * exceed the limit
	 */
	void push(byte[] pcm, PcmFormat format);

	/**
	 * Sets the maximum length of the queue, at least 10 ms. When it is exceeded, the set policy
	 * applies, at 10 ms granularity.
	 */
	void queueLimit(Duration max, AudioOverflow overflow);

	/**
	 * The length in milliseconds of the whole chunks waiting to be sent.
	 */
	long queuedMillis();

	/** Empties all the pending audio. */
	void clear();

}
