/*
 * Tests the peer's own behaviour. A state listener added late gets the current state replayed and
 * then follows the connection, and whenConnected fails once the peer is closed. withNative runs on
 * the control thread after queued operations, a blocking wait inside a listener is refused, and
 * restartIce brings new ICE credentials while both peers stay connected.
 */
package dev.onvoid.webrtc.client;

import dev.onvoid.webrtc.RTCSignalingState;
import org.junit.jupiter.api.Test;

import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.CopyOnWriteArrayList;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class PeerImplTest {

	/**
	 * Reads the first a=ice-ufrag line of the local description through withNative, and fails if
	 * there is none.
	 */
	private static String ufrag(Peer peer) {
		return Calls.await(peer.withNative(connection -> connection.getLocalDescription().sdp.lines()
				.filter(line -> line.startsWith("a=ice-ufrag:")).findFirst().orElseThrow()));
	}

	@Test
	void statesAreReplayedThenFollowTheConnection() {
		try (WebRtc rtc = Calls.runtime()) {
			Peer[] peers = Calls.pair(rtc, PeerOptions.builder(), PeerOptions.builder());
			List<PeerState> states = new CopyOnWriteArrayList<>();
			peers[0].onStateChange(states::add);
			peers[0].createChannel("data");
			Calls.await(peers[0].whenConnected());

			// orTimeout bounds the close to 10 s, and join rethrows if the close fails.
			peers[0].closeAsync().orTimeout(10, java.util.concurrent.TimeUnit.SECONDS).join();
			Calls.await(peers[0].whenClosed());

			// The listener was added after the peer existed, yet the list starts with NEW and
			// shows each later state exactly once, in order.
			assertEquals(List.of(PeerState.NEW, PeerState.CONNECTING, PeerState.CONNECTED, PeerState.CLOSED), states);
		}
	}

	@Test
	void closingFirstFailsWhenConnected() {
		try (WebRtc rtc = Calls.runtime()) {
			Peer peer = rtc.createPeer(PeerOptions.builder().negotiation(Negotiation.MANUAL).build());
			peer.close();

			// A peer closed before it connects completes whenConnected with a PeerClosedException,
			// which the await wraps in a CompletionException.
			CompletionException error = assertThrows(CompletionException.class, () -> Calls.await(peer.whenConnected()));
			assertInstanceOf(PeerClosedException.class, error.getCause());
		}
	}

	@Test
	void withNativeRunsOnTheControlThreadBetweenOperations() {
		try (WebRtc rtc = Calls.runtime()) {
			Peer peer = rtc.createPeer(PeerOptions.builder().negotiation(Negotiation.MANUAL).build());
			peer.createChannel("data");
			CompletableFuture<?> offer = peer.negotiator().createOffer();

			// createOffer was queued before this call. The native connection is already in
			// HAVE_LOCAL_OFFER and the offer future is done, so withNative ran after the offer had
			// finished.
			String thread = Calls.await(peer.withNative(connection -> {
				assertEquals(RTCSignalingState.HAVE_LOCAL_OFFER, connection.getSignalingState());
				return Thread.currentThread().getName();
			}));

			assertTrue(offer.isDone());
			assertTrue(thread.startsWith("webrtc-client-control"), thread);
		}
	}

	@Test
	void waitingOnTheEventThreadIsRefused() {
		try (WebRtc rtc = Calls.runtime()) {
			Peer peer = rtc.createPeer(PeerOptions.builder().negotiation(Negotiation.MANUAL).build());
			CompletableFuture<Throwable> caught = new CompletableFuture<>();
			// The listener runs on the event thread. Joining whenClosed there throws
			// BlockingCallException instead of blocking, and the test catches it and hands it out.
			peer.onStateChange(state -> {
				try {
					peer.whenClosed().join();
				}
				catch (Throwable e) {
					caught.complete(e);
				}
			});

			assertInstanceOf(BlockingCallException.class, Calls.await(caught));
		}
	}

	@Test
	void restartIceRenegotiatesNewCredentials() throws Exception {
		try (WebRtc rtc = Calls.runtime()) {
			Peer[] peers = Calls.pair(rtc, PeerOptions.builder(), PeerOptions.builder());
			peers[0].createChannel("data");
			Calls.await(peers[0].whenConnected());
			String before = ufrag(peers[0]);

			peers[0].restartIce();

			// Polls for up to about 3 s until the ufrag changes. The 200 ms pause afterwards gives
			// any state change after the restart time to show before both states are checked.
			for (int i = 0; i < 300 && before.equals(ufrag(peers[0])); i++) {
				Thread.sleep(10);
			}

			assertNotEquals(before, ufrag(peers[0]));
			Thread.sleep(200);
			assertEquals(PeerState.CONNECTED, peers[0].state());
			assertEquals(PeerState.CONNECTED, peers[1].state());
		}
	}
}
