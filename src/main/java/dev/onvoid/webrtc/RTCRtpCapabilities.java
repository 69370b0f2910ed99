package dev.onvoid.webrtc;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The media capabilities of a RTP sender or receiver.
 */
public class RTCRtpCapabilities {

	private final List<RTCRtpCodecCapability> codecs;

	/**
	 * Creates new capabilities with the given codecs.
	 *
	 * @param codecs the supported codecs, in order of preference
	 */
	public RTCRtpCapabilities(List<RTCRtpCodecCapability> codecs) {
		// Copied and wrapped, so later changes to the caller's list don't show here and the getter
		// can return the field directly; a null list throws NullPointerException.
		this.codecs = Collections.unmodifiableList(new ArrayList<>(codecs));
	}

	/**
	 * Returns the supported codecs.
	 *
	 * @return the codecs in order of preference, as an unmodifiable list
	 */
	public List<RTCRtpCodecCapability> getCodecs() {
		return codecs;
	}

	@Override
	public String toString() {
		return "RTCRtpCapabilities [codecs=" + codecs + "]";
	}

}
