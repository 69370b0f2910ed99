package dev.onvoid.webrtc;

/**
 * The set of ICE candidates a peer connection is allowed to use.
 */
public enum RTCIceTransportPolicy {

	/**
	 * No candidates are used.
	 */
	NONE,

	/**
	 * Only relay candidates, obtained through a TURN server, are used.
	 */
	RELAY,

	/**
	 * All types of candidates are used.
	 */
	ALL

}
