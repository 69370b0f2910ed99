package dev.onvoid.webrtc.client;

import dev.onvoid.webrtc.RTCEncodedFrameTransformer;
import dev.onvoid.webrtc.e2ee.KeyProvider;
import dev.onvoid.webrtc.internal.Timeouts;

import java.net.URI;
import java.time.Duration;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.CompletableFuture;

/**
 * Plays a WebRTC HTTP Egress endpoint. WHEP is the mirror of WHIP: it
 * receives. The {@code POST} leads to the same session model as
 * {@link Whip}.
 *
 * <pre>{@code
 *
 * Whep.from(URI.create("https://triple-ice.example/whep"))
 *     .receive(MediaKind.VIDEO, MediaKind.AUDIO)
 *     .play(rtc);
 * }</pre>
 */
public final class Whep {

	/**
	 * WHEP sets the middle flag to true, while WHIP sets it to false. WHEP also names 409 in its
	 * status set alongside 503. Extension link relations are matched under the WHEP namespace.
	 */
	private static final HttpSession.Protocol PROTOCOL = new HttpSession.Protocol(Set.of(409, 503), true, "urn:ietf:params:whep:ext:");

	private static final String PROFILE = "urn:ietf:params:whep";

	private Whep() {
	}

	/**
	 * Whether a {@code HEAD} response answers with SDP and names the WHEP
	 * profile, a {@code rel="profile"} link to {@code urn:ietf:params:whep}
	 * in a {@code Link} header.
	 */
	static boolean servesWhep(HttpCall.Response response) {
		String type = response.header("Content-Type");
		// Only the media type before any ";" is compared, so "application/sdp; charset=utf-8"
		// still matches. A missing Content-Type or a status other than 200 fails at once.
		if (response.status != 200
				|| type == null
				|| !type.split(";", 2)[0].trim().equalsIgnoreCase("application/sdp")) {
			return false;
		}
		// A one-element array lets the lambda set the result, since a captured local must be
		// effectively final. The flag is OR-ed, so any single matching link among many is enough.
		boolean[] profile = new boolean[1];
		HttpIce.forEachLink(response.headers.allValues("Link"),
				(target, parameters) -> {
					for (String relation : HttpIce.relations(parameters)) {
						profile[0] |= relation.equalsIgnoreCase("profile") && target.equalsIgnoreCase(PROFILE);
					}
				});
		return profile[0];
	}

	/**
	 * Plays the endpoint.
	 */
	public static Builder from(URI endpoint) {
		return new Builder(HttpSession.checkEndpoint(endpoint));
	}

	/**
	 * Wires an endpoint to a peer.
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
		/**
		 * Negotiation is manual, so this class drives the offer itself. Bundle is required on
		 * every peer it builds.
		 */
		private final PeerOptions.Builder options = PeerOptions.builder()
				.negotiation(Negotiation.MANUAL)
				.configure(HttpSession::requireBundle);
		/**
		 * Video and audio by default. receive() replaces the whole set rather than adding to it.
		 */
		private final Set<MediaKind> receive = EnumSet.of(MediaKind.VIDEO, MediaKind.AUDIO);
		private final Map<MediaKind, List<String>> codecs = new EnumMap<>(MediaKind.class);

		private String authorization;
		private Gathering gathering = Gathering.TRICKLE;
		private RecoveryPolicy recovery;
		private Duration timeout = Duration.ofSeconds(15);

		private Builder(URI endpoint) {
			this.endpoint = endpoint;
			// The peer name comes from the endpoint host, for example "whep-host.example". The
			// endpoint has already passed checkEndpoint.
			options.name("whep-" + endpoint.getHost());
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
		 * The STUN or TURN servers gathering works through.
		 */
		public Builder iceServer(String... urls) {
			options.iceServer(urls);
			return this;
		}

		/**
		 * Replaces the default of video and audio.
		 */
		public Builder receive(MediaKind... kinds) {
			// An empty call is rejected before clear(), so the set is never left empty. A null
			// element throws partway through, which leaves the set already cleared.
			if (kinds.length == 0) {
				throw new IllegalArgumentException("Receive at least one kind of media");
			}
			receive.clear();
			for (MediaKind kind : kinds) {
				receive.add(Objects.requireNonNull(kind, "kind"));
			}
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
		 * What the receiver does on failed or closed connection.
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
		 * The transformer applied to the received frames.
		 */
		public Builder receiveTransform(RTCEncodedFrameTransformer transform) {
			options.receiveTransform(transform);
			return this;
		}

		/**
		 * The keys to decrypt with.
		 */
		public Builder e2ee(KeyProvider keys) {
			options.e2ee(keys);
			return this;
		}

		/**
		 * Asks the endpoint whether it is WHEP, with {@code HEAD}, without
		 * creating a peer.
		 */
		public CompletableFuture<Boolean> detect(WebRtc rtc) {
			// Sends only a HEAD request and creates no peer. The answer is true only for a 200 SDP
			// response that carries the WHEP profile link.
			Objects.requireNonNull(rtc, "rtc");
			return ClientFuture.copyOf(HttpSession.head(rtc, endpoint, authorization, timeout)
					.thenApply(Whep::servesWhep));
		}

		/**
		 * Connects the endpoint. A failed start closes the peer it created.
		 */
		@SuppressWarnings("resource")
		public CompletableFuture<Session> play(WebRtc rtc) {
			Objects.requireNonNull(rtc, "rtc");
			// This writes into the shared options builder, so each play() call overwrites what the
			// previous one set.
			options.receive(receive.toArray(new MediaKind[0]));
			// Takes a snapshot of the mutable builder state, so later setter calls do not affect a
			// session that is already starting.
			String credentials = authorization;
			Duration limit = timeout;
			Map<MediaKind, List<String>> names = new EnumMap<>(codecs);

			PeerImpl peer = (PeerImpl) rtc.createPeer(options.build());
			try {
				return HttpSession.start(rtc, peer, endpoint, credentials, limit,
						peer.manual.preferCodecs(names), gathering, PROTOCOL, recovery, Session::new);
			}
			catch (RuntimeException | Error e) {
				peer.close();
				throw e;
			}
		}

	}

}
