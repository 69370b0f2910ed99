// Stand-in for the native engine's media track as the binding exposes it: a thin Java wrapper over
// the shared state of the track (TrackCore). Each wrapper is disposed on its own.
package dev.onvoid.webrtc.media;

import dev.onvoid.webrtc.internal.DisposableNativeObject;

import java.util.Objects;

/**
 * An audio or video track. Disposing a track releases this wrapper only: other wrappers of the same
 * track, such as the ones a receiver hands out, stay usable.
 */
public abstract class MediaStreamTrack extends DisposableNativeObject {

	final TrackCore core;

	/** Guarded by this. */
	private boolean disposed;

	/**
	 * @param core The shared state of the track.
	 */
	protected MediaStreamTrack(TrackCore core) {
		this.core = Objects.requireNonNull(core, "core");
		core.hold();
	}

	/** The identifier of the track. */
	public String getId() {
		return core.getId();
	}

	/** {@code "audio"} or {@code "video"}. */
	public String getKind() {
		return core.kind() == MediaType.AUDIO ? "audio" : "video";
	}

	/**
	 * Enables the track, or mutes it: a disabled video track delivers black frames, and a disabled
	 * audio track silence.
	 *
	 * @throws IllegalStateException if this wrapper has been disposed.
	 */
	public synchronized void setEnabled(boolean enabled) {
		requireLive();
		core.setEnabled(enabled);
	}

	/**
	 * @throws IllegalStateException if this wrapper has been disposed.
	 */
	public synchronized void addTrackMuteListener(MediaStreamTrackMuteListener listener) {
		Objects.requireNonNull(listener, "listener");
		requireLive();
		core.addMuteListener(this, listener);
	}

	/**
	 * Removes a listener added through this wrapper; nothing happens if there is none.
	 */
	public void removeTrackMuteListener(MediaStreamTrackMuteListener listener) {
		Objects.requireNonNull(listener, "listener");
		core.removeMuteListener(this, listener);
	}

	/**
	 * Releases this wrapper with the listeners added through it. Disposing again does nothing.
	 */
	@Override
	public void dispose() {
		synchronized (this) {
			if (disposed) {
				return;
			}
			disposed = true;
		}

		core.removeOwner(this);
		core.release();
		super.dispose();
	}

	/**
	 * @throws IllegalStateException if this wrapper has been disposed.
	 */
	protected final synchronized void requireLive() {
		if (disposed) {
			throw new IllegalStateException("The track has been disposed");
		}
	}
}
