/*
 * Tests WHEP playback against WhipServer. A stream published over WHIP is played back and checked
 * frame by frame three ways: with a plain answer, with the server sending a counter-offer that the
 * client answers by PATCH, and through a front server whose counter-offer has already expired. A
 * second test checks endpoint detection, for a real endpoint, for another path, and after the
 * server has stopped.
 */
package dev.onvoid.webrtc.client;

import com.sun.net.httpserver.HttpServer;
import dev.onvoid.webrtc.WhipServer;
import dev.onvoid.webrtc.media.video.I420Buffer;
import org.junit.jupiter.api.Test;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.atomic.AtomicReference;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class WhepTest {

	/** Pushes video and audio until the player's tracks give back a frame and a chunk as pushed. */
	private static void playsAsPushed(Peer player, CustomVideo video, CustomAudio audio) throws Exception {
		// The frame future holds width, height and first luma byte, so a single assertArrayEquals
		// checks all three.
		CompletableFuture<int[]> frame = new CompletableFuture<>();
		CompletableFuture<byte[]> chunk = new CompletableFuture<>();
		// Any track that is not video is treated as audio; audio chunks whose first sample is zero
		// are skipped.
		player.onTrack(track -> {
			if (track.isVideo()) {
				track.asVideo().onFrame(f -> {
					I420Buffer i420 = f.buffer.toI420();
					frame.complete(new int[] { i420.getWidth(), i420.getHeight(), i420.getDataY().get(0) & 0xFF });
				});
			}
			else {
				track.asAudio().onAudio(c -> {
					if (c.samples()[0] != 0) {
						chunk.complete(c.samples());
					}
				});
			}
		});

		// Pushing stops once both futures are done, or after 300 rounds.
		for (int i = 0; i < 300 && !(frame.isDone() && chunk.isDone()); i++) {
			audio.push(WhipTest.PCM, WhipTest.FORMAT);
			Calls.push(video, 200);
		}

		// The expected luma of 200 is the value passed to Calls.push above.
		assertArrayEquals(new int[] { 64, 48, 200 }, Calls.await(frame));
		assertArrayEquals(WhipTest.PCM, Calls.await(chunk));
	}

	@Test
	void playsWhatIsPublishedAlsoAfterACounterOffer() throws Exception {
		try (WebRtc rtc = Calls.runtime(); WhipServer server = WhipServer.start()) {
			CustomVideo video = rtc.media().customVideo("camera");
			CustomAudio audio = rtc.media().customAudio("voice");
			Calls.await(Whip.to(server.whip("live")).track(video).track(audio).publish(rtc));

			Whep.Session session = Calls.await(Whep.from(server.whep("live")).play(rtc));
			playsAsPushed(session.peer(), video, audio);

			server.counterOffer(true);
			Whep.Session countered = Calls.await(Whep.from(server.whep("live")).play(rtc));
			// The counter-offer session must have sent a PATCH on its resource with an SDP
			// Content-Type.
			assertEquals("application/sdp", WhipTest.requests(server, "PATCH", countered.resource()).get(0)
					.headers().get("Content-Type"));
			playsAsPushed(countered.peer(), video, audio);

			// A counter-offer past its validity is not answered, and the session it made is deleted.
			AtomicReference<String> created = new AtomicReference<>();
			// The front forwards the offer to the real endpoint, relays the Location of the
			// session created there, and answers 406 with a valid-until long in the past, so the
			// client sees an expired counter-offer.
			HttpServer front = WhipTest.front(exchange -> {
				HttpResponse<byte[]> counter = HttpClient.newHttpClient().sendAsync(
						HttpRequest.newBuilder(server.whep("live")).header("Content-Type", "application/sdp")
								.POST(HttpRequest.BodyPublishers.ofByteArray(exchange.getRequestBody().readAllBytes()))
								.build(), HttpResponse.BodyHandlers.ofByteArray()).join();
				// The Location of the forwarded session is kept so that the DELETE on it can be
				// looked for later.
				created.set(counter.headers().firstValue("Location").orElseThrow());
				exchange.getResponseHeaders().add("Location", server.whep("live").resolve(created.get()).toString());
				exchange.getResponseHeaders().add("Content-Type",
						"application/sdp; valid-until=\"Tue, 3 Jun 2008 11:05:30 GMT\"");
				exchange.sendResponseHeaders(406, counter.body().length);
				exchange.getResponseBody().write(counter.body());
				exchange.close();
			});
			try {
				URI expiring = URI.create("http://127.0.0.1:" + front.getAddress().getPort() + "/whep/live");
				CompletionException error = assertThrows(CompletionException.class,
						() -> Calls.await(Whep.from(expiring).play(rtc)));
				// The cause's message is passed to the assertion so that a failure shows it.
				assertTrue(error.getCause().getMessage().contains("expired"), error.getCause().getMessage());
				// The client must delete the session that the expired counter-offer created; until
				// polls for that DELETE rather than expecting it at once.
				WhipTest.until(() -> !WhipTest.requests(server, "DELETE", URI.create(created.get())).isEmpty());
			}
			finally {
				// stop(0) shuts the front down at once, even when an assertion above has failed.
				front.stop(0);
			}
		}
	}

	@Test
	void detectsTheWhepEndpoint() {
		try (WebRtc rtc = Calls.runtime()) {
			URI endpoint;

			try (WhipServer server = WhipServer.start()) {
				endpoint = server.whep("live");
				assertTrue(Calls.await(Whep.from(endpoint).detect(rtc)));
				// A path on the same server that is not a WHEP endpoint detects as false, not as
				// an error.
				assertFalse(Calls.await(Whep.from(endpoint.resolve("/elsewhere")).detect(rtc)));
			}

			// Once the server is closed, detection fails with a WebRtcException instead of
			// returning false.
			CompletionException error = assertThrows(CompletionException.class,
					() -> Calls.await(Whep.from(endpoint).detect(rtc)));
			assertInstanceOf(WebRtcException.class, error.getCause());
		}
	}
}
