package dev.onvoid.webrtc;

import java.util.ArrayList;
import java.util.List;

/**
 * The parameters for adding a RTP transceiver to a peer connection.
 */
public class RTCRtpTransceiverInit {

	/**
	 * The direction of the new transceiver; send and receive by default.
	 */
	public RTCRtpTransceiverDirection direction = RTCRtpTransceiverDirection.SEND_RECV;

	/**
	 * The ids of the media streams the sender's track is associated with.
	 */
	public List<String> streamIds = new ArrayList<>();

	/**
	 * The encodings of the sent media, e.g. one per simulcast layer; empty for one default
	 * encoding.
	 */
	public List<RTCRtpEncodingParameters> sendEncodings = new ArrayList<>();

	/**
	 * Creates new transceiver parameters with the default values.
	 */
	public RTCRtpTransceiverInit() {
	}

}
