package dev.onvoid.webrtc;

/**
 * The state of the offer/answer exchange of a peer connection.
 */
public enum RTCSignalingState {

	/**
	 * No offer/answer exchange is in progress.
	 */
	STABLE,

	/**
	 * A local offer has been applied.
	 */
	HAVE_LOCAL_OFFER,

	/**
	 * A remote offer has been applied.
	 */
	HAVE_REMOTE_OFFER,

	/**
	 * A remote offer and a local provisional answer have been applied.
	 */
	HAVE_LOCAL_PR_ANSWER,

	/**
	 * A local offer and a remote provisional answer have been applied.
	 */
	HAVE_REMOTE_PR_ANSWER,

	/**
	 * The peer connection has been closed.
	 */
	CLOSED

}
