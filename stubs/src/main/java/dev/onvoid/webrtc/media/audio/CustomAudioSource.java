// Stand-in for the native engine's pushed audio source: the pushed PCM goes to the tracks as it is,
// on the pushing thread.
package dev.onvoid.webrtc.media.audio;

/**
 * An audio source fed with the caller's PCM, usually one chunk of 10 ms per push.
 */
public class CustomAudioSource extends AudioTrackSource {

	public CustomAudioSource() {
	}

	/**
	 * Hands a chunk of PCM to the tracks of the source, on the calling thread.
	 *
	 * @throws IllegalArgumentException if the format is invalid or the data holds fewer than
	 * {@code frameCount * channels * bitsPerSample / 8} bytes.
	 * @throws IllegalStateException if the source has been disposed.
	 */
	public void pushAudio(byte[] audioData, int bitsPerSample, int sampleRate, int channels, int frameCount) {
		push(audioData, bitsPerSample, sampleRate, channels, frameCount);
	}

	/**
	 * The same as {@link #pushAudio(byte[], int, int, int, int)}; the timestamp is not passed on to
	 * the sinks.
	 */
	public void pushAudio(byte[] audioData, int bitsPerSample, int sampleRate, int channels, int frameCount,
			long timestampUs) {
		push(audioData, bitsPerSample, sampleRate, channels, frameCount);
	}

	/**
	 * Both overloads call this, never each other, so an override of one is not run twice.
	 */
	private void push(byte[] audioData, int bitsPerSample, int sampleRate, int channels, int frameCount) {
		if (isDisposed()) {
			throw new IllegalStateException("The audio source has been disposed");
		}
		deliver(audioData, bitsPerSample, sampleRate, channels, frameCount);
	}
}
