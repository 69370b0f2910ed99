// Stand-in for the native engine's voice activity detection: a level threshold with a hangover,
// as the javadoc of VoiceActivityConfig describes it.
package dev.onvoid.webrtc.media;

import dev.onvoid.webrtc.media.audio.VoiceActivityConfig;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.ShortBuffer;

/**
 * Detects speech in 16-bit PCM, one state per listener. A chunk is speech when its peak level over
 * all channels is above the threshold; the state turns inactive once no speech came for the
 * hangover, measured in audio time.
 */
final class SpeechDetector {

	private final double threshold;
	private final long hangoverNanos;

	/** Guarded by this, like the quiet time. */
	private boolean active;
	private long quietNanos;

	SpeechDetector(VoiceActivityConfig config) {
		threshold = config.getThreshold();
		hangoverNanos = config.getHangover().toNanos();
	}

	/**
	 * Processes a chunk.
	 *
	 * @return the new state when it changed, otherwise {@code null}.
	 */
	synchronized Boolean process(byte[] pcm, int bitsPerSample, int sampleRate, int channels, int frames) {
		if (bitsPerSample != 16 || frames == 0) {
			return null;
		}

		ShortBuffer samples = ByteBuffer.wrap(pcm).order(ByteOrder.nativeOrder()).asShortBuffer();
		int count = Math.min(frames * channels, samples.limit());
		int peak = 0;
		for (int i = 0; i < count; i++) {
			peak = Math.max(peak, Math.abs(samples.get(i)));
		}

		if (peak / 32768.0 > threshold) {
			quietNanos = 0;
			if (!active) {
				active = true;
				return Boolean.TRUE;
			}
			return null;
		}

		quietNanos += frames * 1_000_000_000L / sampleRate;
		if (active && quietNanos >= hangoverNanos) {
			active = false;
			return Boolean.FALSE;
		}
		return null;
	}
}
