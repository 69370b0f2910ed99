// Stand-in for the native engine's audio source: it hands its PCM to the tracks made of it.
package dev.onvoid.webrtc.media.audio;

import dev.onvoid.webrtc.internal.DisposableNativeObject;
import dev.onvoid.webrtc.media.TrackCore;

import java.util.List;
import java.util.Objects;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * A source of audio for tracks.
 */
public class AudioTrackSource extends DisposableNativeObject {

	/** The tracks of this source that have not ended. */
	private final List<TrackCore> tracks = new CopyOnWriteArrayList<>();

	/** Guards the list against a track attached while the source is disposed. */
	private final Object lock = new Object();

	private volatile boolean disposed;

	protected AudioTrackSource() {
	}

	/**
	 * Stand-in: called by the engine when it makes a track of this source.
	 *
	 * @throws IllegalStateException if the source has been disposed.
	 */
	public void attach(TrackCore track) {
		Objects.requireNonNull(track, "track");
		synchronized (lock) {
			if (disposed) {
				throw new IllegalStateException("The audio source has been disposed");
			}
			tracks.add(track);
		}
		track.onEnd(() -> tracks.remove(track));
	}

	/**
	 * Releases the source: its tracks get no more audio. Disposing again does nothing.
	 */
	@Override
	public void dispose() {
		// Not on the monitor of this object: a subclass may dispose while holding it and waiting
		// for a thread that disposes too.
		synchronized (lock) {
			if (disposed) {
				return;
			}
			disposed = true;
			tracks.clear();
		}
		super.dispose();
	}

	/**
	 * Hands a chunk of PCM to the tracks, on the calling thread.
	 *
	 * @throws IllegalArgumentException if the format is invalid or the data is too short.
	 */
	protected void deliver(byte[] data, int bitsPerSample, int sampleRate, int channels, int frames) {
		TrackCore.pcmBytes(data, bitsPerSample, sampleRate, channels, frames);

		for (TrackCore track : tracks) {
			track.deliverAudio(data, bitsPerSample, sampleRate, channels, frames);
		}
	}

	boolean isDisposed() {
		return disposed;
	}
}
