package dev.onvoid.webrtc.media.audio;

import dev.onvoid.webrtc.internal.DisposableNativeObject;
import dev.onvoid.webrtc.internal.NativeLoader;

import java.util.Objects;

/**
 * A WebRTC VAD for caller-owned audio buffers. It is independent of track creation and
 * {@link AudioTrackSource#setVoiceActivityConfig(VoiceActivityConfig) automatic muting}, and does not
 * process the audio sent by a track. Audio is passed to it explicitly, with no device capturing any
 * audio.
 *
 * <pre>
 * {@code
 * try (StandaloneVoiceActivityDetector vad = new StandaloneVoiceActivityDetector()) {
 *     boolean isSpeaking = vad.isSpeech(pcmFrame, 16_000);
 * }
 * }
 * </pre>
 *
 * <p>Before disposing this object, stop every caller that invokes {@link #isSpeech(short[], int)}.</p>
 */
public final class StandaloneVoiceActivityDetector extends DisposableNativeObject {

	public enum Mode {
		/** The least aggressive mode. */
		QUALITY(0),

		/** More aggressive than {@link #QUALITY}. */
		LOW_BITRATE(1),

		/** More aggressive than {@link #LOW_BITRATE}. */
		AGGRESSIVE(2),

		/** The most aggressive mode. */
		VERY_AGGRESSIVE(3);

		/**
		 * Passed to the native code. Explicit values keep the numbers stable if the constants are
		 * reordered.
		 */
		private final int value;

		Mode(int value) {
			this.value = value;
		}
	}

	/**
	 * Kept so that reset can pass the current mode to the native side.
	 */
	private Mode mode;

	static {
		// Loads the library before any native method can run. A failure here fails class
		// initialization, so the class cannot be used.
		try {
			NativeLoader.loadLibrary("webrtc-java");
		}
		catch (Exception e) {
			throw new RuntimeException("Load library 'webrtc-java' failed", e);
		}
	}

	/**
	 * Creates a detector in {@link Mode#QUALITY}.
	 */
	public StandaloneVoiceActivityDetector() {
		this(Mode.QUALITY);
	}

	/**
	 * Creates a detector in the provided {@code mode}.
	 */
	public StandaloneVoiceActivityDetector(Mode mode) {
		this.mode = Objects.requireNonNull(mode, "mode");

		initialize(mode.value);
	}

	/**
	 * Analyzes one complete mono PCM16 frame. The buffer and its channel layout are owned by the caller.
	 *
	 * @param samples one frame of exactly 10, 20, or 30 ms of mono PCM16. For example, a 16 kHz mono
	 * 16-bit frame of 20 ms is 320 samples, or 640 bytes.
	 * @param sampleRate the frame sample rate in Hz: 8 kHz, 16 kHz, 32 kHz, or 48 kHz.
	 *
	 * @return true if the frame contains speech, false otherwise
	 *
	 * @throws IllegalArgumentException if the sample rate is unsupported or the frame has a duration
	 * different from 10, 20, and 30 ms.
	 */
	public synchronized boolean isSpeech(short[] samples, int sampleRate) {
		Objects.requireNonNull(samples, "samples");

		switch (sampleRate) {
			case 8_000, 16_000, 32_000, 48_000:
				break;
			default:
				throw new IllegalArgumentException("Unsupported sample rate: " + sampleRate);
		}

		// Example: 16 kHz gives 160 samples per 10 ms, so 160, 320 or 480 samples are accepted. 8
		// kHz accepts 80, 160 or 240.
		int frameSamples10ms = sampleRate / 100;
		if (samples.length != frameSamples10ms && samples.length != frameSamples10ms * 2
				&& samples.length != frameSamples10ms * 3) {
			throw new IllegalArgumentException("Expected a mono frame of 10, 20 or 30 ms");
		}

		return processInternal(samples, sampleRate);
	}

	/**
	 * Changes the mode without recreating the detector.
	 */
	public synchronized void setMode(Mode mode) {
		Objects.requireNonNull(mode, "mode");

		// Native call first, so a failure leaves the stored mode unchanged.
		setModeInternal(mode.value);
		this.mode = mode;
	}

	/**
	 * Clears internal detection state. It does not change the current mode.
	 */
	public synchronized void reset() {
		resetInternal(mode.value);
	}

	/**
	 * Synchronized with isSpeech, setMode and reset, so disposal never overlaps them on this
	 * instance.
	 */
	@Override
	public synchronized native void dispose();

	/*
	 * Native methods.
	 */

	private native void initialize(int mode);

	private native boolean processInternal(short[] samples, int sampleRate);

	private native void setModeInternal(int mode);

	private native void resetInternal(int mode);
}
