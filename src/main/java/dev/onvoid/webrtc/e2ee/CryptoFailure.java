package dev.onvoid.webrtc.e2ee;

/**
 * Describes a reason why a frame could not be processed and was dropped.
 */
public enum CryptoFailure {

	/** No key is available for encrypting an outgoing frame. */
	MISSING_KEY,

	/** The key identified by an incoming frame is unknown. */
	UNKNOWN_KEY,

	/** The authentication tag of an incoming frame is invalid. */
	AUTHENTICATION,

	/** An incoming frame was rejected by the replay window. */
	REPLAY,

	/** The frame format could not be parsed. */
	MALFORMED,

	/** The frame is of an unsupported codec. */
	UNSUPPORTED_CODEC,

	/** No crypto context could be allocated for an outgoing stream. */
	CONTEXTS_EXHAUSTED
}
