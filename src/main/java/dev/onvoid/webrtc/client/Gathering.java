package dev.onvoid.webrtc.client;

/**
 * Determines how the local candidates are gathered and conveyed.
 */
public enum Gathering {

	/**
	 * Convey the local candidates one by one as they are gathered.
	 */
	TRICKLE,

	/**
	 * Wait for the local description to include all local candidates.
	 */
	COMPLETE
}
