package dev.onvoid.webrtc;

/**
 * Receives the result of sending a message over a data channel.
 */
public interface RTCDataChannelSendObserver {

	/**
	 * Called when the message has been queued for sending.
	 */
	void onSuccess();

	/**
	 * Called when the message could not be sent.
	 *
	 * @param error the reason of the failure
	 */
	void onFailure(String error);

}
