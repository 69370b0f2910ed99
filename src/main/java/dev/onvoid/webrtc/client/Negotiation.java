package dev.onvoid.webrtc.client;

/**
 * How the SDP is negotiated.
 */
public enum Negotiation {

	/** The library runs the negotiation steps. */
	AUTOMATIC,

	/** The caller drives the offer and answer exchange. */
	MANUAL
}
