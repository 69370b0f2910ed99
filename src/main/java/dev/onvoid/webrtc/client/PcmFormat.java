package dev.onvoid.webrtc.client;

/**
 * The signed 16-bit PCM layout of custom track frames. Read and write buffers hold the
 * samples of one 10 ms step of this format.
 */
public final class PcmFormat {

	private final int sampleRate;

	private final int channels;

	private PcmFormat(int sampleRate, int channels) {
		this.sampleRate = sampleRate;
		this.channels = channels;
	}

	/**
	 * Creates a PCM format.
	 *
	 * @param sampleRate the samples per second and channel, a multiple of 100 between 8000
	 *                   and 192000
	 * @param channels   the channel count, 1, 2, 4, 6 or 8; that many channels of one 10 ms
	 *                   slot must hold no more than 7680 samples
	 * @return the format
	 * @throws IllegalArgumentException if a value is not supported
	 */
	public static PcmFormat of(int sampleRate, int channels) {
		if (sampleRate < 8000 || sampleRate > 192000 || sampleRate % 100 != 0) {
			throw new IllegalArgumentException(
					"The sample rate must be a multiple of 100 between 8000 and 192000 Hz, got " + sampleRate);
		}

		// Accepts 1 and the even counts 2 to 8, so 3, 5 and 7 are rejected.
		if (channels != 1 && (channels < 1 || channels > 8 || channels % 2 != 0)) {
			throw new IllegalArgumentException("The channel count must be 1, 2, 4, 6 or 8, got " + channels);
		}

		// Example: 192000 Hz gives 1920 frames per 10 ms, so 4 channels make 7680 samples and
		// pass, while 6 channels make 11520 and fail.
		int samples = (sampleRate / 100) * channels;
		if (samples > 7680) {
			throw new IllegalArgumentException("10 ms of " + sampleRate + " Hz with " + channels
					+ " channels hold " + samples + " samples, more than the 7680 WebRTC takes at once."
					+ " Use fewer channels or a lower sample rate");
		}

		return new PcmFormat(sampleRate, channels);
	}

	/**
	 * @return the samples per second and channel
	 */
	public int sampleRate() {
		return sampleRate;
	}

	/**
	 * @return the channel count
	 */
	public int channels() {
		return channels;
	}

	/**
	 * @return the frames of one 10 ms step
	 */
	int framesPer10Ms() {
		return sampleRate / 100;
	}

	/**
	 * @return the bytes of one 10 ms step
	 */
	int bytesPer10Ms() {
		// Two bytes per 16-bit sample; 48000 Hz stereo gives 480 * 2 * 2 = 1920 bytes.
		return framesPer10Ms() * channels * 2;
	}

	@Override
	public boolean equals(Object obj) {
		if (!(obj instanceof PcmFormat)) {
			return false;
		}
		PcmFormat other = (PcmFormat) obj;
		return sampleRate == other.sampleRate && channels == other.channels;
	}

	@Override
	public int hashCode() {
		// Uses the same two fields as equals, so equal formats share a hash.
		return sampleRate * 31 + channels;
	}

	@Override
	public String toString() {
		return "PcmFormat[" + sampleRate + " Hz, " + channels + " channels]";
	}
}
