package dev.onvoid.webrtc.client;

import dev.onvoid.webrtc.media.audio.AudioTrack;
import dev.onvoid.webrtc.media.audio.CustomAudioSource;

import java.time.Duration;
import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.Objects;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

/**
 * The queue behind {@link CustomAudio#push}.
 * <p>
 * One chunk per 10 ms goes to the stack; the chunks come from the caller, who may push at any
 * rate from any thread.
 */
final class CustomAudioImpl extends LocalAudioImpl implements CustomAudio {

	/** The interval of the chunks handed to the stack. */
	private static final long TICK_NANOS = java.util.concurrent.TimeUnit.MILLISECONDS.toNanos(10);

	/** Ticks later than this are skipped without sending a chunk. */
	private static final long MAX_LATE_NANOS =
			java.util.concurrent.TimeUnit.MILLISECONDS.toNanos(50);

	private static final Duration CHUNK = Duration.ofNanos(TICK_NANOS);

	/** By default the queue holds up to 10 s of audio. */
	private static final int DEFAULT_MAX_CHUNKS = 1000;

	private final CustomAudioSource source;

	/** The deadlines of the queue are measured from the moment of the first push. */
	private long start;

	private long ticks;

	private final ArrayDeque<Chunk> queue = new ArrayDeque<>();

	private PcmFormat format;

	private byte[] partial;

	private int partialLength;

	/** Defaults to {@link #DEFAULT_MAX_CHUNKS}. */
	private int maxChunks = DEFAULT_MAX_CHUNKS;

	private AudioOverflow overflow = AudioOverflow.REJECT;

	private ScheduledFuture<?> ticker;

	private boolean stopped;

	CustomAudioImpl(LocalMediaImpl media, AudioTrack track, CustomAudioSource source) {
		super(media, track, source::dispose, false);
		this.source = source;
	}

	@Override
	public void push(byte[] pcm, PcmFormat pcmFormat) {
		Objects.requireNonNull(pcm, "pcm");
		Objects.requireNonNull(pcmFormat, "format");
		// Each frame holds one 16-bit sample per channel; stereo gives 4 bytes.
		int frameSize = pcmFormat.channels() * Short.BYTES;
		if (pcm.length % frameSize != 0) {
			throw new IllegalArgumentException("The audio holds " + pcm.length
					+ " bytes, which is no whole number of " + frameSize
					+ "-byte samples of " + pcmFormat);
		}
		synchronized (queue) {
			if (stopped) {
				// Pushes after release are ignored.
				return;
			}
			// On a format change the pending partial chunk goes out as one padded chunk. The
			// chunks the push would add are counted before any is queued.
			boolean newFormat = !pcmFormat.equals(format);
			if (overflow == AudioOverflow.REJECT) {
				// Counts the whole chunks the push would complete: on a format change, one padded
				// chunk for the old remainder plus the new audio alone; otherwise the remainder
				// joins the new audio. With 960-byte chunks, a 200-byte remainder and 1800 new
				// bytes add 2.
				long added = newFormat
						? (partialLength > 0 ? 1 : 0) + pcm.length / pcmFormat.bytesPer10Ms()
						: ((long) partialLength + pcm.length) / format.bytesPer10Ms();
				// The check happens before any bytes are copied, so a rejected push leaves the
				// queue unchanged.
				if (queue.size() + added > maxChunks) {
					throw new AudioQueueFullException("The queue holds " + queue.size() * 10L
							+ " ms, and the audio would add " + added * 10L
							+ " ms, beyond the limit of " + maxChunks * 10L + " ms");
				}
			}
			if (newFormat) {
				flushPartial();
				format = pcmFormat;
				partial = new byte[pcmFormat.bytesPer10Ms()];
				partialLength = 0;
			}
			// Splits the audio into 10 ms chunks, however the caller slices it.
			int offset = 0;
			while (offset < pcm.length) {
				int count = Math.min(partial.length - partialLength, pcm.length - offset);
				System.arraycopy(pcm, offset, partial, partialLength, count);
				partialLength += count;
				offset += count;
				if (partialLength == partial.length) {
					enqueue(new Chunk(partial, format));
					partial = new byte[format.bytesPer10Ms()];
					partialLength = 0;
				}
			}
			// The first push starts the pacer; its start time anchors every later deadline.
			if (ticker == null) {
				start = rtc.clock.getAsLong();
				ticker = rtc.audioPacer.scheduleAtFixedRate(this::tick, 0,
						TICK_NANOS, java.util.concurrent.TimeUnit.NANOSECONDS);
			}
		}
	}

	@Override
	public void queueLimit(Duration max, AudioOverflow overflow) {
		Objects.requireNonNull(max, "max");
		Objects.requireNonNull(overflow, "overflow");
		// One chunk at least, or every push overflows right away.
		if (max.compareTo(CHUNK) < 0) {
			throw new IllegalArgumentException("The limit must be at least 10 ms, got " + max);
		}
		synchronized (queue) {
			// Rounds down to whole chunks; 25 ms gives 2. The cast is capped to avoid overflow on
			// huge durations.
			maxChunks = (int) Math.min(max.dividedBy(CHUNK), Integer.MAX_VALUE);
			this.overflow = overflow;
			// A lowered limit trims the queue at once under DROP_OLDEST; under REJECT the excess
			// stays until sent.
			dropOverflow();
		}
	}

	@Override
	public long queuedMillis() {
		synchronized (queue) {
			return queue.size() * 10L;
		}
	}

	@Override
	public void clear() {
		synchronized (queue) {
			// Clearing keeps the format and partial buffer, so the next push in the same format
			// reuses it.
			queue.clear();
			// Keep the format, only the samples go.
			partialLength = 0;
		}
	}

	@Override
	void beforeRelease() {
		synchronized (queue) {
			stopped = true;
			queue.clear();
			if (ticker != null) {
				// Not interrupting lets a tick in progress finish; stopped blocks later pushes.
				ticker.cancel(false);
				ticker = null;
			}
		}
		super.beforeRelease();
	}

	private void flushPartial() {
		if (partialLength > 0) {
			// The remainder goes out whole, the tail silenced.
			Arrays.fill(partial, partialLength, partial.length, (byte) 0);
			enqueue(new Chunk(partial, format));
		}
		// The buffer is dropped because the caller allocates a new one sized for the new format.
		partial = null;
		partialLength = 0;
	}

	private void enqueue(Chunk chunk) {
		queue.add(chunk);
		dropOverflow();
	}

	/** Drops the oldest chunks beyond the limit when that policy is set. */
	private void dropOverflow() {
		if (overflow == AudioOverflow.DROP_OLDEST) {
			while (queue.size() > maxChunks) {
				queue.poll();
			}
		}
	}

	/** Hands the oldest chunk to the stack, unless the tick runs too late. */
	private void tick() {
		// Deadlines are start plus ticks times 10 ms, so a late tick does not shift later ones; a
		// tick over 50 ms late is skipped and its chunk stays queued.
		long late = rtc.clock.getAsLong() - (start + (ticks++) * TICK_NANOS);
		if (late > MAX_LATE_NANOS) {
			return;
		}
		Chunk chunk;
		// Only the queue poll is under the queue lock, so pushes are not held up by the send.
		synchronized (queue) {
			chunk = queue.poll();
		}
		if (chunk == null) {
			// Nothing queued, nothing sent.
			return;
		}
		// Synchronized on this so liveness and sending do not interleave with release.
		synchronized (this) {
			if (!isLive()) {
				return;
			}
			try {
				source.pushAudio(chunk.data, 16, chunk.format.sampleRate(), chunk.format.channels(),
						chunk.format.framesPer10Ms());
			} catch (Throwable e) {
				rtc.reportError(e);
			}
		}
	}

	private static final class Chunk {

		final byte[] data;

		final PcmFormat format;

		Chunk(byte[] data, PcmFormat format) {
			this.data = data;
			this.format = format;
		}

	}

}
