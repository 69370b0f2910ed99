package dev.onvoid.webrtc.client.transfer;

/**
 * A transfer to send a file.
 */
public interface OutgoingTransfer extends Transfer {
	// A marker interface.
}
