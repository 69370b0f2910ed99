package dev.onvoid.webrtc;

/**
 * The type of a statistics object in a {@link RTCStatsReport}.
 */
public enum RTCStatsType {

	/**
	 * Statistics of a codec in use by a RTP stream.
	 */
	CODEC,

	/**
	 * Statistics of a received RTP stream.
	 */
	INBOUND_RTP,

	/**
	 * Statistics of a sent RTP stream.
	 */
	OUTBOUND_RTP,

	/**
	 * Statistics of the remote endpoint about a RTP stream sent to it.
	 */
	REMOTE_INBOUND_RTP,

	/**
	 * Statistics of the remote endpoint about a RTP stream it sends.
	 */
	REMOTE_OUTBOUND_RTP,

	/**
	 * Statistics of the media source attached to a sending track.
	 */
	MEDIA_SOURCE,

	/**
	 * Statistics of the peer connection as a whole.
	 */
	PEER_CONNECTION,

	/**
	 * Statistics of a data channel.
	 */
	DATA_CHANNEL,

	/**
	 * Statistics of a transport.
	 */
	TRANSPORT,

	/**
	 * Statistics of a pair of a local and a remote ICE candidate.
	 */
	CANDIDATE_PAIR,

	/**
	 * Statistics of a local ICE candidate.
	 */
	LOCAL_CANDIDATE,

	/**
	 * Statistics of a remote ICE candidate.
	 */
	REMOTE_CANDIDATE,

	/**
	 * Statistics of a certificate used by a transport.
	 */
	CERTIFICATE

}
