package dev.onvoid.webrtc.media.audio;

/**
 * Receives the PCM audio of a track, one chunk of usually 10 ms per call.
 */
@FunctionalInterface
public interface AudioTrackSink {

	/**
	 * @param audioData The samples, interleaved by channel, in the native byte order; exactly
	 * {@code frames * channels * bitsPerSample / 8} bytes.
	 * @param bitsPerSample The size of a sample, 16 for 16-bit PCM.
	 * @param sampleRate The sample rate in Hz.
	 * @param channels The number of channels.
	 * @param frames The number of samples per channel.
	 */
	void onData(byte[] audioData, int bitsPerSample, int sampleRate, int channels, int frames);
}
