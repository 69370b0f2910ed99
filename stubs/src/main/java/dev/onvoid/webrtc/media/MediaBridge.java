// Stand-in for the native engine's link between tracks and the RTP machinery: the peer-connection
// stand-in uses it to take media from local tracks and to feed remote tracks.
package dev.onvoid.webrtc.media;

import dev.onvoid.webrtc.media.audio.AudioTrack;
import dev.onvoid.webrtc.media.audio.AudioTrackSink;
import dev.onvoid.webrtc.media.video.VideoFrame;
import dev.onvoid.webrtc.media.video.VideoTrack;

import java.util.Locale;
import java.util.Objects;
import java.util.function.Consumer;

/**
 * The bridge the peer-connection stand-in uses to carry media between tracks.
 */
public final class MediaBridge {

	private MediaBridge() {
	}

	/**
	 * Taps the frames of a video track: the tap gets every frame the track delivers, black ones of a
	 * disabled track included, on the producing thread. A frame is valid during the call only;
	 * retain it to keep it. The tap holds the track until it is closed.
	 *
	 * @return the handle that removes the tap.
	 */
	public static AutoCloseable tapVideo(MediaStreamTrack videoTrack, Consumer<VideoFrame> tap) {
		return requireKind(videoTrack, MediaType.VIDEO).tapVideo(tap);
	}

	/**
	 * Taps the PCM of an audio track, like {@link #tapVideo}. The array is valid during the call only.
	 *
	 * @return the handle that removes the tap.
	 */
	public static AutoCloseable tapAudio(MediaStreamTrack audioTrack, AudioTrackSink tap) {
		return requireKind(audioTrack, MediaType.AUDIO).tapAudio(tap);
	}

	/**
	 * A new remote video track, fed only through {@link #deliverVideo}.
	 */
	public static VideoTrack newRemoteVideo(String id) {
		return new VideoTrack(new TrackCore(id, MediaType.VIDEO));
	}

	/**
	 * A new remote audio track, fed only through {@link #deliverAudio}.
	 */
	public static AudioTrack newRemoteAudio(String id) {
		return new AudioTrack(new TrackCore(id, MediaType.AUDIO));
	}

	/**
	 * Hands a frame to the sinks of a track, with one reference per sink; the caller keeps its own.
	 */
	public static void deliverVideo(MediaStreamTrack remote, VideoFrame frame) {
		requireKind(remote, MediaType.VIDEO).deliverVideo(frame);
	}

	/**
	 * Hands a chunk of PCM to the sinks of a track.
	 */
	public static void deliverAudio(MediaStreamTrack remote, byte[] data, int bitsPerSample, int sampleRate,
			int channels, int frames) {
		requireKind(remote, MediaType.AUDIO).deliverAudio(data, bitsPerSample, sampleRate, channels, frames);
	}

	/**
	 * Sets the mute state of a track; its mute listeners are called only on a change.
	 */
	public static void setMuted(MediaStreamTrack remote, boolean muted) {
		remote.core.setMuted(muted);
	}

	/**
	 * A new wrapper over the same track, of the same class, disposed independently.
	 */
	public static MediaStreamTrack wrap(MediaStreamTrack track) {
		TrackCore core = track.core;
		return core.kind() == MediaType.VIDEO ? new VideoTrack(core) : new AudioTrack(core);
	}

	/**
	 * Whether both wrappers are of the same track.
	 */
	public static boolean sameCore(MediaStreamTrack a, MediaStreamTrack b) {
		return a.core == b.core;
	}

	/**
	 * A new stream wrapper.
	 */
	public static MediaStream newStream(String id) {
		return new MediaStream(id);
	}

	/**
	 * The volume last set on an audio track, 1.0 by default.
	 */
	public static double volume(MediaStreamTrack audioTrack) {
		return requireKind(audioTrack, MediaType.AUDIO).volume();
	}

	private static TrackCore requireKind(MediaStreamTrack track, MediaType kind) {
		Objects.requireNonNull(track, "track");
		if (track.core.kind() != kind) {
			throw new IllegalArgumentException("The track " + track.getId() + " is not a "
					+ kind.name().toLowerCase(Locale.ROOT) + " track");
		}
		return track.core;
	}
}
