package dev.onvoid.webrtc.client;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertThrows;

class PeerOptionsTest {

	@Test
	void anHttpIceServerIsRefused() {
		assertThrows(IllegalArgumentException.class, () -> PeerOptions.builder().iceServer("http://x"));
	}
}
