/*
 * Tests a peer's connection recovery under a RecoveryPolicy. EngineControl.block cuts the peer's
 * network path, and the policy's events land in a queue that next reads in order. The tests check
 * recovery once the path returns, the backoff between attempts with new ICE servers per attempt
 * until EXHAUSTED, that a failure cuts the grace period short, and that bad policies are refused.
 * Engine timeouts are shortened before each test and set back after it.
 */
package dev.onvoid.webrtc.client;

import dev.onvoid.webrtc.EngineControl;
import dev.onvoid.webrtc.RTCIceServer;
import dev.onvoid.webrtc.RTCPeerConnection;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import java.time.Duration;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.Function;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class IceRecoveryTest {

	/**
	 * JUnit makes a new instance for each test, so every test starts with an empty event queue.
	 */
	private final LinkedBlockingQueue<RecoveryEvent> events = new LinkedBlockingQueue<>();

	@BeforeEach
	void shortTimeouts() {
		// Engine timeouts go to 200 ms and 600 ms here and back to 1 s and 5 s afterwards, so the
		// shared engine is left as found.
		EngineControl.timeouts(Duration.ofMillis(200), Duration.ofMillis(600));
	}

	@AfterEach
	void defaultTimeouts() {
		EngineControl.timeouts(Duration.ofSeconds(1), Duration.ofSeconds(5));
	}

	private RecoveryPolicy.Builder policy() {
		// A 100 ms grace, backoff from 100 to 200 ms, a 300 ms attempt timeout, three attempts,
		// and events sent into the queue; tests may still override values on the returned builder.
		return RecoveryPolicy.builder().grace(Duration.ofMillis(100)).backoff(Duration.ofMillis(100),
				Duration.ofMillis(200)).attemptTimeout(Duration.ofMillis(300)).maxAttempts(3).onEvent(events::add);
	}

	private RecoveryEvent next(RecoveryEvent.State state, int attempt) throws InterruptedException {
		// Waits up to 5 s; a null from poll makes the next line throw, which fails the test.
		RecoveryEvent event = events.poll(5, TimeUnit.SECONDS);
		// Comparing "STATE attempt" strings puts both the expected and actual pair into the
		// failure message.
		assertEquals(state + " " + attempt, event.state() + " " + event.attempt());
		return event;
	}

	private static RTCPeerConnection connection(Peer peer) {
		// The identity function returns the native connection itself from the peer.
		return Calls.await(peer.withNative(Function.identity()));
	}

	@Test
	void aRestartRecoversTheConnectionOnceThePathIsBack() throws Exception {
		try (WebRtc rtc = Calls.runtime()) {
			Peer[] peers = Calls.connected(rtc, PeerOptions.builder().recovery(policy().build()), PeerOptions.builder());
			DataChannel channel = Calls.await(peers[0].createChannel("after").whenOpen());
			CompletableFuture<DataChannel> remote = new CompletableFuture<>();
			// Only the channel labelled "after" completes the future.
			peers[1].onChannel(c -> {
				if (c.label().equals("after")) {
					remote.complete(c);
				}
			});
			// Cutting the path starts the grace period, reported as WAITING with attempt 0.
			EngineControl.block(connection(peers[0]));

			next(RecoveryEvent.State.WAITING, 0);
			next(RecoveryEvent.State.ATTEMPTING, 1);
			EngineControl.unblock(connection(peers[0]));

			// Drains events until RECOVERED; an EXHAUSTED event on the way fails the test.
			for (RecoveryEvent event = events.poll(5, TimeUnit.SECONDS); event.state() != RecoveryEvent.State.RECOVERED;
					event = events.poll(5, TimeUnit.SECONDS)) {
				assertTrue(event.state() != RecoveryEvent.State.EXHAUSTED);
			}

			assertEquals(PeerState.CONNECTED, peers[0].state());
			CompletableFuture<String> message = new CompletableFuture<>();
			Calls.await(remote).onMessage(m -> message.complete(m.text()));
			// The channel opened before the path was cut still carries a message after recovery.
			Calls.await(channel.send("still here"));
			assertEquals("still here", Calls.await(message));
		}
	}

	@Test
	void attemptsBackOffUntilExhaustedWithTheServersOfEachAttempt() throws Exception {
		try (WebRtc rtc = Calls.runtime()) {
			List<Integer> asked = new CopyOnWriteArrayList<>();
			// Called once per attempt with its number, giving stun ports 3001, 3002 and 3003.
			RecoveryPolicy policy = policy().iceServers(attempt -> {
				asked.add(attempt);
				RTCIceServer server = new RTCIceServer();
				server.urls.add("stun:127.0.0.1:" + (3000 + attempt));
				return CompletableFuture.completedFuture(List.of(server));
			}).build();
			Peer[] peers = Calls.connected(rtc, PeerOptions.builder().recovery(policy), PeerOptions.builder());
			EngineControl.block(connection(peers[0]));

			next(RecoveryEvent.State.WAITING, 0);
			long[] started = new long[3];

			for (int attempt = 1; attempt <= 3; attempt++) {
				next(RecoveryEvent.State.ATTEMPTING, attempt);
				started[attempt - 1] = System.nanoTime();
				// Attempts 1 and 2 end RETRYING and attempt 3, the last one allowed, ends
				// EXHAUSTED.
				next(attempt < 3 ? RecoveryEvent.State.RETRYING : RecoveryEvent.State.EXHAUSTED, attempt);
			}

			// Each attempt waits its timeout, then the backoff: 100 ms before the second, 200 ms
			// before the third.
			long first = TimeUnit.NANOSECONDS.toMillis(started[1] - started[0]);
			long second = TimeUnit.NANOSECONDS.toMillis(started[2] - started[1]);
			// Expected gaps are 300 + 100 = 400 ms and 300 + 200 = 500 ms; the 10 ms slack absorbs
			// timer rounding, and second > first proves the backoff grew.
			assertTrue(first >= 390 && second >= 490 && second > first, first + " " + second);
			assertEquals(List.of(1, 2, 3), asked);
			// After the last attempt, the connection's configuration keeps that attempt's server,
			// port 3003.
			assertEquals(List.of("stun:127.0.0.1:3003"),
					Calls.await(peers[0].withNative(c -> c.getConfiguration().iceServers.get(0).urls)));
			EngineControl.unblock(connection(peers[0]));
		}
	}

	@Test
	void failureCutsTheGraceShortAndAPlainConnectIsNoRecovery() throws Exception {
		try (WebRtc rtc = Calls.runtime()) {
			Peer[] peers = Calls.connected(rtc,
					PeerOptions.builder().recovery(policy().grace(Duration.ofSeconds(10)).build()), PeerOptions.builder());
			Thread.sleep(100);
			// A normal connect produces no recovery event.
			assertTrue(events.isEmpty());

			EngineControl.block(connection(peers[0]));
			next(RecoveryEvent.State.WAITING, 0);
			long waiting = System.nanoTime();
			next(RecoveryEvent.State.ATTEMPTING, 1);

			// The first attempt starts well within the 10 s grace.
			assertTrue(System.nanoTime() - waiting < TimeUnit.SECONDS.toNanos(3));
			EngineControl.unblock(connection(peers[0]));
		}
	}

	@Test
	void wrongPoliciesAreRefused() {
		// Zero attempts, a minimum backoff above the maximum and a negative grace are each refused
		// by the builder.
		assertThrows(IllegalArgumentException.class, () -> RecoveryPolicy.builder().maxAttempts(0));
		assertThrows(IllegalArgumentException.class,
				() -> RecoveryPolicy.builder().backoff(Duration.ofSeconds(10), Duration.ofSeconds(1)));
		assertThrows(IllegalArgumentException.class, () -> RecoveryPolicy.builder().grace(Duration.ofSeconds(-1)));
		// Recovery together with manual negotiation is refused only when the options are built,
		// with an IllegalStateException.
		assertThrows(IllegalStateException.class, () -> PeerOptions.builder().negotiation(Negotiation.MANUAL)
				.recovery(RecoveryPolicy.builder().build()).build());
	}
}
