package dev.onvoid.webrtc;

/**
 * A session description exchanged in the offer/answer negotiation.
 */
public class RTCSessionDescription {

	/**
	 * The type of this description.
	 */
	public final RTCSdpType sdpType;

	/**
	 * The SDP text of this description.
	 */
	public final String sdp;

	/**
	 * Creates a new session description.
	 *
	 * @param sdpType the type of the description
	 * @param sdp     the SDP text
	 */
	public RTCSessionDescription(RTCSdpType sdpType, String sdp) {
		this.sdpType = sdpType;
		this.sdp = sdp;
	}

	@Override
	public String toString() {
		// Prints the whole SDP text, which can be long and span many lines.
		return "RTCSessionDescription [sdpType=" + sdpType + ", sdp=" + sdp + "]";
	}

}
