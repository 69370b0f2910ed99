/*
 * Tests publishing over WHIP to WhipServer and holds helpers that WhepTest also uses: the PCM
 * chunk and its format, a polling until, a filter for the requests the server logged on one
 * resource, and a loopback front server for redirects or altered responses. The tests cover the
 * session's resource, extensions, ICE servers and trickled candidates, and ICE restarts made by
 * hand, by the session itself and under a recovery policy, counted as PATCHes with If-Match set to
 * *. They also cover codec order and simulcast layers, and the refusals of wrong tokens, redirects
 * and bad builder setups.
 */
package dev.onvoid.webrtc.client;

import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import dev.onvoid.webrtc.EngineControl;
import dev.onvoid.webrtc.RTCPeerConnection;
import dev.onvoid.webrtc.RTCRtpTransceiver;
import dev.onvoid.webrtc.WhipServer;
import org.junit.jupiter.api.Test;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletionException;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class WhipTest {

	/**
	 * 48 kHz mono, the format PCM is pushed in.
	 */
	static final PcmFormat FORMAT = PcmFormat.of(48000, 1);

	/** 10 ms of mono PCM whose first two samples are set. */
	static final byte[] PCM = new byte[960];

	static {
		// Only the first two samples are written, in native byte order; the rest stay zero, so
		// receivers can tell this chunk from silence by its first sample.
		ByteBuffer.wrap(PCM).order(ByteOrder.nativeOrder()).asShortBuffer().put(0, (short) 1234).put(1, (short) -4321);
	}

	/** Waits a few seconds at most for the condition, then asserts it. */
	static void until(BooleanSupplier condition) throws InterruptedException {
		// 500 checks 10 ms apart give about five seconds before the final check.
		for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
			Thread.sleep(10);
		}

		// The condition is checked once more, so a timeout fails as an assertion.
		assertTrue(condition.getAsBoolean());
	}

	/** The requests the server took with that method on that path. */
	static List<WhipServer.Request> requests(WhipServer server, String method, URI resource) {
		return server.requests().stream()
				.filter(r -> r.method().equals(method) && r.path().equals(resource.getPath())).toList();
	}

	/** Starts a server on 127.0.0.1 in front of the stand-in, answering every request with the handler. */
	static HttpServer front(HttpHandler handler) throws IOException {
		// Port 0 lets the system pick a free port, which callers read back through getAddress; a
		// backlog of 0 uses the system default.
		HttpServer front = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		front.createContext("/", handler);
		front.start();
		return front;
	}

	/**
	 * Counts ICE restarts: the PATCHes on the session's resource whose If-Match header is exactly
	 * *.
	 */
	private static long restarts(WhipServer server, Whip.Session session) {
		return requests(server, "PATCH", session.resource()).stream()
				.filter(r -> "*".equals(r.headers().get("If-Match"))).count();
	}

	private static String ufrag(Peer peer) {
		String sdp = Calls.await(peer.withNative(c -> c.getLocalDescription().sdp));
		// The a=ice-ufrag line changes on an ICE restart, so comparing it before and after shows
		// that one happened.
		return sdp.lines().filter(l -> l.startsWith("a=ice-ufrag:")).findFirst().orElseThrow();
	}

	/** The name of the first codec in the section of a kind. */
	private static String firstCodec(String sdp, String kind) {
		// Takes the first a=rtpmap after the m= line of the kind and returns the text between its
		// first space and its first slash; for example, a=rtpmap:96 H264/90000 gives H264. If the
		// kind has no section, indexOf gives -1 and substring throws
		// StringIndexOutOfBoundsException.
		String section = sdp.substring(sdp.indexOf("m=" + kind));
		String rtpmap = section.substring(section.indexOf("a=rtpmap:"));
		return rtpmap.substring(rtpmap.indexOf(' ') + 1, rtpmap.indexOf('/'));
	}

	@Test
	void publishesToTheServerAndDeletesTheSession() throws Exception {
		try (WebRtc rtc = Calls.runtime(); WhipServer server = WhipServer.start("secret")) {
			CustomVideo video = rtc.media().customVideo("camera");
			CustomAudio audio = rtc.media().customAudio("voice");
			Whip.Session session = Calls.await(Whip.to(server.whip("live")).track(video).track(audio)
					.bearerToken("secret").publish(rtc));

			// The server names the first resource /resource/1 and advertises a server-sent-events
			// extension beneath it.
			assertEquals(server.whip("live").resolve("/resource/1"), session.resource());
			assertEquals(Map.of("urn:ietf:params:whip:ext:core:server-sent-events",
					server.whip("live").resolve("/resource/1/events")), session.extensions());
			assertEquals(List.of("stun:127.0.0.1:3478"),
					Calls.await(session.peer().withNative(c -> c.getConfiguration().iceServers.get(0).urls)));
			// Trickled candidates must arrive in a PATCH whose body holds a=candidate: lines and
			// whose If-Match is the quoted value 1.1.
			until(() -> requests(server, "PATCH", session.resource()).stream()
					.anyMatch(r -> r.body().contains("a=candidate:") && "\"1.1\"".equals(r.headers().get("If-Match"))));

			// Media is pushed, up to 300 rounds, until the server has counted at least one video
			// frame and one audio chunk.
			for (int i = 0; i < 300 && (server.videoFrames("live") == 0 || server.audioChunks("live") == 0); i++) {
				audio.push(PCM, FORMAT);
				Calls.push(video, 100);
			}

			assertTrue(server.videoFrames("live") > 0 && server.audioChunks("live") > 0);
			// Closing the session sends a DELETE that carries the same bearer token as the
			// publish.
			Calls.await(session.closeAsync());
			assertEquals("Bearer secret",
					requests(server, "DELETE", session.resource()).get(0).headers().get("Authorization"));
		}
	}

	@Test
	void iceRestartsByHandByItselfAndUnderAPolicy() throws Exception {
		// Short engine timeouts make a blocked connection fail quickly; the finally block sets
		// them back to one and five seconds so later tests run with those.
		EngineControl.timeouts(Duration.ofMillis(100), Duration.ofMillis(300));

		try (WebRtc rtc = Calls.runtime(); WhipServer server = WhipServer.start()) {
			Whip.Session session = Calls.await(Whip.to(server.whip("live")).track(rtc.media().customVideo("camera"))
					.publish(rtc));
			String before = ufrag(session.peer());
			Calls.await(session.restartIce());
			assertNotEquals(before, ufrag(session.peer()));
			// A manual restartIce gives a new ufrag and exactly one PATCH with If-Match set to *.
			assertEquals(1, restarts(server, session));

			// Blocked, the connection fails and the session restarts ICE by itself.
			RTCPeerConnection connection = Calls.await(session.peer().withNative(c -> c));
			// Blocking the native connection makes it fail; the session's own restart shows up as
			// the second such PATCH, and after unblocking the peer reconnects.
			EngineControl.block(connection);
			until(() -> restarts(server, session) == 2);
			EngineControl.unblock(connection);
			until(() -> session.peer().state() == PeerState.CONNECTED);

			List<RecoveryEvent.State> events = new CopyOnWriteArrayList<>();
			// A second session, on another stream, carries a recovery policy with a 50 ms grace
			// and records the state of each event.
			Whip.Session recovered = Calls.await(Whip.to(server.whip("other"))
					.track(rtc.media().customVideo("camera"))
					.recovery(RecoveryPolicy.builder().grace(Duration.ofMillis(50)).onEvent(e -> events.add(e.state()))
							.build())
					.publish(rtc));
			RTCPeerConnection second = Calls.await(recovered.peer().withNative(c -> c));
			EngineControl.block(second);
			until(() -> restarts(server, recovered) == 1);
			EngineControl.unblock(second);
			until(() -> events.contains(RecoveryEvent.State.RECOVERED));
			// The policy reports WAITING and then ATTEMPTING before it reaches RECOVERED.
			assertEquals(List.of(RecoveryEvent.State.WAITING, RecoveryEvent.State.ATTEMPTING), events.subList(0, 2));
		}
		finally {
			EngineControl.timeouts(Duration.ofSeconds(1), Duration.ofSeconds(5));
		}
	}

	@Test
	void namedCodecsComeFirstAndSimulcastSendsThreeLayers() {
		try (WebRtc rtc = Calls.runtime(); WhipServer server = WhipServer.start()) {
			// H264 is named twice, once bare and once with its media type, and both must yield a
			// single H264 at the head of the video section.
			Whip.Session session = Calls.await(Whip.to(server.whip("live")).track(rtc.media().customVideo("camera"))
					.track(rtc.media().customAudio("voice")).videoCodecs("h264", "video/H264").audioCodecs("audio/PCMU")
					.simulcast().publish(rtc));
			// The first request the server logged is the POST that carries the offer.
			String offer = server.requests().get(0).body();

			assertEquals("H264", firstCodec(offer, "video"));
			// Splitting on " H264/" gives one more piece than there are matches, so the assertion
			// demands exactly one.
			assertEquals(1, offer.split(" H264/").length - 1);
			assertEquals("PCMU", firstCodec(offer, "audio"));
			assertTrue(offer.contains("a=simulcast:send f;h;q"));
			List<String> layers = Calls.await(session.peer().withNative(c -> {
				List<String> found = new ArrayList<>();

				// For every video transceiver, the sender's encodings are collected as rid and
				// scale, expecting scale-down factors of 1, 2 and 4.
				for (RTCRtpTransceiver t : c.getTransceivers()) {
					if (t.getSender().getTrack().getKind().equals("video")) {
						t.getSender().getParameters().encodings
								.forEach(e -> found.add(e.rid + " " + e.scaleResolutionDownBy));
					}
				}

				return found;
			}));
			assertEquals(List.of("f 1.0", "h 2.0", "q 4.0"), layers);

			// An unknown codec name makes publishing fail with a ConfigurationException.
			CompletionException unknown = assertThrows(CompletionException.class, () -> Calls.await(
					Whip.to(server.whip("live")).track(rtc.media().customVideo("camera")).videoCodecs("VP7")
							.publish(rtc)));
			assertInstanceOf(ConfigurationException.class, unknown.getCause());
		}
	}

	@Test
	void wrongTokensAndWrongSetupsAreRefused() throws Exception {
		try (WebRtc rtc = Calls.runtime(); WhipServer server = WhipServer.start("secret")) {
			CustomAudio audio = rtc.media().customAudio("voice");
			CompletionException error = assertThrows(CompletionException.class, () -> Calls.await(
					Whip.to(server.whip("live")).track(audio).bearerToken("wrong").publish(rtc)));
			// The title and detail of the 401 response are carried on the HttpStatusException.
			HttpStatusException status = assertInstanceOf(HttpStatusException.class, error.getCause());
			assertEquals(401, status.status());
			assertEquals("Unauthorized", status.title());
			assertEquals("The bearer token is missing or wrong", status.detail());

			// A redirect to another origin takes no token along, so the server refuses the offer.
			HttpServer front = front(exchange -> {
				exchange.getResponseHeaders().add("Location",
						"http://localhost:" + server.whip("live").getPort() + "/whip/live");
				// A length of -1 sends the 307 with no body.
				exchange.sendResponseHeaders(307, -1);
				exchange.close();
			});
			try {
				URI redirecting = URI.create("http://127.0.0.1:" + front.getAddress().getPort() + "/whip/live");
				error = assertThrows(CompletionException.class, () -> Calls.await(
						Whip.to(redirecting).track(audio).bearerToken("secret").publish(rtc)));
				assertEquals(401, assertInstanceOf(HttpStatusException.class, error.getCause()).status());
			}
			finally {
				front.stop(0);
			}

			// Whip.to refuses this URI with IllegalArgumentException before anything is published.
			assertThrows(IllegalArgumentException.class, () -> Whip.to(URI.create("http://example.com/whip")));
			Whip.Builder builder = Whip.to(server.whip("live"));
			// Publishing with no track is an IllegalStateException, two audio tracks are an
			// IllegalArgumentException, and so is calling videoCodecs with no names.
			assertThrows(IllegalStateException.class, () -> builder.publish(rtc));
			builder.track(audio).track(rtc.media().customAudio("second"));
			assertThrows(IllegalArgumentException.class, () -> builder.publish(rtc));
			assertThrows(IllegalArgumentException.class, builder::videoCodecs);
		}
	}
}
