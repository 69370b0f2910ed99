/*
 * Tests KeyProvider frame encryption with in-memory VP8 frames built by EncodedFrames. A sender
 * provider with id 1 encrypts, and a receiver with id 2 holds the same key as a decryption key for
 * participant 1 at a key index. Failures reach the receiver's listener as CryptoEvents, which the
 * tests read in order alongside the frame counters.
 */
package dev.onvoid.webrtc.e2ee;

import dev.onvoid.webrtc.EncodedFrames;
import dev.onvoid.webrtc.RTCEncodedFrameTransformer;
import dev.onvoid.webrtc.RTCEncodedVideoFrame;
import org.junit.jupiter.api.Test;

import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class KeyProviderTest {

	/**
	 * Bytes 0 to 199, so a decrypted frame equal to this array proves the whole round trip.
	 */
	private static final byte[] PAYLOAD = new byte[200];

	static {
		for (int i = 0; i < PAYLOAD.length; i++) {
			PAYLOAD[i] = (byte) i;
		}
	}

	/** Encrypts a key frame, then decrypts it; returns the decrypted frame. */
	private static RTCEncodedVideoFrame roundTrip(RTCEncodedFrameTransformer encryptor,
			RTCEncodedFrameTransformer decryptor) {
		RTCEncodedVideoFrame frame = EncodedFrames.video("video/VP8", PAYLOAD, true);
		encryptor.transform(frame);
		// The encrypted bytes go into a fresh frame, as a frame arriving from the network would,
		// so the decryptor never sees the encryptor's frame object.
		RTCEncodedVideoFrame received = EncodedFrames.video("video/VP8", EncodedFrames.data(frame), true);
		decryptor.transform(received);
		return received;
	}

	@Test
	void everySuiteRoundTripsAndReplaysAreDropped() {
		// Fresh providers per suite, so each suite's counters start from zero and its first event
		// is its own.
		for (CipherSuite suite : CipherSuite.values()) {
			KeyProvider a = KeyProvider.builder(1).cipherSuite(suite).build();
			List<CryptoEvent> events = new CopyOnWriteArrayList<>();
			KeyProvider b = KeyProvider.builder(2).cipherSuite(suite).listener(events::add).build();
			byte[] key = a.generateKey();
			a.setEncryptionKey(0, key);
			b.setDecryptionKey(1, 0, key);
			RTCEncodedFrameTransformer decryptor = b.createDecryptor();

			RTCEncodedVideoFrame frame = EncodedFrames.video("video/VP8", PAYLOAD, true);
			a.createEncryptor().transform(frame);
			byte[] sealed = EncodedFrames.data(frame);
			RTCEncodedVideoFrame first = EncodedFrames.video("video/VP8", sealed, true);
			decryptor.transform(first);
			// The same sealed bytes a second time: the decryptor must drop this copy and report
			// it.
			RTCEncodedVideoFrame replayed = EncodedFrames.video("video/VP8", sealed, true);
			decryptor.transform(replayed);

			assertArrayEquals(PAYLOAD, EncodedFrames.data(first), suite.name());
			assertEquals(1, a.getStats().getEncryptedFrames());
			assertEquals(1, b.getStats().getDecryptedFrames());
			assertTrue(EncodedFrames.dropped(replayed));
			// REPLAY being the first event shows the first decryption raised none.
			assertEquals(CryptoFailure.REPLAY, events.get(0).getFailure());
		}
	}

	@Test
	void aMissingKeyIsReportedAndRotationRetiresTheOldGeneration() throws Exception {
		KeyProvider a = KeyProvider.builder(1).build();
		List<CryptoEvent> events = new CopyOnWriteArrayList<>();
		// Only the receiver keeps old keys, and only for 100 ms after a newer one arrives.
		KeyProvider b = KeyProvider.builder(2).keyRetention(Duration.ofMillis(100)).listener(events::add).build();
		byte[] first = a.generateKey();
		a.setEncryptionKey(0, first);
		RTCEncodedFrameTransformer decryptor = b.createDecryptor();

		// The receiver has no key for participant 1 yet, so the frame is dropped as UNKNOWN_KEY,
		// reported as incoming and from participant 1.
		assertTrue(EncodedFrames.dropped(roundTrip(a.createEncryptor(), decryptor)));
		assertEquals(CryptoFailure.UNKNOWN_KEY, events.get(0).getFailure());
		assertFalse(events.get(0).isOutgoing());
		assertEquals(1, events.get(0).getParticipant());

		b.setDecryptionKey(1, 0, first);
		RTCEncodedVideoFrame old = EncodedFrames.video("video/VP8", PAYLOAD, true);
		// Encrypted with key index 0 and held back until the receiver has moved on to index 1.
		a.createEncryptor().transform(old);
		byte[] second = a.generateKey();
		a.setEncryptionKey(1, second);
		b.setDecryptionKey(1, 1, second);

		assertArrayEquals(PAYLOAD, EncodedFrames.data(roundTrip(a.createEncryptor(), decryptor)));
		// Three times the 100 ms retention, so by now the index 0 key must be gone.
		Thread.sleep(300);
		assertArrayEquals(PAYLOAD, EncodedFrames.data(roundTrip(a.createEncryptor(), decryptor)));
		// The frame sealed under index 0 is dropped once that key has been retired.
		RTCEncodedVideoFrame late = EncodedFrames.video("video/VP8", EncodedFrames.data(old), true);
		decryptor.transform(late);
		assertTrue(EncodedFrames.dropped(late));
		// Exactly two events: the first missing key and the late frame; the successful round trips
		// add none.
		assertEquals(List.of(CryptoFailure.UNKNOWN_KEY, CryptoFailure.UNKNOWN_KEY),
				events.stream().map(CryptoEvent::getFailure).toList());
	}

	@Test
	void wrongKeysAndSuitesAreRefused() {
		KeyProvider keys = KeyProvider.builder(1).build();

		// Key index 256 is refused.
		assertThrows(IllegalArgumentException.class, () -> keys.setEncryptionKey(256, keys.generateKey()));
		// An 8-byte key is refused.
		assertThrows(IllegalArgumentException.class, () -> keys.setEncryptionKey(0, new byte[8]));
		// A decryption key for participant 1, this provider's own id, is refused.
		assertThrows(IllegalArgumentException.class, () -> keys.setDecryptionKey(1, 0, keys.generateKey()));
		// An unknown suite code is refused.
		assertThrows(IllegalArgumentException.class, () -> CipherSuite.of(6));
	}
}
