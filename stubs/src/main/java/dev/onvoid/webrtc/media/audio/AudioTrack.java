// Stand-in for the native engine's audio track as the binding exposes it: a wrapper over the shared
// track state (TrackCore) with the sinks and voice activity listeners added through it.
package dev.onvoid.webrtc.media.audio;

import dev.onvoid.webrtc.internal.SinkRegistry;
import dev.onvoid.webrtc.media.MediaStreamTrack;
import dev.onvoid.webrtc.media.TrackCore;

import java.util.Objects;

/**
 * An audio track.
 */
public class AudioTrack extends MediaStreamTrack {

	private final TrackCore core;

	private final SinkRegistry<AudioTrackSink> sinks;

	/**
	 * Stand-in: made by the engine, over the shared state of the track.
	 */
	public AudioTrack(TrackCore core) {
		super(core);

		this.core = core;
		sinks = new SinkRegistry<>(core::removeSink);
	}

	/**
	 * Adds a sink of the PCM of the track. Each call gets an array of its own, so both kinds of
	 * access are served.
	 *
	 * @throws IllegalStateException if the track has been disposed.
	 */
	public void addSink(AudioTrackSink sink, AudioDataAccess access) {
		Objects.requireNonNull(access, "access");
		sinks.add(sink, core::addSink);
	}

	/**
	 * Removes a sink; nothing happens if there is none.
	 */
	public void removeSink(AudioTrackSink sink) {
		sinks.remove(sink);
	}

	/**
	 * Sets the playout volume, a gain applied when the audio is played. The PCM given to sinks is
	 * left as it is.
	 *
	 * @throws IllegalArgumentException if negative, infinite or NaN.
	 */
	public void setVolume(double volume) {
		requireLive();
		core.setVolume(volume);
	}

	/**
	 * Adds a listener of the voice activity of the track's audio, with a detector of its own. It is
	 * called on the audio thread, on changes only.
	 */
	public synchronized void addVoiceActivityListener(VoiceActivityConfig config, VoiceActivityListener listener) {
		requireLive();
		core.addVoiceActivityListener(this, config, listener);
	}

	/**
	 * Removes a listener added through this track; nothing happens if there is none.
	 */
	public void removeVoiceActivityListener(VoiceActivityListener listener) {
		core.removeVoiceActivityListener(this, listener);
	}

	/**
	 * Removes the sinks, then releases this wrapper.
	 *
	 * @throws IllegalStateException on a thread that is handing audio to a sink.
	 */
	@Override
	public void dispose() {
		sinks.close();
		super.dispose();
	}
}
