/*
 * Tests the JSON form of SignalMessage. A description and a candidate come back equal after a
 * round trip, even with quotes and backslashes in the SDP. Wrapped description and candidate
 * objects are read. A null candidate, an empty candidate and endOfCandidates' own JSON all read as
 * end of candidates, and a top-level array is refused.
 */
package dev.onvoid.webrtc.client;

import dev.onvoid.webrtc.RTCIceCandidate;
import dev.onvoid.webrtc.RTCSdpType;
import dev.onvoid.webrtc.RTCSessionDescription;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

class SignalMessageTest {

	@Test
	void offerAndCandidateSurviveJson() {
		// The SDP holds a quote and a backslash followed by a quote, so both must be escaped and
		// read back intact.
		SignalMessage offer = SignalMessage.of(new RTCSessionDescription(RTCSdpType.OFFER,
				"v=0\r\na=x:\"quoted\\\"\r\n"));
		SignalMessage candidate = SignalMessage.of(new RTCIceCandidate("0", 0,
				"candidate:1 1 udp 2122260223 127.0.0.1 50000 typ host"));

		assertEquals(offer, SignalMessage.fromJson(offer.toJson()));
		assertEquals(candidate, SignalMessage.fromJson(candidate.toJson()));
	}

	@Test
	void everyJsonFormIsRead() {
		SignalMessage wrapped = SignalMessage.fromJson(
				"{\"description\":{\"type\":\"answer\",\"sdp\":\"v=0\\r\\n\"}}");
		SignalMessage candidate = SignalMessage.fromJson("{\"candidate\":{\"candidate\":\"candidate:1 1 udp 1 "
				+ "127.0.0.1 5000 typ host\",\"sdpMid\":\"0\",\"sdpMLineIndex\":0}}");

		assertEquals(SignalMessage.Type.ANSWER, wrapped.type());
		assertEquals("v=0\r\n", wrapped.description().sdp);
		assertEquals("0", candidate.candidate().sdpMid);
		// A null candidate and an empty one both read as the same end-of-candidates message.
		assertEquals(SignalMessage.endOfCandidates(), SignalMessage.fromJson("{\"candidate\":null}"));
		assertEquals(SignalMessage.endOfCandidates(), SignalMessage.fromJson("{\"candidate\":\"\"}"));
		assertEquals(SignalMessage.endOfCandidates(),
				SignalMessage.fromJson(SignalMessage.endOfCandidates().toJson()));
	}

	@Test
	void anArrayIsNoMessage() {
		assertThrows(IllegalArgumentException.class, () -> SignalMessage.fromJson("[]"));
	}
}
