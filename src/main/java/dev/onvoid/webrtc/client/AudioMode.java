package dev.onvoid.webrtc.client;

/**
 * How a {@link WebRtcClient} drives the audio layer.
 */
public enum AudioMode {
	/**
	 * The audio devices of the operating system.
	 */
	DEVICES,

	/**
	 * An audio layer supplied by the caller.
	 */
	CUSTOM,

	/**
	 * No audio layer.
	 */
	HEADLESS
}
