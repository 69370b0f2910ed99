/*
 * Tests glare in automatic negotiation. Two peers create channels at once, so their first offers
 * cross, and HeldLink holds both offers until each exists. With one polite peer both sides connect
 * and each receives the other's channel. With two impolite peers a NegotiationException is
 * reported, and a manual peer that is signaled an offer reports one too.
 */
package dev.onvoid.webrtc.client;

import dev.onvoid.webrtc.RTCSdpType;
import dev.onvoid.webrtc.RTCSessionDescription;
import org.junit.jupiter.api.Test;

import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

class PerfectNegotiationTest {

	/** Two peers whose first offers cross; returns them once both offers are held. */
	private static Peer[] glare(WebRtc rtc, boolean politeB, Set<String> labelsAtA, Set<String> labelsAtB)
			throws InterruptedException {
		// a signals into toB and b into toA, so toB carries a's messages to b and toA carries b's
		// to a.
		HeldLink toB = new HeldLink();
		HeldLink toA = new HeldLink();
		Peer a = rtc.createPeer(PeerOptions.builder().name("a").signaling(toB.end()).build());
		Peer b = rtc.createPeer(PeerOptions.builder().name("b").signaling(toA.end()).polite(politeB).build());
		a.onChannel(channel -> labelsAtA.add(channel.label()));
		b.onChannel(channel -> labelsAtB.add(channel.label()));
		a.createChannel("from-a");
		b.createChannel("from-b");

		// Polls for up to about 2 s until both links hold an offer. The assert then fails fast if
		// the offers never crossed, and each link is released into its receiving peer, b first.
		for (int i = 0; i < 200 && !(toB.holdsOffer() && toA.holdsOffer()); i++) {
			Thread.sleep(10);
		}

		assertTrue(toB.holdsOffer() && toA.holdsOffer());
		toB.release(b);
		toA.release(a);
		return new Peer[] { a, b };
	}

	@Test
	void politePeerGivesWayAndBothKeepTheirChannels() throws Exception {
		try (WebRtc rtc = Calls.runtime()) {
			Set<String> atA = ConcurrentHashMap.newKeySet();
			Set<String> atB = ConcurrentHashMap.newKeySet();
			Peer[] peers = glare(rtc, true, atA, atB);

			Calls.await(peers[0].whenConnected());
			Calls.await(peers[1].whenConnected());

			for (int i = 0; i < 200 && (atA.isEmpty() || atB.isEmpty()); i++) {
				Thread.sleep(10);
			}

			// Each side sees only the other's label, so neither channel was lost when the offers
			// collided.
			assertEquals(Set.of("from-b"), atA);
			assertEquals(Set.of("from-a"), atB);
		}
	}

	@Test
	void twoImpolitePeersReportTheCollision() throws Exception {
		try (WebRtc rtc = Calls.runtime()) {
			Peer[] peers = glare(rtc, false, ConcurrentHashMap.newKeySet(), ConcurrentHashMap.newKeySet());
			CompletableFuture<WebRtcException> error = new CompletableFuture<>();
			peers[0].onError(error::complete);

			// Waits up to 8 s for the collision to reach a's error listener.
			assertInstanceOf(NegotiationException.class, error.get(8, TimeUnit.SECONDS));
		}
	}

	@Test
	void anOfferSignaledToAManualPeerIsAnError() throws Exception {
		try (WebRtc rtc = Calls.runtime()) {
			Peer manual = rtc.createPeer(PeerOptions.builder().negotiation(Negotiation.MANUAL).build());
			CompletableFuture<WebRtcException> error = new CompletableFuture<>();
			manual.onError(error::complete);

			// An offer made of only a version line. The manual peer reports a NegotiationException
			// through onError, and signal itself returns normally.
			manual.signal(SignalMessage.of(new RTCSessionDescription(RTCSdpType.OFFER, "v=0\r\n")));

			assertInstanceOf(NegotiationException.class, error.get(5, TimeUnit.SECONDS));
		}
	}
}
