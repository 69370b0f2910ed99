package dev.onvoid.webrtc.media;

/**
 * Receives the changes of the mute state of a track: a remote track is muted while no media
 * arrives for it.
 */
@FunctionalInterface
public interface MediaStreamTrackMuteListener {

	/**
	 * @param track The track whose state changed.
	 * @param muted Whether the track is now muted.
	 */
	void onTrackMute(MediaStreamTrack track, boolean muted);
}
