package dev.onvoid.webrtc;

import java.nio.ByteBuffer;

/**
 * A message sent or received over a data channel.
 */
public class RTCDataChannelBuffer {

	/**
	 * The message bytes, from position to limit.
	 */
	public final ByteBuffer data;

	/**
	 * Whether the message is binary; {@code false} for UTF-8 text.
	 */
	public final boolean binary;

	/**
	 * Creates a new message.
	 *
	 * @param data   the message bytes
	 * @param binary {@code true} for binary data, {@code false} for UTF-8 text
	 */
	public RTCDataChannelBuffer(ByteBuffer data, boolean binary) {
		// The buffer is stored as given, not copied, so moving its position or limit later changes
		// the message.
		this.data = data;
		this.binary = binary;
	}

}
