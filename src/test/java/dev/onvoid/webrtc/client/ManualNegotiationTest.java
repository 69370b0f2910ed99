/*
 * Tests manual negotiation, where the test drives offers, answers and candidates through each
 * peer's negotiator. The signaling callback only collects candidates. Two peers in one runtime
 * exchange descriptions directly: either with candidates gathered into them (Gathering.COMPLETE),
 * or with the candidates stripped out and trickled by hand. Further tests cover ICE restarts
 * through the internal manual negotiator with a rewrite function, the ordering rule of
 * OperationChain, and refusal of calls made in the wrong state.
 */
package dev.onvoid.webrtc.client;

import dev.onvoid.webrtc.RTCIceCandidate;
import dev.onvoid.webrtc.RTCSessionDescription;
import org.junit.jupiter.api.Test;

import java.time.Duration;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicReference;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class ManualNegotiationTest {

	/**
	 * Builds manual options whose signaling callback keeps only CANDIDATE messages and appends
	 * each one to the given list. Descriptions are passed by hand, so other message types are
	 * dropped. Callers pass a CopyOnWriteArrayList because the test thread later reads the list
	 * while the callback may still add to it.
	 */
	private static PeerOptions.Builder manual(List<RTCIceCandidate> candidates) {
		return PeerOptions.builder().negotiation(Negotiation.MANUAL)
				.signaling(message -> {
					if (message.type() == SignalMessage.Type.CANDIDATE) {
						candidates.add(message.candidate());
					}
				});
	}

	/**
	 * Removes every a=candidate line that ends in CRLF and keeps the SDP type and all other lines.
	 * A candidate line without a trailing CRLF would stay in.
	 */
	private static RTCSessionDescription withoutCandidates(RTCSessionDescription description) {
		return new RTCSessionDescription(description.sdpType,
				description.sdp.replaceAll("a=candidate:[^\r\n]*\r\n", ""));
	}

	/**
	 * Returns the whole first a=ice-ufrag line, prefix included. orElseThrow fails the test when
	 * the SDP has none. Comparing two such lines shows whether the ICE credentials changed.
	 */
	private static String ufrag(String sdp) {
		return sdp.lines().filter(l -> l.startsWith("a=ice-ufrag:")).findFirst().orElseThrow();
	}

	@Test
	void completeGatheringPutsTheCandidatesInTheDescriptions() {
		try (WebRtc rtc = Calls.runtime()) {
			Peer a = rtc.createPeer(manual(new CopyOnWriteArrayList<>()).build());
			Peer b = rtc.createPeer(manual(new CopyOnWriteArrayList<>()).build());
			// The channel gives the offer a data section, so there is something to gather
			// candidates for and connect.
			a.createChannel("data");

			// The offer and answer are requested with COMPLETE, so the descriptions returned carry
			// candidate lines, which the assertions below check.
			RTCSessionDescription offer = Calls.await(a.negotiator().createOffer(Gathering.COMPLETE));
			RTCSessionDescription answer = Calls.await(b.negotiator().answer(offer, Gathering.COMPLETE));
			Calls.await(a.negotiator().applyAnswer(answer));

			assertTrue(offer.sdp.contains("a=candidate:"));
			assertTrue(answer.sdp.contains("a=candidate:"));
			Calls.await(a.whenConnected());
			Calls.await(b.whenConnected());
		}
	}

	@Test
	void trickledCandidatesAreAddedByHand() throws Exception {
		try (WebRtc rtc = Calls.runtime()) {
			List<RTCIceCandidate> fromA = new CopyOnWriteArrayList<>();
			List<RTCIceCandidate> fromB = new CopyOnWriteArrayList<>();
			Peer a = rtc.createPeer(manual(fromA).build());
			Peer b = rtc.createPeer(manual(fromB).build());
			a.createChannel("data");

			// Candidates gathered in time may stand in the descriptions too; they are taken out, so
			// only those passed by hand connect the peers.
			RTCSessionDescription offer = withoutCandidates(Calls.await(a.negotiator().createOffer()));
			RTCSessionDescription answer = withoutCandidates(Calls.await(b.negotiator().answer(offer)));
			Calls.await(a.negotiator().applyAnswer(answer));

			// Polls for up to about 2 s (200 × 10 ms) until each side has given at least one
			// candidate. After that, whatever has arrived is added, even if one list is still
			// empty.
			for (int i = 0; i < 200 && (fromA.isEmpty() || fromB.isEmpty()); i++) {
				Thread.sleep(10);
			}

			// Each candidate goes to the other peer, and every add is awaited before the next, so
			// they are applied in order.
			for (RTCIceCandidate candidate : fromA) {
				Calls.await(b.negotiator().addCandidate(candidate));
			}

			for (RTCIceCandidate candidate : fromB) {
				Calls.await(a.negotiator().addCandidate(candidate));
			}

			Calls.await(a.whenConnected());
			Calls.await(b.whenConnected());
		}
	}

	@Test
	void restartGivesNewCredentialsAndStaysConnected() {
		try (WebRtc rtc = Calls.runtime()) {
			Peer a = rtc.createPeer(manual(new CopyOnWriteArrayList<>()).build());
			Peer b = rtc.createPeer(manual(new CopyOnWriteArrayList<>()).build());
			a.createChannel("data");
			RTCSessionDescription offer = Calls.await(a.negotiator().createOffer(Gathering.COMPLETE));
			Calls.await(a.negotiator().applyAnswer(Calls.await(b.negotiator().answer(offer, Gathering.COMPLETE))));
			Calls.await(a.whenConnected());

			// restartIce maps the restart offer to a future of a rewrite function. Here b answers
			// the offer, and the rewrite ignores the old SDP and returns b's answer SDP. The
			// second argument accepts a value and an error and does nothing with them.
			CompletableFuture<Void> restarted = ((PeerImpl) a).manual.restartIce(
					restart -> b.negotiator().answer(restart, Gathering.COMPLETE)
							.thenApply(answer -> old -> answer.sdp),
					(ignored, error) -> {
					});
			Calls.await(restarted);

			// The first offer's ufrag differs from the local description's after the restart, and
			// the state is still CONNECTED.
			String local = Calls.await(a.withNative(connection -> connection.getLocalDescription().sdp));
			assertNotEquals(ufrag(offer.sdp), ufrag(local));
			assertEquals(PeerState.CONNECTED, a.state());
		}
	}

	@Test
	void aRestartAfterAnsweringStopsMediaTheRewriteReopens() {
		try (WebRtc rtc = Calls.runtime()) {
			Peer a = rtc.createPeer(manual(new CopyOnWriteArrayList<>()).build());
			Peer b = rtc.createPeer(manual(new CopyOnWriteArrayList<>()).receive(MediaKind.AUDIO).build());
			a.addTrack(rtc.media().customAudio("voice"));
			RTCSessionDescription offer = Calls.await(a.negotiator().createOffer(Gathering.COMPLETE));
			Calls.await(a.negotiator().applyAnswer(Calls.await(b.negotiator().answer(offer, Gathering.COMPLETE))));

			// The rewrite puts an offer with video, which b does not receive, in place of the one b answered.
			a.addTrack(rtc.media().customVideo("camera"));
			String withVideo = Calls.await(a.negotiator().createOffer()).sdp;
			// b restarts with a rewrite that returns a's video offer whatever the old SDP was. The
			// check then looks for the video m-line with port 0 in b's local description.
			Calls.await(((PeerImpl) b).manual.restartIce(
					restart -> CompletableFuture.completedFuture(old -> withVideo)));

			String local = Calls.await(b.withNative(connection -> connection.getLocalDescription().sdp));
			assertTrue(local.contains("m=video 0 "), local);
		}
	}

	@Test
	void aCommandQueuedWhileOneSettlesStartsAfterItsResult() {
		// Runs each task at once on the calling thread, and its error handler ignores errors.
		SerialExecutor control = new SerialExecutor(Runnable::run, error -> {
		}, false, null);
		// The host stub is never closed, its rollback completes at once and abandon does nothing.
		// The result therefore depends only on how the chain orders its operations.
		OperationChain chain = new OperationChain(control, null, Duration.ofSeconds(1), "test", new OperationChain.Host() {

			@Override
			public boolean isClosed() {
				return false;
			}

			@Override
			public PeerClosedException closedError() {
				return null;
			}

			@Override
			public CompletableFuture<Void> rollback() {
				return CompletableFuture.completedFuture(null);
			}

			@Override
			public void abandon() {
			}
		});
		AtomicReference<CompletableFuture<Void>> first = new AtomicReference<>();
		CompletableFuture<Boolean> firstDone = new CompletableFuture<>();

		// The first operation's result callback queues a second operation, and when the second
		// runs it records whether the first's future is already done. Because the executor runs
		// inline, true means a command queued while another settles starts only after that
		// command's future has completed.
		control.execute(() -> first.set(chain.enqueue(() -> CompletableFuture.completedFuture(null),
				(value, error) -> chain.enqueue(() -> CompletableFuture.completedFuture(
						firstDone.complete(first.get().isDone()))))));
		assertTrue(Calls.await(firstDone));
	}

	@Test
	void wrongUsesAreRefused() {
		try (WebRtc rtc = Calls.runtime()) {
			Peer automatic = rtc.createPeer(PeerOptions.builder().signaling(message -> {
			}).build());
			// A peer with automatic negotiation exposes no negotiator, so asking for one throws
			// IllegalStateException.
			assertThrows(IllegalStateException.class, automatic::negotiator);

			Peer a = rtc.createPeer(manual(new CopyOnWriteArrayList<>()).build());
			Peer b = rtc.createPeer(manual(new CopyOnWriteArrayList<>()).build());
			a.createChannel("data");
			RTCSessionDescription offer = Calls.await(a.negotiator().createOffer());
			RTCSessionDescription answer = Calls.await(b.negotiator().answer(offer));

			// b has already answered, so answering with an answer is refused, and so is a applying
			// its own offer as the answer.
			assertRefused(() -> b.negotiator().answer(answer));
			assertRefused(() -> a.negotiator().applyAnswer(offer));
		}
	}

	/**
	 * Passes when the call throws IllegalArgumentException directly, or when the await throws a
	 * CompletionException whose cause is one. Any other cause fails the instance check, and normal
	 * completion fails with "not refused".
	 */
	private static void assertRefused(java.util.function.Supplier<CompletableFuture<?>> call) {
		try {
			Calls.await(call.get());
		}
		catch (IllegalArgumentException e) {
			return;
		}
		catch (CompletionException e) {
			assertInstanceOf(IllegalArgumentException.class, e.getCause());
			return;
		}

		throw new AssertionError("not refused");
	}
}
