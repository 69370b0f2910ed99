package dev.onvoid.webrtc.client;

/**
 * The kind of media a track carries.
 */
public enum MediaKind {

	/** Audio. */
	AUDIO,

	/** Video. */
	VIDEO
}
