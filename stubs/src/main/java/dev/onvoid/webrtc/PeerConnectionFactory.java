// Stand-in for the native engine's peer connection factory: it creates the in-process peer
// connections of this stand-in, lists the codecs the stand-in "supports" and hands the media calls
// to the media stand-in.
package dev.onvoid.webrtc;

import dev.onvoid.webrtc.internal.DisposableNativeObject;
import dev.onvoid.webrtc.media.MediaEngine;
import dev.onvoid.webrtc.media.MediaType;
import dev.onvoid.webrtc.media.audio.AudioDeviceModuleBase;
import dev.onvoid.webrtc.media.audio.AudioOptions;
import dev.onvoid.webrtc.media.audio.AudioTrack;
import dev.onvoid.webrtc.media.audio.AudioTrackSource;
import dev.onvoid.webrtc.media.audio.VoiceActivityConfig;
import dev.onvoid.webrtc.media.audio.VoiceActivityListener;
import dev.onvoid.webrtc.media.video.VideoTrack;
import dev.onvoid.webrtc.media.video.VideoTrackSource;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Creates peer connections, tracks and sources.
 */
public class PeerConnectionFactory extends DisposableNativeObject {

	/** The codecs of both kinds, in the order they are offered; the index gives the payload type. */
	static final List<RTCRtpCodecCapability> CODECS = codecs();

	private final MediaEngine media;

	public PeerConnectionFactory() {
		this(null);
	}

	public PeerConnectionFactory(AudioDeviceModuleBase audioModule) {
		media = new MediaEngine(audioModule);
	}

	/**
	 * Creates a peer connection, or returns {@code null} if the configuration is refused.
	 */
	public RTCPeerConnection createPeerConnection(RTCConfiguration config, PeerConnectionObserver observer) {
		if (config == null || observer == null || !Ice.valid(config)) {
			return null;
		}

		return new RTCPeerConnection(Ice.copy(config), observer);
	}

	public RTCRtpCapabilities getRtpSenderCapabilities(MediaType type) {
		return capabilities(type);
	}

	public RTCRtpCapabilities getRtpReceiverCapabilities(MediaType type) {
		return capabilities(type);
	}

	public VideoTrack createVideoTrack(String label, VideoTrackSource source) {
		return media.createVideoTrack(label, source);
	}

	public AudioTrackSource createAudioSource(AudioOptions options) {
		return media.createAudioSource(options);
	}

	public AudioTrack createAudioTrack(String label, AudioTrackSource source) {
		return media.createAudioTrack(label, source);
	}

	public void addVoiceActivityListener(VoiceActivityConfig config, VoiceActivityListener listener) {
		media.addVoiceActivityListener(config, listener);
	}

	public void removeVoiceActivityListener(VoiceActivityListener listener) {
		media.removeVoiceActivityListener(listener);
	}

	@Override
	public void dispose() {
		media.dispose();
		super.dispose();
	}

	/** The payload type of a codec of {@link #CODECS}. */
	static int payloadType(RTCRtpCodecCapability codec) {
		// Unlike the native engine, which gives PCMU, PCMA and G722 their static payload types 0,
		// 8 and 9, this stub numbers every codec 96 plus its index, so PCMU gets 105.
		return 96 + CODECS.indexOf(codec);
	}

	/** Whether a codec carries media of its own, rather than wrapping or accompanying another. */
	static boolean isMedia(RTCRtpCodecCapability codec) {
		return !List.of("rtx", "red", "ulpfec", "CN", "telephone-event").contains(codec.getName());
	}

	/** The payload type of a codec by its name. */
	static int payloadType(String name) {
		return CODECS.stream().filter(codec -> codec.getName().equals(name)).findFirst()
				.map(PeerConnectionFactory::payloadType).orElseThrow();
	}

	/** The codec of a payload type, or {@code null}. */
	static RTCRtpCodecCapability codec(int payloadType) {
		int index = payloadType - 96;
		return index >= 0 && index < CODECS.size() ? CODECS.get(index) : null;
	}

	private static RTCRtpCapabilities capabilities(MediaType type) {
		List<RTCRtpCodecCapability> codecs = new ArrayList<>();

		for (RTCRtpCodecCapability codec : CODECS) {
			if (codec.getMediaType() == type) {
				codecs.add(codec);
			}
		}

		return new RTCRtpCapabilities(codecs);
	}

	/**
	 * A fixed list in this stub; the native factory reports the codecs its build supports.
	 */
	private static List<RTCRtpCodecCapability> codecs() {
		MediaType v = MediaType.VIDEO;
		MediaType a = MediaType.AUDIO;

		return List.of(
				new RTCRtpCodecCapability(v, "VP8", 90000, null, null),
				new RTCRtpCodecCapability(v, "VP9", 90000, null, Map.of("profile-id", "0")),
				new RTCRtpCodecCapability(v, "H264", 90000, null, Map.of("level-asymmetry-allowed", "1",
						"packetization-mode", "1", "profile-level-id", "42e01f")),
				new RTCRtpCodecCapability(v, "AV1", 90000, null, null),
				new RTCRtpCodecCapability(v, "rtx", 90000, null, null),
				new RTCRtpCodecCapability(v, "red", 90000, null, null),
				new RTCRtpCodecCapability(v, "ulpfec", 90000, null, null),
				new RTCRtpCodecCapability(a, "opus", 48000, 2, Map.of("minptime", "10", "useinbandfec", "1")),
				new RTCRtpCodecCapability(a, "G722", 8000, 1, null),
				new RTCRtpCodecCapability(a, "PCMU", 8000, 1, null),
				new RTCRtpCodecCapability(a, "PCMA", 8000, 1, null),
				new RTCRtpCodecCapability(a, "CN", 8000, 1, null),
				new RTCRtpCodecCapability(a, "telephone-event", 8000, 1, null));
	}
}
