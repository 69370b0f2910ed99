/*
 * Checks that closing the runtime also closes a peer it already made, leaving it CLOSED, and that
 * creating another peer or opening the camera afterwards throws PeerClosedException.
 */
package dev.onvoid.webrtc.client;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

class WebRtcTest {

	@Test
	void closedRuntimeRefusesPeersAndMedia() {
		WebRtc rtc = Calls.runtime();
		Peer peer = rtc.createPeer(PeerOptions.builder().negotiation(Negotiation.MANUAL).build());
		rtc.close();

		assertEquals(PeerState.CLOSED, peer.state());
		assertThrows(PeerClosedException.class, () -> rtc.createPeer(PeerOptions.builder()
				.negotiation(Negotiation.MANUAL).build()));
		assertThrows(PeerClosedException.class, () -> rtc.media().camera());
	}
}
