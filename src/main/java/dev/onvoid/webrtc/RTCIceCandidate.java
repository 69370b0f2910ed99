package dev.onvoid.webrtc;

/**
 * An ICE candidate, as signalled between the peers.
 */
public class RTCIceCandidate {

	/**
	 * The media stream identification of the media section the candidate belongs to.
	 */
	public final String sdpMid;

	/**
	 * The zero-based index of the media section the candidate belongs to.
	 */
	public final int sdpMLineIndex;

	/**
	 * The candidate attribute value, starting with {@code candidate:} and without {@code a=}; an
	 * empty string means the end of candidates.
	 */
	public final String sdp;

	/**
	 * Creates a new ICE candidate.
	 *
	 * @param sdpMid        the media stream identification
	 * @param sdpMLineIndex the index of the media section
	 * @param sdp           the candidate attribute value
	 */
	public RTCIceCandidate(String sdpMid, int sdpMLineIndex, String sdp) {
		// Values are stored unchecked; an empty sdp marks the end of candidates rather than an
		// error.
		this.sdpMid = sdpMid;
		this.sdpMLineIndex = sdpMLineIndex;
		this.sdp = sdp;
	}

	@Override
	public String toString() {
		// Prints the full candidate line, including the candidate's address.
		return "RTCIceCandidate [sdpMid=" + sdpMid + ", sdpMLineIndex=" + sdpMLineIndex
				+ ", sdp=" + sdp + "]";
	}

}
