package dev.onvoid.webrtc;

/**
 * The state of a data channel.
 */
public enum RTCDataChannelState {

	/**
	 * The channel is being established.
	 */
	CONNECTING,

	/**
	 * The channel is established and messages can be sent.
	 */
	OPEN,

	/**
	 * The channel is being closed; messages already sent are still delivered.
	 */
	CLOSING,

	/**
	 * The channel is closed or could not be established.
	 */
	CLOSED

}
