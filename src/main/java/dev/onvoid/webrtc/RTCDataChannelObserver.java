package dev.onvoid.webrtc;

/**
 * Receives the events of a data channel.
 */
public interface RTCDataChannelObserver {

	/**
	 * Called when the number of bytes queued for sending changes.
	 *
	 * @param previousAmount the buffered amount before the change, in bytes
	 */
	void onBufferedAmountChange(long previousAmount);

	/**
	 * Called when the state of the data channel changes.
	 */
	void onStateChange();

	/**
	 * Called when a message has been received.
	 *
	 * @param buffer the received message
	 */
	void onMessage(RTCDataChannelBuffer buffer);

}
