package dev.onvoid.webrtc.media.video;

/**
 * What a video track shows, so that the encoder can favour motion or detail.
 */
public enum VideoContentHint {

	/** No hint: the encoder decides. */
	DEFAULT,

	/** Motion matters more than detail, as with a camera. */
	FLUID,

	/** Detail matters more than motion. */
	DETAILED,

	/** Text, as on a shared screen: detail is kept sharp. */
	TEXT
}
