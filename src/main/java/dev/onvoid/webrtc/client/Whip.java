package dev.onvoid.webrtc.client;

import dev.onvoid.webrtc.RTCEncodedFrameTransformer;
import dev.onvoid.webrtc.RTCRtpEncodingParameters;
import dev.onvoid.webrtc.e2ee.KeyProvider;
import dev.onvoid.webrtc.internal.Timeouts;

import java.net.URI;
import java.time.Duration;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.CompletableFuture;

/**
 * Publishes a stream to a WebRTC HTTP Ingest endpoint.
 *
 * <pre>{@code
 *
 * Whip.to(URI.create("https://cloudflare.example/whip/stream"))
 *     .track(track)
 *     .bearerToken(token)
 *     .publish(rtc);
 * }</pre>
 */
public final class Whip {

	/**
	 * Only 503 is in WHIP's status set, and the flag is false, the reverse of WHEP's protocol
	 * constant.
	 */
	private static final HttpSession.Protocol PROTOCOL = new HttpSession.Protocol(Set.of(503), false, "urn:ietf:params:whip:ext:");

	// the rid of each simulcast layer, in layer order
	private static final List<String> RIDS = List.of("f", "h", "q");

	private Whip() {
	}

	/**
	 * Publishes to the endpoint.
	 */
	public static Builder to(URI endpoint) {
		return new Builder(HttpSession.checkEndpoint(endpoint));
	}

	/**
	 * Turns the simulcast layers into the encodings of the sender.
	 */
	private static List<RTCRtpEncodingParameters> encodings(List<Encoding> layers) {
		// An empty layer list gives an empty encoding list, which means publishing without
		// simulcast.
		List<RTCRtpEncodingParameters> encodings = new ArrayList<>();
		for (int i = 0; i < layers.size(); i++) {
			Encoding layer = layers.get(i);
			RTCRtpEncodingParameters parameters = new RTCRtpEncodingParameters();
			parameters.rid = RIDS.get(i);
			parameters.active = layer.active;
			parameters.maxBitrate = layer.maxBitrate;
			parameters.maxFramerate = layer.maxFrameRate;
			parameters.scaleResolutionDownBy = layer.scaleDownBy;
			encodings.add(parameters);
		}
		return encodings;
	}

	/**
	 * Wires the endpoint to a peer.
	 */
	public static final class Session extends HttpSession {

		Session(WebRtc rtc, Peer peer, URI resource, Map<String, URI> extensions, String authorization, Duration timeout, HttpIce ice) {
			super(rtc, peer, resource, extensions, authorization, timeout, ice);
		}

	}

	/**
	 * Gathers what a session should be like before connecting the endpoint.
	 */
	public static final class Builder {

		private final URI endpoint;
		private final PeerOptions.Builder options = PeerOptions.builder()
				.negotiation(Negotiation.MANUAL)
				.configure(HttpSession::requireBundle);
		/**
		 * Tracks are kept in call order and checked only at publish time, for runtime and for one
		 * track per kind.
		 */
		private final List<LocalTrack> tracks = new ArrayList<>();
		private final Map<MediaKind, List<String>> codecs = new EnumMap<>(MediaKind.class);

		private String authorization;
		private boolean alwaysOfferVideo;
		private List<Encoding> simulcast = List.of();
		private Gathering gathering = Gathering.TRICKLE;
		private RecoveryPolicy recovery;
		private Duration timeout = Duration.ofSeconds(15);

		private Builder(URI endpoint) {
			this.endpoint = endpoint;
			options.name("whip-" + endpoint.getHost());
		}

		/**
		 * Adds a track to publish, in call order.
		 */
		public Builder track(LocalTrack track) {
			tracks.add(Objects.requireNonNull(track, "track"));
			return this;
		}

		/**
		 * Authenticates the call with a bearer token.
		 */
		public Builder bearerToken(String token) {
			authorization = HttpSession.bearer(token);
			return this;
		}

		/**
		 * Authenticates the call with basic credentials.
		 */
		public Builder basicAuth(String user, String password) {
			authorization = HttpSession.basic(user, password);
			return this;
		}

		/**
		 * Puts the named video codecs first in the offer.
		 */
		public Builder videoCodecs(String... names) {
			codecs.put(MediaKind.VIDEO, HttpSession.codecNames(names));
			return this;
		}

		/**
		 * Puts the named audio codecs first in the offer.
		 */
		public Builder audioCodecs(String... names) {
			codecs.put(MediaKind.AUDIO, HttpSession.codecNames(names));
			return this;
		}

		/**
		 * Always offers a video section, even without a video track.
		 */
		public Builder alwaysOfferVideo() {
			alwaysOfferVideo = true;
			return this;
		}

		/**
		 * Publishes the video track in three simulcast layers: full size, a
		 * half, and a quarter. Needs a video track.
		 */
		public Builder simulcast() {
			return simulcast(
					Encoding.builder().scaleDownBy(1.0).build(),
					Encoding.builder().scaleDownBy(2.0).build(),
					Encoding.builder().scaleDownBy(4.0).build());
		}

		/**
		 * Publishes the video track in the given layers.
		 */
		public Builder simulcast(Encoding... layers) {
			// Accepts two or three layers. One layer, or more than three, has no matching rid
			// scheme.
			if (layers.length < 2 || layers.length > RIDS.size()) {
				throw new IllegalArgumentException("Simulcast takes two or three layers, got " + layers.length);
			}
			// List.of copies the array and throws on a null layer.
			simulcast = List.of(layers);
			return this;
		}

		/**
		 * The STUN or TURN servers gathering works through.
		 */
		public Builder iceServer(String... urls) {
			options.iceServer(urls);
			return this;
		}

		/**
		 * A TURN server with its credentials.
		 */
		public Builder turnServer(String url, String username, String password) {
			options.iceServer(url, username, password);
			return this;
		}

		/**
		 * How the addresses are collected.
		 */
		public Builder gathering(Gathering gathering) {
			this.gathering = Objects.requireNonNull(gathering, "gathering");
			return this;
		}

		/**
		 * What the publisher does when the connection fails or closes.
		 */
		public Builder recovery(RecoveryPolicy policy) {
			recovery = Objects.requireNonNull(policy, "policy");
			return this;
		}

		/**
		 * How long one call to the endpoint may take.
		 */
		public Builder timeout(Duration timeout) {
			this.timeout = Timeouts.requirePositive(timeout, "timeout");
			return this;
		}

		/**
		 * The transformer applied to the sent frames.
		 */
		public Builder sendTransform(RTCEncodedFrameTransformer transform) {
			options.sendTransform(transform);
			return this;
		}

		/**
		 * The keys to encrypt with.
		 */
		public Builder e2ee(KeyProvider keys) {
			options.e2ee(keys);
			return this;
		}

		/**
		 * Connects the endpoint to a peer and publishes. A failed start closes
		 * the peer it created.
		 */
		@SuppressWarnings("resource")
		public CompletableFuture<Session> publish(WebRtc rtc) {
			Objects.requireNonNull(rtc, "rtc");
			// Fails before any peer is created, so nothing needs closing.
			if (tracks.isEmpty()) {
				throw new IllegalStateException("Give at least one track to publish");
			}

			// only tracks of this runtime, at most one per kind
			Set<MediaKind> kinds = EnumSet.noneOf(MediaKind.class);
			for (LocalTrack track : tracks) {
				// Only tracks made by this same WebRtc instance are accepted. A track from another
				// runtime, or one of another class, is rejected.
				if (!(track instanceof LocalTrackImpl) || ((LocalTrackImpl) track).rtc != rtc) {
					throw new IllegalArgumentException("The track " + track + " was not created by the runtime");
				}
				// A second track of a kind already seen fails here, for example two audio tracks.
				if (!kinds.add(track.kind())) {
					throw new IllegalArgumentException("WHIP publishes at most one "
							+ track.kind().name().toLowerCase(Locale.ROOT) + " track, got another: " + track);
				}
			}
			// Simulcast settings without a video track are an error and are not ignored silently.
			if (!simulcast.isEmpty() && !kinds.contains(MediaKind.VIDEO)) {
				throw new IllegalStateException("Simulcast needs a video track to publish");
			}
			String credentials = authorization;
			Duration limit = timeout;
			Map<MediaKind, List<String>> names = new EnumMap<>(codecs);
			// A placeholder video section is added only when alwaysOfferVideo is set and no real
			// video track is present.
			boolean placeholder = alwaysOfferVideo && !kinds.contains(MediaKind.VIDEO);

			// Computed before the peer exists, so a bad layer throws without leaking a peer.
			List<RTCRtpEncodingParameters> layers = encodings(simulcast);

			PeerImpl peer = (PeerImpl) rtc.createPeer(options.build());
			try {
				// Starts out already completed, so allOf does not wait when there is no simulcast
				// video and no placeholder.
				CompletableFuture<Void> video = CompletableFuture.completedFuture(null);
				for (LocalTrack track : tracks) {
					if (track.kind() == MediaKind.VIDEO && !layers.isEmpty()) {
						// Only the video track gets the simulcast encodings. Its future is then
						// joined into prepared.
						video = peer.addTrack(track, layers);
					}
					else {
						peer.addTrack(track);
					}
				}
				if (placeholder) {
					video = peer.manual.addVideoWithoutTrack();
				}
				// Marks the media as send-only after every section has been added, so the
				// placeholder is covered as well.
				peer.manual.sendOnly();

				// The session starts only after the simulcast or placeholder setup and the codec
				// ordering have both completed.
				CompletableFuture<Void> prepared = CompletableFuture.allOf(
						video,
						peer.manual.preferCodecs(names));
				return HttpSession.start(rtc, peer, endpoint, credentials, limit,
						prepared, gathering, PROTOCOL, recovery, Session::new);
			}
			catch (RuntimeException | Error e) {
				peer.close();
				throw e;
			}
		}

	}

}
