package dev.onvoid.webrtc;

/**
 * The parameters of one encoding of a sent RTP stream. A {@code null} value means unset.
 */
public class RTCRtpEncodingParameters {

	/**
	 * The RTP stream id of the encoding, used to tell simulcast layers apart.
	 */
	public String rid;

	/**
	 * Whether the encoding is sent; {@code null} counts as {@code true}.
	 */
	public Boolean active;

	/**
	 * The ceiling of the encoding's bitrate in bit/s, or {@code null} for none.
	 */
	public Integer maxBitrate;

	/**
	 * The ceiling of the encoding's frame rate in frame/s, or {@code null} for none.
	 */
	public Double maxFramerate;

	/**
	 * The factor by which the video resolution is reduced before encoding, or {@code null} for
	 * none.
	 */
	public Double scaleResolutionDownBy;

	/**
	 * Creates new encoding parameters with nothing set.
	 */
	public RTCRtpEncodingParameters() {
	}

	@Override
	public String toString() {
		// Unset fields print as null; for active that still means the encoding is sent.
		return "RTCRtpEncodingParameters [rid=" + rid + ", active=" + active + ", maxBitrate="
				+ maxBitrate + ", maxFramerate=" + maxFramerate + ", scaleResolutionDownBy="
				+ scaleResolutionDownBy + "]";
	}

}
