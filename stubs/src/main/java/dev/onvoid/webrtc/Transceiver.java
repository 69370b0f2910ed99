// Stand-in for the native engine's transceiver object: the state that the sender, receiver and
// transceiver wrappers of one m= section share.
package dev.onvoid.webrtc;

import dev.onvoid.webrtc.media.MediaBridge;
import dev.onvoid.webrtc.media.MediaStreamTrack;
import dev.onvoid.webrtc.media.MediaType;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * One transceiver of a connection. Guarded by {@link Ice#LOCK}.
 */
final class Transceiver {

	final RTCPeerConnection connection;
	final MediaType kind;
	final long ssrc = Ice.randomSsrc();

	String mid;
	RTCRtpTransceiverDirection direction;
	/** The direction when a local description last included it, or {@code null}. */
	RTCRtpTransceiverDirection negotiatedDirection;
	/** The direction of the last applied answer, seen from this side. */
	RTCRtpTransceiverDirection currentDirection;
	boolean stopped;
	/** Created by a remote offer, so a rollback of that offer removes it. */
	boolean fromRemoteOffer;

	/** The sender's local track, or {@code null}. */
	MediaStreamTrack track;
	boolean senderUsed;
	List<String> streamIds = new ArrayList<>();
	/** The track id the m= section's msid gives, kept across replaced tracks. */
	String msidTrackId = UUID.randomUUID().toString();
	boolean msidChanged;
	List<RTCRtpEncodingParameters> encodings = new ArrayList<>();
	RTCEncodedFrameTransformer sendTransform;

	/** The receiver's track, which exists from the start and takes the remote sender's id. */
	MediaStreamTrack receiverTrack;
	boolean receiving;
	List<String> remoteStreamIds = new ArrayList<>();
	long remoteSsrc;
	RTCEncodedFrameTransformer receiveTransform;

	/** The payload types of the remote section. */
	List<Integer> remotePayloadTypes = new ArrayList<>();

	/** The DTMF tones still to play, and who hears of each. */
	String tones = "";
	RTCDtmfSenderObserver dtmfObserver;
	java.util.concurrent.Future<?> dtmfTask;

	/** The tap on the sent track, and the track it taps. */
	AutoCloseable tap;
	MediaStreamTrack tapped;
	boolean keyFrameNeeded;
	/** The codec negotiated to send, such as video/VP8, and the one last received. */
	String sendMime;
	String receivedMime;
	long lastFrameNs;
	boolean waitingForKeyFrame;

	/** What the pipeline carried, for the statistics. */
	long packetsSent;
	long bytesSent;
	long framesSent;
	long packetsReceived;
	long packetsLost;
	long bytesReceived;
	long framesDecoded;
	long framesDropped;
	long samplesReceived;
	int frameWidth;
	int frameHeight;
	final java.util.ArrayDeque<Long> frameTimes = new java.util.ArrayDeque<>();
	int sentWidth;
	int sentHeight;
	final java.util.ArrayDeque<Long> sentFrameTimes = new java.util.ArrayDeque<>();
	double sentAudioLevel;
	double audioLevel;
	int lastAudioFrames;
	long concealedSamples;
	long concealmentEvents;
	/** The interarrival jitter in seconds, and the last transit time (none yet: MIN_VALUE). */
	double jitter;
	long lastTransit = Long.MIN_VALUE;

	/** The preferred codecs, or {@code null} for all. */
	List<RTCRtpCodecCapability> codecs;
	boolean codecsChanged;

	Transceiver(RTCPeerConnection connection, MediaType kind, RTCRtpTransceiverDirection direction) {
		this.connection = connection;
		this.kind = kind;
		this.direction = direction;
		receiverTrack = newReceiverTrack(UUID.randomUUID().toString());
	}

	MediaStreamTrack newReceiverTrack(String id) {
		return kind == MediaType.AUDIO ? MediaBridge.newRemoteAudio(id) : MediaBridge.newRemoteVideo(id);
	}

	String kindName() {
		return kind == MediaType.AUDIO ? "audio" : "video";
	}

	/** The codecs it offers, in order of preference. */
	List<RTCRtpCodecCapability> offeredCodecs() {
		List<RTCRtpCodecCapability> offered = new ArrayList<>();

		for (RTCRtpCodecCapability codec : codecs != null ? codecs : PeerConnectionFactory.CODECS) {
			if (codec.getMediaType() == kind && !offered.contains(codec)) {
				offered.add(codec);
			}
		}

		return offered;
	}

	static boolean sends(RTCRtpTransceiverDirection direction) {
		return direction == RTCRtpTransceiverDirection.SEND_RECV || direction == RTCRtpTransceiverDirection.SEND_ONLY;
	}

	static boolean receives(RTCRtpTransceiverDirection direction) {
		return direction == RTCRtpTransceiverDirection.SEND_RECV || direction == RTCRtpTransceiverDirection.RECV_ONLY;
	}

	static RTCRtpTransceiverDirection direction(boolean send, boolean receive) {
		if (send) {
			return receive ? RTCRtpTransceiverDirection.SEND_RECV : RTCRtpTransceiverDirection.SEND_ONLY;
		}

		return receive ? RTCRtpTransceiverDirection.RECV_ONLY : RTCRtpTransceiverDirection.INACTIVE;
	}

	static String sdpName(RTCRtpTransceiverDirection direction) {
		return switch (direction) {
			case SEND_RECV -> "sendrecv";
			case SEND_ONLY -> "sendonly";
			case RECV_ONLY -> "recvonly";
			default -> "inactive";
		};
	}
}
