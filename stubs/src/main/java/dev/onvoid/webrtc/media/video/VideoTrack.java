// Stand-in for the native engine's video track as the binding exposes it: a wrapper over the shared
// track state (TrackCore) with the sinks added through it.
package dev.onvoid.webrtc.media.video;

import dev.onvoid.webrtc.internal.SinkRegistry;
import dev.onvoid.webrtc.media.MediaStreamTrack;
import dev.onvoid.webrtc.media.TrackCore;

import java.util.Objects;

/**
 * A video track.
 */
public class VideoTrack extends MediaStreamTrack {

	private final TrackCore core;

	private final SinkRegistry<VideoTrackSink> sinks;

	/**
	 * Stand-in: made by the engine, over the shared state of the track.
	 */
	public VideoTrack(TrackCore core) {
		super(core);

		this.core = core;
		sinks = new SinkRegistry<>(core::removeSink);
	}

	/**
	 * Adds a sink of the frames of the track. Each call hands the sink one reference to the frame.
	 *
	 * @throws IllegalStateException if the track has been disposed.
	 */
	public void addSink(VideoTrackSink sink) {
		sinks.add(sink, core::addSink);
	}

	/**
	 * Removes a sink; nothing happens if there is none.
	 */
	public void removeSink(VideoTrackSink sink) {
		sinks.remove(sink);
	}

	/**
	 * @throws IllegalStateException if the track has been disposed.
	 */
	public void setContentHint(VideoContentHint hint) {
		Objects.requireNonNull(hint, "hint");
		requireLive();
		core.setContentHint(hint);
	}

	/**
	 * Removes the sinks, then releases this wrapper.
	 *
	 * @throws IllegalStateException on a thread that is handing a frame to a sink.
	 */
	@Override
	public void dispose() {
		sinks.close();
		super.dispose();
	}
}
