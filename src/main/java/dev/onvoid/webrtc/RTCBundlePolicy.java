package dev.onvoid.webrtc;

/**
 * The policy for bundling media sections onto shared transports when gathering candidates.
 */
public enum RTCBundlePolicy {

	/**
	 * Gathers candidates for each media type in use; bundles when the remote endpoint supports it.
	 */
	BALANCED,

	/**
	 * Gathers candidates for only one transport and bundles all media onto it.
	 */
	MAX_BUNDLE,

	/**
	 * Gathers candidates for each media section, so a remote endpoint without bundle support works.
	 */
	MAX_COMPAT

}
