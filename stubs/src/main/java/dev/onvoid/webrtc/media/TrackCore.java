// Stand-in for the native engine's media track (the native track with its sink broadcaster): the
// state that every Java wrapper of one track shares, and the delivery of its frames and PCM.
package dev.onvoid.webrtc.media;

import dev.onvoid.webrtc.internal.SinkRegistry;
import dev.onvoid.webrtc.logging.Logging;
import dev.onvoid.webrtc.media.audio.AudioTrackSink;
import dev.onvoid.webrtc.media.audio.VoiceActivityConfig;
import dev.onvoid.webrtc.media.audio.VoiceActivityListener;
import dev.onvoid.webrtc.media.video.I420Buffer;
import dev.onvoid.webrtc.media.video.VideoContentHint;
import dev.onvoid.webrtc.media.video.VideoFrame;
import dev.onvoid.webrtc.media.video.VideoTrackSink;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Consumer;

/**
 * The shared state of one track. Each {@link MediaStreamTrack} is a thin wrapper over a core, and
 * disposing a wrapper leaves the core to the other wrappers. The core ends once no wrapper and no
 * tap holds it any more, and then leaves its source.
 * <p>
 * Stand-in internals: cores are made by {@link MediaEngine} and {@link MediaBridge}. The lists are
 * copy-on-write, so nothing is called while a lock is held.
 */
public final class TrackCore {

	/** Handle 0 means "not yet added" to a sink registry, so handles start at 1. */
	private static final AtomicLong HANDLES = new AtomicLong();

	private final String id;
	private final MediaType kind;

	private final List<Sink> sinks = new CopyOnWriteArrayList<>();
	private final List<Consumer<VideoFrame>> videoTaps = new CopyOnWriteArrayList<>();
	private final List<AudioTrackSink> audioTaps = new CopyOnWriteArrayList<>();
	private final List<MuteEntry> muteListeners = new CopyOnWriteArrayList<>();
	private final List<Detection> detections = new CopyOnWriteArrayList<>();

	private volatile boolean enabled = true;
	/** A playout gain only: the PCM given to sinks is left unscaled. */
	private volatile double volume = 1;
	private volatile VideoContentHint contentHint = VideoContentHint.DEFAULT;

	/** Guarded by this, like the fields below. */
	private boolean muted;
	private int holders;
	private boolean ended;
	private final List<Runnable> endActions = new ArrayList<>();

	TrackCore(String id, MediaType kind) {
		this.id = Objects.requireNonNull(id, "id");
		this.kind = Objects.requireNonNull(kind, "kind");
	}

	/**
	 * Checks a chunk of PCM.
	 *
	 * @return the number of bytes the chunk holds.
	 * @throws IllegalArgumentException if the format is invalid or the data is too short.
	 */
	public static int pcmBytes(byte[] data, int bitsPerSample, int sampleRate, int channels, int frames) {
		Objects.requireNonNull(data, "data");

		if (bitsPerSample <= 0 || bitsPerSample % 8 != 0 || sampleRate <= 0 || channels <= 0 || frames < 0) {
			throw new IllegalArgumentException("Invalid audio: " + bitsPerSample + " bits, " + sampleRate + " Hz, "
					+ channels + " channels, " + frames + " frames");
		}

		long bytes = (long) frames * channels * (bitsPerSample / 8);
		if (bytes > data.length) {
			throw new IllegalArgumentException("The audio holds " + data.length + " bytes, fewer than the "
					+ bytes + " of " + frames + " frames");
		}

		return (int) bytes;
	}

	/**
	 * Adds a sink of a wrapper; the {@code NativeAdd} of the wrapper's {@link SinkRegistry}.
	 *
	 * @return the handle to remove it with.
	 */
	public long addSink(Object sink, SinkRegistry.Registration registration) {
		long handle = HANDLES.incrementAndGet();
		sinks.add(new Sink(handle, Objects.requireNonNull(sink), registration));
		return handle;
	}

	/**
	 * Removes a sink added with {@link #addSink}.
	 */
	public void removeSink(long handle) {
		sinks.removeIf(sink -> sink.handle == handle);
	}

	/**
	 * Stores the content hint; the stand-in encoder does not use it.
	 */
	public void setContentHint(VideoContentHint hint) {
		contentHint = Objects.requireNonNull(hint, "hint");
	}

	/**
	 * Sets the playout volume.
	 *
	 * @throws IllegalArgumentException if negative, infinite or NaN.
	 */
	public void setVolume(double volume) {
		if (!(volume >= 0 && volume < Double.POSITIVE_INFINITY)) {
			throw new IllegalArgumentException("Invalid volume: " + volume);
		}
		this.volume = volume;
	}

	/**
	 * Adds a listener of the voice activity of the delivered audio, with a detector of its own.
	 */
	public synchronized void addVoiceActivityListener(MediaStreamTrack owner, VoiceActivityConfig config,
			VoiceActivityListener listener) {
		Objects.requireNonNull(config, "config");
		Objects.requireNonNull(listener, "listener");

		for (Detection detection : detections) {
			if (detection.owner == owner && detection.listener == listener) {
				return;
			}
		}
		detections.add(new Detection(owner, listener, new SpeechDetector(config)));
	}

	/**
	 * Removes a listener added through the same wrapper; nothing happens if there is none.
	 */
	public void removeVoiceActivityListener(MediaStreamTrack owner, VoiceActivityListener listener) {
		detections.removeIf(detection -> detection.owner == owner && detection.listener == listener);
	}

	/**
	 * Runs the action once the core has ended, at once if it has already ended.
	 */
	public void onEnd(Runnable action) {
		synchronized (this) {
			if (!ended) {
				endActions.add(action);
				return;
			}
		}
		action.run();
	}

	/**
	 * Hands a frame to every sink, taking one reference per sink, and then to the taps. A disabled
	 * track delivers a black frame of the same size instead. The caller keeps its own reference.
	 */
	public void deliverVideo(VideoFrame frame) {
		Objects.requireNonNull(frame, "frame");

		VideoFrame delivered = frame;
		if (!enabled) {
			// A new buffer is black: luma 0 and neutral chroma.
			delivered = new VideoFrame(I420Buffer.allocate(frame.buffer.getWidth(), frame.buffer.getHeight()),
					frame.rotation, frame.timestampNs);
		}

		try {
			for (Sink sink : sinks) {
				// The reference is the sink's: it releases it, also for frames it drops.
				delivered.retain();

				if (!sink.registration.enter()) {
					delivered.release();
					continue;
				}
				try {
					((VideoTrackSink) sink.sink).onVideoFrame(delivered);
				}
				catch (RuntimeException e) {
					Logging.error("A video sink of the track " + id + " failed", e);
				}
				finally {
					sink.registration.exit();
				}
			}

			for (Consumer<VideoFrame> tap : videoTaps) {
				try {
					tap.accept(delivered);
				}
				catch (RuntimeException e) {
					Logging.error("A video tap of the track " + id + " failed", e);
				}
			}
		}
		finally {
			if (delivered != frame) {
				delivered.release();
			}
		}
	}

	/**
	 * Hands a chunk of PCM to every sink, each in an array of its own of exactly the size of the
	 * chunk, then to the voice-activity detectors and the taps. A disabled track delivers silence.
	 *
	 * @throws IllegalArgumentException if the format is invalid or the data is too short.
	 */
	public void deliverAudio(byte[] data, int bitsPerSample, int sampleRate, int channels, int frames) {
		int length = pcmBytes(data, bitsPerSample, sampleRate, channels, frames);
		byte[] pcm = enabled ? Arrays.copyOf(data, length) : new byte[length];

		for (Sink sink : sinks) {
			if (!sink.registration.enter()) {
				continue;
			}
			try {
				// A copy per sink serves both COPY, which may keep it, and REUSED.
				((AudioTrackSink) sink.sink).onData(pcm.clone(), bitsPerSample, sampleRate, channels, frames);
			}
			catch (RuntimeException e) {
				Logging.error("An audio sink of the track " + id + " failed", e);
			}
			finally {
				sink.registration.exit();
			}
		}

		for (Detection detection : detections) {
			Boolean active = detection.detector.process(pcm, bitsPerSample, sampleRate, channels, frames);
			if (active != null) {
				try {
					detection.listener.onVoiceActivity(active);
				}
				catch (RuntimeException e) {
					Logging.error("A voice activity listener of the track " + id + " failed", e);
				}
			}
		}

		for (AudioTrackSink tap : audioTaps) {
			try {
				tap.onData(pcm, bitsPerSample, sampleRate, channels, frames);
			}
			catch (RuntimeException e) {
				Logging.error("An audio tap of the track " + id + " failed", e);
			}
		}
	}

	String getId() {
		return id;
	}

	MediaType kind() {
		return kind;
	}

	double volume() {
		return volume;
	}

	void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}

	synchronized void addMuteListener(MediaStreamTrack owner, MediaStreamTrackMuteListener listener) {
		for (MuteEntry entry : muteListeners) {
			if (entry.owner == owner && entry.listener == listener) {
				return;
			}
		}
		muteListeners.add(new MuteEntry(owner, listener));
	}

	void removeMuteListener(MediaStreamTrack owner, MediaStreamTrackMuteListener listener) {
		muteListeners.removeIf(entry -> entry.owner == owner && entry.listener == listener);
	}

	/**
	 * Removes what the wrapper registered, when it is disposed.
	 */
	void removeOwner(MediaStreamTrack owner) {
		muteListeners.removeIf(entry -> entry.owner == owner);
		detections.removeIf(detection -> detection.owner == owner);
	}

	/**
	 * Fires the mute listeners, only on a change.
	 */
	void setMuted(boolean muted) {
		synchronized (this) {
			if (this.muted == muted) {
				return;
			}
			this.muted = muted;
		}

		for (MuteEntry entry : muteListeners) {
			try {
				entry.listener.onTrackMute(entry.owner, muted);
			}
			catch (RuntimeException e) {
				Logging.error("A mute listener of the track " + id + " failed", e);
			}
		}
	}

	AutoCloseable tapVideo(Consumer<VideoFrame> tap) {
		Objects.requireNonNull(tap, "tap");
		hold();
		videoTaps.add(tap);
		return untap(() -> videoTaps.remove(tap));
	}

	AutoCloseable tapAudio(AudioTrackSink tap) {
		Objects.requireNonNull(tap, "tap");
		hold();
		audioTaps.add(tap);
		return untap(() -> audioTaps.remove(tap));
	}

	/**
	 * Counts a wrapper or a tap.
	 */
	synchronized void hold() {
		holders++;
	}

	/**
	 * Gives back a wrapper or a tap; the last one ends the core.
	 */
	void release() {
		List<Runnable> actions;
		synchronized (this) {
			if (--holders > 0 || ended) {
				return;
			}
			ended = true;
			actions = new ArrayList<>(endActions);
			endActions.clear();
		}

		for (Runnable action : actions) {
			action.run();
		}
	}

	private AutoCloseable untap(Runnable remove) {
		AtomicBoolean closed = new AtomicBoolean();
		return () -> {
			if (closed.compareAndSet(false, true)) {
				remove.run();
				release();
			}
		};
	}

	private record Sink(long handle, Object sink, SinkRegistry.Registration registration) {
	}

	private record MuteEntry(MediaStreamTrack owner, MediaStreamTrackMuteListener listener) {
	}

	private record Detection(MediaStreamTrack owner, VoiceActivityListener listener, SpeechDetector detector) {
	}
}
