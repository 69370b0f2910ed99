package dev.onvoid.webrtc;

import java.util.ArrayList;
import java.util.List;

/**
 * The parameters of a RTP sender.
 */
public class RTCRtpSendParameters {

	/**
	 * The encodings of the sent media.
	 */
	public List<RTCRtpEncodingParameters> encodings = new ArrayList<>();

	/**
	 * Creates new send parameters without encodings.
	 */
	public RTCRtpSendParameters() {
	}

}
