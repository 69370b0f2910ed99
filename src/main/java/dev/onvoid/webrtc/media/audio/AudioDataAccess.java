package dev.onvoid.webrtc.media.audio;

/**
 * The ownership and lifetime of audio data delivered to a sink callback.
 */
public enum AudioDataAccess {
	/**
	 * Declaration order defines ordinal(); reordering changes the ordinals.
	 */
	COPY,
	REUSED
}
