package dev.onvoid.webrtc;

/**
 * The type of a session description.
 */
public enum RTCSdpType {

	/**
	 * The description is an offer.
	 */
	OFFER,

	/**
	 * The description is a provisional answer, which may be changed by a later answer.
	 */
	PR_ANSWER,

	/**
	 * The description is a final answer, which completes the offer/answer exchange.
	 */
	ANSWER,

	/**
	 * The description cancels the current offer/answer exchange and returns to the stable state.
	 */
	ROLLBACK

}
