package dev.onvoid.webrtc.client;

import dev.onvoid.webrtc.RTCRtpCapabilities;
import dev.onvoid.webrtc.RTCRtpCodecCapability;
import dev.onvoid.webrtc.RTCRtpReceiver;
import dev.onvoid.webrtc.RTCRtpTransceiver;
import dev.onvoid.webrtc.e2ee.KeyProvider;
import dev.onvoid.webrtc.media.MediaStreamTrack;
import dev.onvoid.webrtc.media.MediaType;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * Sets a peer's codec preferences by configuring its transceivers. Preferences are recorded per
 * media kind; a later call for a kind replaces the earlier one.
 */
final class CodecPreferences {

	/** Payload types that only wrap another codec, never carry media of their own. */
	private static final Set<String> COMPANION_CODECS = Set.of("rtx", "red", "ulpfec",
			"flexfec-03", "cn", "telephone-event");

	/**
	 * The peer whose connection and factory supply the transceivers and capabilities.
	 */
	private final PeerImpl peer;

	/** Whether video preferences are restricted to codecs that can be encrypted. */
	private final boolean encrypted;

	/** The codecs of the kinds they were preferred for, in their order of preference. */
	private final Map<MediaKind, List<RTCRtpCodecCapability>> codecs =
			new EnumMap<>(MediaKind.class);

	CodecPreferences(PeerImpl peer, boolean encrypted) {
		this.peer = peer;
		this.encrypted = encrypted;
	}

	/**
	 * Records preferences, replacing those named for a kind before, and applies them to the
	 * current transceivers.
	 */
	void prefer(Map<MediaKind, List<String>> names) {
		for (Map.Entry<MediaKind, List<String>> entry : names.entrySet()) {
			MediaKind kind = entry.getKey();
			List<RTCRtpCodecCapability> named = named(kind, entry.getValue());
			if (encrypted && kind == MediaKind.VIDEO) {
				named = encryptable(named);
				// None of the named video codecs can be encrypted.
				if (named.stream().allMatch(CodecPreferences::isCompanion)) {
					throw new ConfigurationException("End-to-end encryption covers VP8, VP9 and " +
							"AV1 video, not " + entry.getValue() + ", for " + peer.name);
				}
			}
			codecs.put(kind, named);
		}
		apply();
	}

	/** Applies the recorded preferences to the transceivers that exist now. */
	void apply() {
		// Starts from the recorded map and copies it only when the default video restriction is
		// added, so that restriction is never recorded and a later prefer for video still replaces
		// it.
		Map<MediaKind, List<RTCRtpCodecCapability>> preferred = codecs;
		if (encrypted && !codecs.containsKey(MediaKind.VIDEO)) {
			// Restrict the video offered so the negotiation cannot settle on one the stream has no
			// encrypter for.
			preferred = new EnumMap<>(MediaKind.class);
			preferred.putAll(codecs);
			preferred.put(MediaKind.VIDEO, encryptable(
					new ArrayList<>(available(MediaKind.VIDEO).values())));
		}
		// With nothing recorded and no encryption, the transceivers are left as the stack set them
		// and not fetched at all.
		if (preferred.isEmpty()) {
			return;
		}
		apply(peer.connection().getTransceivers(), preferred);
	}

	/** Keeps the codecs the stream can protect and their companions. */
	private static List<RTCRtpCodecCapability> encryptable(List<RTCRtpCodecCapability> codecs) {
		List<RTCRtpCodecCapability> encryptable = new ArrayList<>();
		for (RTCRtpCodecCapability codec : codecs) {
			// Companions pass unchecked, so a list left with only companions means no protectable
			// codec remained.
			if (isCompanion(codec) || KeyProvider.supportsCodec(codec.getMimeType())) {
				encryptable.add(codec);
			}
		}
		return encryptable;
	}

	private static boolean isCompanion(RTCRtpCodecCapability codec) {
		// Lower-cased with the root locale so the lookup does not depend on the default locale.
		return COMPANION_CODECS.contains(codec.getName().toLowerCase(Locale.ROOT));
	}

	/**
	 * Sets the preferred codecs on the transceivers that are not stopped, then disposes all of
	 * them.
	 */
	static void apply(RTCRtpTransceiver[] transceivers,
			Map<MediaKind, List<RTCRtpCodecCapability>> codecs) {
		try {
			for (RTCRtpTransceiver transceiver : transceivers) {
				// Codec preferences are only set on transceivers still in use.
				if (transceiver.stopped()) {
					continue;
				}
				MediaKind kind;
				// The receiver and track are closed right after their kind is read; any kind but
				// audio counts as video.
				try (RTCRtpReceiver receiver = transceiver.getReceiver();
						MediaStreamTrack track = receiver.getTrack()) {
					kind = "audio".equals(track.getKind()) ? MediaKind.AUDIO : MediaKind.VIDEO;
				}
				List<RTCRtpCodecCapability> preferred = codecs.get(kind);
				if (preferred != null) {
					transceiver.setCodecPreferences(preferred);
				}
			}
		} finally {
			// Disposal runs even when setting preferences throws, so every transceiver fetched is
			// released.
			for (RTCRtpTransceiver transceiver : transceivers) {
				transceiver.dispose();
			}
		}
	}

	/** Turns the wanted codec names into the capabilities a peer can actually use. */
	private List<RTCRtpCodecCapability> named(MediaKind kind, List<String> names) {
		Map<List<Object>, RTCRtpCodecCapability> available = available(kind);
		List<RTCRtpCodecCapability> named = new ArrayList<>();
		for (String name : names) {
			boolean found = false;
			for (RTCRtpCodecCapability codec : available.values()) {
				// Matches either the bare name or the full mime type, ignoring case; the contains
				// check keeps a codec named twice from appearing twice.
				if (codec.getName().equalsIgnoreCase(name)
						|| codec.getMimeType().equalsIgnoreCase(name)) {
					// A name without parameters matches every configuration of the format.
					if (!named.contains(codec)) {
						named.add(codec);
					}
					found = true;
				}
			}
			// An unknown name fails the whole call before anything is recorded for this kind.
			if (!found) {
				Set<String> known = new LinkedHashSet<>();
				available.values().forEach(codec -> known.add(codec.getName()));
				throw new ConfigurationException("WebRTC has no "
						+ kind.name().toLowerCase(Locale.ROOT) + " codec " + name + " for "
						+ peer.name + ", only " + known);
			}
		}
		// Companions are always added, since a preference list without them would drop
		// retransmission and error correction.
		for (RTCRtpCodecCapability codec : available.values()) {
			// Companions not named are appended in the order the stack returns them.
			if (COMPANION_CODECS.contains(codec.getName().toLowerCase(Locale.ROOT))
					&& !named.contains(codec)) {
				named.add(codec);
			}
		}
		return named;
	}

	/** The capabilities the stack supports for that media kind, sent and received alike. */
	private Map<List<Object>, RTCRtpCodecCapability> available(MediaKind kind) {
		MediaType type = kind == MediaKind.AUDIO ? MediaType.AUDIO : MediaType.VIDEO;
		Map<List<Object>, RTCRtpCodecCapability> available = new LinkedHashMap<>();
		// Sender capabilities come first, so a codec both sides support keeps the sender's
		// instance.
		for (RTCRtpCapabilities capabilities : List.of(
				peer.rtc.factory.getRtpSenderCapabilities(type),
				peer.rtc.factory.getRtpReceiverCapabilities(type))) {
			for (RTCRtpCodecCapability codec : capabilities.getCodecs()) {
				// Keeps the first codec of each mime type, clock rate and format parameters.
				available.putIfAbsent(Arrays.asList(codec.getMimeType().toLowerCase(Locale.ROOT),
						codec.getClockRate(), codec.getSDPFmtp()), codec);
			}
		}
		return available;
	}

}
