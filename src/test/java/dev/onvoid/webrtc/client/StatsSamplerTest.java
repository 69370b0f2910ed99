/*
 * Checks that peer stats sampling rejects bad arguments: a ten-nanosecond interval given to
 * onStats throws IllegalArgumentException, and a null handler given to onDiagnostics throws
 * NullPointerException.
 */
package dev.onvoid.webrtc.client;

import org.junit.jupiter.api.Test;

import java.time.Duration;

import static org.junit.jupiter.api.Assertions.assertThrows;

class StatsSamplerTest {

	@Test
	void samplingNeedsAPositiveIntervalAndAHandler() {
		try (WebRtc rtc = Calls.runtime()) {
			Peer peer = rtc.createPeer(PeerOptions.builder().negotiation(Negotiation.MANUAL).build());

			assertThrows(IllegalArgumentException.class, () -> peer.onStats(Duration.ofNanos(10), stats -> {
			}));
			assertThrows(NullPointerException.class, () -> peer.onDiagnostics(Duration.ofSeconds(1), null));
		}
	}
}
