package dev.onvoid.webrtc.client;

import dev.onvoid.webrtc.internal.Timeouts;
import dev.onvoid.webrtc.media.audio.AudioTrackSink;

import java.time.Duration;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Consumer;

/**
 * Dispatching audio chunks to the audio listeners.
 */
final class AudioDispatcher extends Dispatcher<AudioChunk> implements AudioTrackSink {
	/**
	 * Number of WebRTC callbacks that contained frames.
	 */
	private final AtomicLong pcmCallbacks = new AtomicLong();

	/**
	 * Counts only 16-bit callbacks with at least one frame; empty and other-depth callbacks are
	 * not counted.
	 */
	long pcmCallbacks() {
		return pcmCallbacks.get();
	}

	AudioDispatcher(Consumer<AudioChunk> handler, Duration buffer, SerialExecutor executor, Workload workload,
			Consumer<Throwable> errorHandler) {
		super(handler, Timeouts.toMicros(buffer), executor, workload, errorHandler);
	}

	/*
	 * WebRTC audio callback
	 */

	@Override
	public void onData(byte[] data, int bitsPerSample, int sampleRate, int channels, int frames) {
		// Only 16-bit PCM is accepted; other depths are dropped before counting, so they never
		// reach the listeners.
		if (bitsPerSample != 16) {
			return;
		}
		if (frames > 0) {
			pcmCallbacks.incrementAndGet();
		}
		// Fresh copy per chunk, owned by the Java side from here on
		offer(new AudioChunk(data.clone(), sampleRate, channels, frames));
	}

	/**
	 * Duration of the chunk in microseconds.
	 */
	@Override
	long weight(AudioChunk chunk) {
		// Example: 480 frames at 48000 Hz gives 480 * 1_000_000 / 48000 = 10000 µs. The long
		// literal keeps the product from overflowing int, and a zero rate weighs nothing instead
		// of dividing by zero.
		return chunk.sampleRate() > 0 ? (chunk.frames() * 1_000_000L / chunk.sampleRate()) : 0;
	}
}
