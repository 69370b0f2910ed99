// Stand-in for a WHIP/WHEP media server: HTTP on 127.0.0.1 in this JVM (the JDK's
// com.sun.net.httpserver), answering offers with peer connections of the engine stand-in, taking
// trickle ICE and ICE restarts by PATCH, and relaying what is published over WHIP on a stream name
// to the WHEP players of that name. Tests and tries start and stop it; it carries no real media.
package dev.onvoid.webrtc;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import dev.onvoid.webrtc.media.MediaStreamTrack;
import dev.onvoid.webrtc.media.audio.AudioDataAccess;
import dev.onvoid.webrtc.media.audio.AudioTrack;
import dev.onvoid.webrtc.media.audio.CustomAudioSource;
import dev.onvoid.webrtc.media.video.CustomVideoSource;
import dev.onvoid.webrtc.media.video.VideoTrack;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Consumer;

/**
 * A WHIP and WHEP server on 127.0.0.1 with a free port. Publish to {@link #whip(String)}, play
 * from {@link #whep(String)}; {@link #close()} stops it. Sessions live under {@code /resource/N}.
 */
public final class WhipServer implements AutoCloseable {

	/** One request as the server saw it: the headers Authorization, If-Match, Content-Type, Accept. */
	public record Request(String method, String path, Map<String, String> headers, String body) {
	}

	private static final String SDP = "application/sdp";
	private static final String FRAGMENT = "application/trickle-ice-sdpfrag";
	private static final String ICE_SERVER = "stun:127.0.0.1:3478";

	/** How long one step of the engine may take. */
	private static final long STEP_SECONDS = 5;

	private final HttpServer http;
	private final ExecutorService threads = Executors.newFixedThreadPool(4, task -> {
		Thread thread = new Thread(task, "whip-server-stand-in");
		thread.setDaemon(true);
		return thread;
	});
	private final PeerConnectionFactory factory = new PeerConnectionFactory();
	private final String token;
	private final Map<String, Stream> streams = new ConcurrentHashMap<>();
	private final Map<String, Session> sessions = new ConcurrentHashMap<>();
	private final List<Request> requests = new CopyOnWriteArrayList<>();
	private final AtomicInteger ids = new AtomicInteger();
	private volatile boolean counterOffer;

	private WhipServer(String token) throws IOException {
		this.token = token;
		http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		http.createContext("/", this::handle);
		http.setExecutor(threads);
		http.start();
	}

	/** Starts a server that takes every request. */
	public static WhipServer start() {
		return start(null);
	}

	/** Starts a server that takes only requests with {@code Authorization: Bearer <token>}. */
	public static WhipServer start(String token) {
		try {
			return new WhipServer(token);
		}
		catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	/** The WHIP endpoint of a stream name. */
	public URI whip(String stream) {
		return base().resolve("/whip/" + stream);
	}

	/** The WHEP endpoint of a stream name. */
	public URI whep(String stream) {
		return base().resolve("/whep/" + stream);
	}

	/** Makes WHEP offers get a 406 counter-offer of the server's own, to be answered by PATCH. */
	public void counterOffer(boolean counter) {
		counterOffer = counter;
	}

	/** The requests so far, in order of arrival. */
	public List<Request> requests() {
		return List.copyOf(requests);
	}

	/** The video frames received from the latest publisher of a stream. */
	public long videoFrames(String stream) {
		Stream s = streams.get(stream);
		return s != null ? s.videoFrames.get() : 0;
	}

	/** The chunks of PCM received from the latest publisher of a stream. */
	public long audioChunks(String stream) {
		Stream s = streams.get(stream);
		return s != null ? s.audioChunks.get() : 0;
	}

	/** Stops the server and closes its sessions. */
	@Override
	public void close() {
		http.stop(0);
		threads.shutdownNow();
		sessions.values().forEach(session -> session.connection.close());
		sessions.clear();
		streams.values().forEach(Stream::dispose);
		streams.clear();
		factory.dispose();
	}

	private URI base() {
		return URI.create("http://127.0.0.1:" + http.getAddress().getPort() + "/");
	}

	// === HTTP ==================================================================================

	private void handle(HttpExchange exchange) throws IOException {
		try (exchange) {
			String method = exchange.getRequestMethod();
			String path = exchange.getRequestURI().getPath();
			String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
			Map<String, String> headers = new LinkedHashMap<>();

			for (String name : List.of("Authorization", "If-Match", "Content-Type", "Accept")) {
				String value = exchange.getRequestHeaders().getFirst(name);

				if (value != null) {
					headers.put(name, value);
				}
			}

			requests.add(new Request(method, path, headers, body));

			if (token != null && !("Bearer " + token).equals(headers.get("Authorization"))) {
				exchange.getResponseHeaders().add("WWW-Authenticate", "Bearer");
				problem(exchange, 401, "Unauthorized", "The bearer token is missing or wrong");
				return;
			}

			String[] parts = path.split("/");
			String kind = parts.length == 3 ? parts[1] : "";
			Session session = kind.equals("resource") ? sessions.get(parts[2]) : null;

			try {
				if (method.equals("POST") && (kind.equals("whip") || kind.equals("whep"))) {
					offer(exchange, kind.equals("whip"), parts[2], headers, body);
				}
				else if (method.equals("HEAD") && kind.equals("whep")) {
					exchange.getResponseHeaders().add("Content-Type", SDP);
					exchange.getResponseHeaders().add("Link", "<urn:ietf:params:whep>; rel=\"profile\"");
					exchange.sendResponseHeaders(200, -1);
				}
				else if (session != null) {
					// One request at a time per session, so a restart and a trickle do not interleave.
					synchronized (session) {
						resource(exchange, method, session, headers, body);
					}
				}
				else {
					problem(exchange, 404, "Not Found", "Nothing is served at " + path);
				}
			}
			catch (RuntimeException e) {
				problem(exchange, 400, "Bad Request", String.valueOf(e.getMessage()));
			}
		}
	}

	private void offer(HttpExchange exchange, boolean whip, String name, Map<String, String> headers, String body)
			throws IOException {
		if (!isType(headers.get("Content-Type"), SDP)) {
			problem(exchange, 415, "Unsupported Media Type", "An offer is sent as " + SDP);
			return;
		}

		Stream stream = streams.computeIfAbsent(name, Stream::new);
		Session session = new Session(String.valueOf(ids.incrementAndGet()), whip ? stream : null);
		boolean counter = !whip && counterOffer;
		String sdp;

		try {
			sdp = counter ? session.counterOffer(stream, name, body) : session.answer(stream, name, body);
		}
		catch (RuntimeException e) {
			session.connection.close();
			throw e;
		}

		sessions.put(session.id, session);

		if (whip) {
			stream.videoFrames.set(0);
			stream.audioChunks.set(0);
			stream.publisher = session;
		}

		String prefix = whip ? "urn:ietf:params:whip:ext:" : "urn:ietf:params:whep:ext:";
		exchange.getResponseHeaders().add("Location", "/resource/" + session.id);
		exchange.getResponseHeaders().add("ETag", session.etag());
		exchange.getResponseHeaders().add("Content-Type", SDP);
		exchange.getResponseHeaders().add("Link", "<" + ICE_SERVER + ">; rel=\"ice-server\"");
		exchange.getResponseHeaders().add("Link", "</resource/" + session.id + "/events>; rel=\"" + prefix
				+ "core:server-sent-events\"");
		send(exchange, counter ? 406 : 201, sdp);
	}

	private void resource(HttpExchange exchange, String method, Session session, Map<String, String> headers,
			String body) throws IOException {
		if (method.equals("DELETE")) {
			sessions.remove(session.id);
			session.connection.close();
			exchange.sendResponseHeaders(204, -1);
			return;
		}

		if (!method.equals("PATCH")) {
			exchange.getResponseHeaders().add("Allow", "PATCH, DELETE");
			problem(exchange, 405, "Method Not Allowed", method + " is not taken here");
			return;
		}

		String type = headers.get("Content-Type");
		String match = headers.get("If-Match");

		if (isType(type, SDP)) {
			// The answer to a counter-offer.
			session.remote(new RTCSessionDescription(RTCSdpType.ANSWER, body));
			exchange.getResponseHeaders().add("ETag", session.etag());
			exchange.sendResponseHeaders(204, -1);
		}
		else if (!isType(type, FRAGMENT)) {
			problem(exchange, 415, "Unsupported Media Type", "A PATCH is sent as " + FRAGMENT);
		}
		else if ("*".equals(match)) {
			String fragment = session.restart(value(body, "a=ice-ufrag:"), value(body, "a=ice-pwd:"));
			exchange.getResponseHeaders().add("ETag", session.etag());
			exchange.getResponseHeaders().add("Content-Type", FRAGMENT);
			send(exchange, 200, fragment);
		}
		else if (match != null && !match.equals(session.etag())) {
			problem(exchange, 412, "Precondition Failed", "The session's ETag is " + session.etag());
		}
		else {
			session.trickle(value(body, "a=mid:"), body);
			exchange.sendResponseHeaders(204, -1);
		}
	}

	private static void problem(HttpExchange exchange, int status, String title, String detail) throws IOException {
		exchange.getResponseHeaders().add("Content-Type", "application/problem+json");
		String text = detail.replace("\\", "/").replace("\"", "'").replaceAll("[\\r\\n\\t]", " ");
		send(exchange, status, "{\"title\":\"" + title + "\",\"detail\":\"" + text + "\"}");
	}

	private static void send(HttpExchange exchange, int status, String body) throws IOException {
		byte[] bytes = body.getBytes(StandardCharsets.UTF_8);

		if (exchange.getRequestMethod().equals("HEAD")) {
			exchange.sendResponseHeaders(status, -1);
			return;
		}

		exchange.sendResponseHeaders(status, bytes.length);
		exchange.getResponseBody().write(bytes);
	}

	private static boolean isType(String header, String type) {
		return header != null && header.split(";", 2)[0].trim().equalsIgnoreCase(type);
	}

	/** The value of the first line of a description that starts with the prefix, or {@code null}. */
	private static String value(String sdp, String prefix) {
		return sdp.lines().filter(line -> line.startsWith(prefix)).map(line -> line.substring(prefix.length()).trim())
				.findFirst().orElse(null);
	}

	// === streams and sessions ==================================================================

	/** What is published on a stream name: tracks that send what the latest WHIP session receives. */
	private final class Stream {

		final CustomVideoSource videoSource = new CustomVideoSource();
		final CustomAudioSource audioSource = new CustomAudioSource();
		final VideoTrack video;
		final AudioTrack audio;
		final AtomicLong videoFrames = new AtomicLong();
		final AtomicLong audioChunks = new AtomicLong();
		volatile Session publisher;

		Stream(String name) {
			video = factory.createVideoTrack("video-" + name, videoSource);
			audio = factory.createAudioTrack("audio-" + name, audioSource);
		}

		MediaStreamTrack track(String kind) {
			return kind.equals("audio") ? audio : video;
		}

		void dispose() {
			video.dispose();
			audio.dispose();
			videoSource.dispose();
			audioSource.dispose();
		}
	}

	/** One WHIP or WHEP session: its peer connection and the generation of its ETag. */
	private final class Session implements PeerConnectionObserver {

		final String id;
		final RTCPeerConnection connection;
		/** The stream it publishes to, or {@code null} for a player. */
		final Stream publishes;
		final AtomicInteger generation = new AtomicInteger(1);

		Session(String id, Stream publishes) {
			this.id = id;
			this.publishes = publishes;
			connection = factory.createPeerConnection(new RTCConfiguration(), this);
		}

		/** Answers an offer; a player's answer sends the stream's tracks of the kinds it asks for. */
		String answer(Stream stream, String name, String offer) {
			remote(new RTCSessionDescription(RTCSdpType.OFFER, offer));

			if (publishes == null) {
				for (String kind : List.of("audio", "video")) {
					if (offer.contains("\nm=" + kind + " ")) {
						connection.addTrack(stream.track(kind), List.of(name));
					}
				}
			}

			return local(create(observer -> connection.createAnswer(new RTCAnswerOptions(), observer))).sdp;
		}

		/** The server's own offer to a player, sending the kinds its offer asked for. */
		String counterOffer(Stream stream, String name, String offer) {
			for (String kind : List.of("audio", "video")) {
				if (offer.contains("\nm=" + kind + " ")) {
					RTCRtpTransceiverInit init = new RTCRtpTransceiverInit();
					init.direction = RTCRtpTransceiverDirection.SEND_ONLY;
					init.streamIds.add(name);
					connection.addTransceiver(stream.track(kind), init);
				}
			}

			return local(create(observer -> connection.createOffer(new RTCOfferOptions(), observer))).sdp;
		}

		String etag() {
			return "\"" + id + "." + generation.get() + "\"";
		}

		/** Relays the tracks a publisher sends into its stream, while it is the latest publisher. */
		@Override
		public void onTrack(RTCRtpTransceiver transceiver) {
			Stream stream = publishes;

			if (stream == null) {
				return;
			}

			MediaStreamTrack track = transceiver.getReceiver().getTrack();

			if (track instanceof VideoTrack video) {
				video.addSink(frame -> {
					if (stream.publisher == this) {
						stream.videoFrames.incrementAndGet();
						stream.videoSource.pushFrame(frame);
					}

					frame.release();
				});
			}
			else if (track instanceof AudioTrack audio) {
				audio.addSink((data, bits, rate, channels, frames) -> {
					if (stream.publisher == this) {
						stream.audioChunks.incrementAndGet();
						stream.audioSource.pushAudio(data, bits, rate, channels, frames);
					}
				}, AudioDataAccess.COPY);
			}
		}

		/** Adds the candidates of a trickled fragment; the engine refuses those of another generation. */
		void trickle(String mid, String fragment) {
			AddIceCandidateObserver ignored = new AddIceCandidateObserver() {

				@Override
				public void onSuccess() {
				}

				@Override
				public void onFailure(String error) {
				}
			};

			fragment.lines().filter(line -> line.startsWith("a=candidate:")).forEach(line ->
					connection.addIceCandidate(new RTCIceCandidate(mid, 0, line.substring(2)), ignored));
		}

		/**
		 * Restarts ICE with the client's new credentials.
		 *
		 * @return the fragment with the server's new credentials and candidates
		 */
		String restart(String ufrag, String pwd) {
			if (ufrag == null || pwd == null) {
				throw new IllegalArgumentException("The restart names no a=ice-ufrag and a=ice-pwd");
			}

			RTCSessionDescription remote = connection.getRemoteDescription();
			String rewritten = remote.sdp.replaceAll("a=ice-ufrag:[^\r\n]*", "a=ice-ufrag:" + ufrag)
					.replaceAll("a=ice-pwd:[^\r\n]*", "a=ice-pwd:" + pwd)
					.replaceAll("a=(candidate:[^\r\n]*|end-of-candidates)\r?\n", "");
			RTCSessionDescription local;

			if (remote.sdpType == RTCSdpType.OFFER) {
				remote(new RTCSessionDescription(RTCSdpType.OFFER, rewritten));
				local = local(create(observer -> connection.createAnswer(new RTCAnswerOptions(), observer)));
			}
			else {
				// The server offered last: a new offer of its own, answered by the client's new
				// credentials.
				connection.restartIce();
				local(create(observer -> connection.createOffer(new RTCOfferOptions(), observer)));
				remote(new RTCSessionDescription(RTCSdpType.ANSWER, rewritten));
				local = connection.getLocalDescription();
			}

			generation.incrementAndGet();
			StringBuilder fragment = new StringBuilder();
			fragment.append("a=ice-ufrag:").append(value(local.sdp, "a=ice-ufrag:")).append("\r\n");
			fragment.append("a=ice-pwd:").append(value(local.sdp, "a=ice-pwd:")).append("\r\n");
			local.sdp.lines().filter(line -> line.startsWith("a=candidate:"))
					.forEach(line -> fragment.append(line).append("\r\n"));
			return fragment.append("a=end-of-candidates\r\n").toString();
		}

		RTCSessionDescription create(Consumer<CreateSessionDescriptionObserver> call) {
			CompletableFuture<RTCSessionDescription> created = new CompletableFuture<>();
			call.accept(new CreateSessionDescriptionObserver() {

				@Override
				public void onSuccess(RTCSessionDescription description) {
					created.complete(description);
				}

				@Override
				public void onFailure(String error) {
					created.completeExceptionally(new IllegalStateException(error));
				}
			});
			return join(created);
		}

		/** Applies a local description and returns it with the candidates gathered for it. */
		RTCSessionDescription local(RTCSessionDescription description) {
			join(applied(observer -> connection.setLocalDescription(description, observer)));
			long end = System.nanoTime() + TimeUnit.SECONDS.toNanos(STEP_SECONDS);

			while (connection.getIceGatheringState() != RTCIceGatheringState.COMPLETE && System.nanoTime() < end) {
				sleep();
			}

			return connection.getLocalDescription();
		}

		void remote(RTCSessionDescription description) {
			join(applied(observer -> connection.setRemoteDescription(description, observer)));
		}

		private CompletableFuture<Void> applied(Consumer<SetSessionDescriptionObserver> call) {
			CompletableFuture<Void> applied = new CompletableFuture<>();
			call.accept(new SetSessionDescriptionObserver() {

				@Override
				public void onSuccess() {
					applied.complete(null);
				}

				@Override
				public void onFailure(String error) {
					applied.completeExceptionally(new IllegalStateException(error));
				}
			});
			return applied;
		}
	}

	private static <T> T join(CompletableFuture<T> future) {
		try {
			return future.get(STEP_SECONDS, TimeUnit.SECONDS);
		}
		catch (InterruptedException e) {
			Thread.currentThread().interrupt();
			throw new IllegalStateException("Interrupted");
		}
		catch (Exception e) {
			throw new IllegalStateException(e.getCause() != null ? e.getCause().getMessage() : e.toString());
		}
	}

	private static void sleep() {
		try {
			Thread.sleep(10);
		}
		catch (InterruptedException e) {
			Thread.currentThread().interrupt();
			throw new IllegalStateException("Interrupted");
		}
	}
}
