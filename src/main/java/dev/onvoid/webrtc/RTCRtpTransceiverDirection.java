package dev.onvoid.webrtc;

/**
 * The direction in which a RTP transceiver sends and receives media.
 */
public enum RTCRtpTransceiverDirection {

	/**
	 * The transceiver sends and receives media.
	 */
	SEND_RECV,

	/**
	 * The transceiver only sends media.
	 */
	SEND_ONLY,

	/**
	 * The transceiver only receives media.
	 */
	RECV_ONLY,

	/**
	 * The transceiver neither sends nor receives media.
	 */
	INACTIVE,

	/**
	 * The transceiver has been stopped and will never send or receive again.
	 */
	STOPPED

}
