package dev.onvoid.webrtc.media;

/**
 * The kind of media a track or a transceiver carries.
 */
public enum MediaType {

	/**
	 * Tracks and transceivers carrying sound.
	 */
	AUDIO,

	/**
	 * Tracks and transceivers carrying frames.
	 */
	VIDEO
}
