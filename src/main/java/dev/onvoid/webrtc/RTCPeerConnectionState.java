package dev.onvoid.webrtc;

/**
 * The aggregate connection state of a peer connection.
 */
public enum RTCPeerConnectionState {

	/**
	 * No transport has started connecting yet.
	 */
	NEW,

	/**
	 * At least one transport is establishing a connection.
	 */
	CONNECTING,

	/**
	 * All transports in use are connected.
	 */
	CONNECTED,

	/**
	 * At least one transport has lost its connection.
	 */
	DISCONNECTED,

	/**
	 * At least one transport has failed to connect.
	 */
	FAILED,

	/**
	 * The peer connection has been closed.
	 */
	CLOSED

}
