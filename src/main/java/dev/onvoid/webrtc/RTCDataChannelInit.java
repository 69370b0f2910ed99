package dev.onvoid.webrtc;

/**
 * The parameters for creating a data channel.
 */
public class RTCDataChannelInit {

	/**
	 * Whether messages are delivered in the order they were sent; on by default.
	 */
	public boolean ordered = true;

	/**
	 * The number of times a message is retransmitted, or -1 for no limit.
	 */
	public int maxRetransmits = -1;

	/**
	 * The time in milliseconds during which a message is retransmitted, or -1 for no limit.
	 */
	public int maxPacketLifeTime = -1;

	/**
	 * The sub-protocol name of the channel, or {@code null} for none.
	 */
	public String protocol;

	/**
	 * Whether the channel is negotiated by the application instead of in band; off by default.
	 */
	public boolean negotiated = false;

	/**
	 * The channel id for a negotiated channel, or -1 to let the stack choose one.
	 */
	public int id = -1;

	/**
	 * Creates new channel parameters with the default values.
	 */
	public RTCDataChannelInit() {
	}

}
