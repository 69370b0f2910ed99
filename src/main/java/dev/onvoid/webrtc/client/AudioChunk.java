package dev.onvoid.webrtc.client;

/**
 * One chunk of received audio.
 *
 * <p>
 * Carries one WebRTC audio frame as delivered. The {@link #samples()} buffer is fresh per chunk; the frame geometry is
 * carried with it, so one chunk may differ from another.
 */
public final class AudioChunk {
	/**
	 * PCM samples, fresh per chunk.
	 */
	private final byte[] samples;

	/**
	 * Sample rate in Hz.
	 */
	private final int sampleRate;

	/**
	 * Number of channels.
	 */
	private final int channels;

	/**
	 * Number of frames per channel.
	 */
	private final int frames;

	/**
	 * The array is kept as given, not copied; AudioDispatcher passes its own clone, so the chunk
	 * owns it and no other chunk shares it.
	 */
	AudioChunk(byte[] samples, int sampleRate, int channels, int frames) {
		this.samples = samples;
		this.sampleRate = sampleRate;
		this.channels = channels;
		this.frames = frames;
	}

	/**
	 * @return PCM samples, 16 bit
	 */
	public byte[] samples() {
		// Returns the internal array itself, so changes made by one listener are seen by any later
		// reader of this chunk.
		return samples;
	}

	/**
	 * @return sample rate in Hz
	 */
	public int sampleRate() {
		return sampleRate;
	}

	/**
	 * @return number of channels
	 */
	public int channels() {
		return channels;
	}

	/**
	 * @return number of frames per channel
	 */
	public int frames() {
		return frames;
	}

	@Override
	public String toString() {
		return "AudioChunk[" + frames + " frames, " + channels + " channels, " + sampleRate + " Hz]";
	}
}
