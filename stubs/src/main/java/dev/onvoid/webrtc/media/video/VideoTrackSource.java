// Stand-in for the native engine's video source: it hands its frames to the tracks made of it.
package dev.onvoid.webrtc.media.video;

import dev.onvoid.webrtc.internal.DisposableNativeObject;
import dev.onvoid.webrtc.media.TrackCore;

import java.util.List;
import java.util.Objects;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * A source of video for tracks. One source may feed several tracks.
 */
public abstract class VideoTrackSource extends DisposableNativeObject {

	/** The tracks of this source that have not ended. */
	private final List<TrackCore> tracks = new CopyOnWriteArrayList<>();

	/** Guards the list against a track attached while the source is disposed. */
	private final Object lock = new Object();

	private volatile boolean disposed;

	protected VideoTrackSource() {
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
				throw new IllegalStateException("The video source has been disposed");
			}
			tracks.add(track);
		}
		track.onEnd(() -> tracks.remove(track));
	}

	/**
	 * Releases the source: its tracks get no more frames. Disposing again does nothing.
	 */
	@Override
	public void dispose() {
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
	 * Hands a frame to every track, on the calling thread. The caller keeps its reference.
	 */
	protected void deliver(VideoFrame frame) {
		for (TrackCore track : tracks) {
			track.deliverVideo(frame);
		}
	}

	boolean hasTracks() {
		return !tracks.isEmpty();
	}

	boolean isDisposed() {
		return disposed;
	}
}
