package dev.onvoid.webrtc;

/**
 * The state of the ICE candidate gathering of a peer connection.
 */
public enum RTCIceGatheringState {

	/**
	 * No gathering has started yet.
	 */
	NEW,

	/**
	 * Candidates are being gathered.
	 */
	GATHERING,

	/**
	 * Gathering has finished and all candidates have been signalled.
	 */
	COMPLETE

}
