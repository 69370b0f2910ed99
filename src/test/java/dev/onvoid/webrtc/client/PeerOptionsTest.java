/*
 * Tests how PeerOptions.Builder takes ICE servers: an http URL is refused, and several URLs passed
 * in one iceServer call form a single server entry with no username.
 */
package dev.onvoid.webrtc.client;

import org.junit.jupiter.api.Test;

import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

class PeerOptionsTest {

	@Test
	void anHttpIceServerIsRefused() {
		// The refusal comes from iceServer itself, before build is called.
		assertThrows(IllegalArgumentException.class, () -> PeerOptions.builder().iceServer("http://x"));
	}

	@Test
	void threeUrlsMakeOneServerWithoutCredentials() {
		PeerOptions options = PeerOptions.builder().negotiation(Negotiation.MANUAL)
				.iceServer("stun:a:3478", "turn:b:3478", "turns:c:5349").build();

		assertEquals(1, options.iceServers.size());
		assertEquals(List.of("stun:a:3478", "turn:b:3478", "turns:c:5349"), options.iceServers.get(0).urls);
		assertNull(options.iceServers.get(0).username);
	}
}
