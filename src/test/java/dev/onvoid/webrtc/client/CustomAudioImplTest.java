/*
 * Tests a custom audio source that takes raw PCM pushes. It checks that pushes of any size come
 * out as 10 ms chunks that are byte-identical to the input and spread out in time. It checks that
 * a bounded queue either refuses a push that would overflow it or drops its oldest audio. It also
 * checks that bad formats, partial samples and too-small queue limits are refused. Each test opens
 * a runtime, creates a named custom audio source and reads what it emits through a queue from
 * Captured.pcm.
 */
package dev.onvoid.webrtc.client;

import org.junit.jupiter.api.Test;

import java.io.ByteArrayOutputStream;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.BlockingQueue;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class CustomAudioImplTest {

	@Test
	void pushesOfAnySizeArePacedOutIn10MsChunks() throws Exception {
		try (WebRtc rtc = Calls.runtime()) {
			CustomAudio audio = rtc.media().customAudio("pcm");
			BlockingQueue<Captured.Pcm> chunks = Captured.pcm(audio);
			PcmFormat format = PcmFormat.of(48000, 2);
			// Room for exactly 20 chunks: with 16-bit samples, as the format check below expects,
			// each 10 ms chunk is 480 frames × 2 channels × 2 bytes = 1920 bytes, so 38400 bytes
			// in all.
			byte[] pcm = new byte[format.bytesPer10Ms() * 20];
			for (int i = 0; i < pcm.length; i++) {
				// A counting pattern that wraps every 256 bytes, so a lost, repeated or reordered
				// piece changes the final array comparison.
				pcm[i] = (byte) i;
			}

			// Sizes of 4 to 1000 bytes, whole stereo samples, cut across the chunks.
			for (int offset = 0, size = 4; offset < pcm.length; offset += size, size = size * 3 % 1000 + 4) {
				// Sizes run 4, 16, 52, 160, 484, 456 and so on, and stay multiples of 4 because
				// 1000 is one; Math.min clips the last piece at 38400, which is also a multiple of
				// 4.
				audio.push(Arrays.copyOfRange(pcm, offset, Math.min(pcm.length, offset + size)), format);
			}
			ByteArrayOutputStream sent = new ByteArrayOutputStream();
			// Arrival time in nanoseconds of each of the 20 chunks, used for the pacing check.
			long[] came = new long[20];
			for (int i = 0; i < 20; i++) {
				Captured.Pcm chunk = Captured.next(chunks);
				// Each chunk must be 16-bit, 48 kHz, stereo and 480 frames, which is exactly 10 ms
				// of audio.
				assertEquals(List.of(16, 48000, 2, 480), chunk.format());
				sent.write(chunk.data());
				came[i] = chunk.nanos();
			}

			// Glued back together, the chunks must equal the input, so no byte was lost, repeated
			// or moved across a chunk boundary.
			assertArrayEquals(pcm, sent.toByteArray());
			// The 20 chunks span 19 gaps of 10 ms, nominally 190 ms; requiring at least 120 ms
			// leaves room for jitter but fails if everything was emitted at once.
			assertTrue(came[19] - came[0] >= 120_000_000L, "20 chunks came in " + (came[19] - came[0]) + " ns");
		}
	}

	@Test
	void fullQueueRejectsOrDropsTheOldest() throws Exception {
		try (WebRtc rtc = Calls.runtime()) {
			PcmFormat format = PcmFormat.of(16000, 1);
			CustomAudio rejecting = rtc.media().customAudio("rejecting");
			// A 20 ms limit in REJECT mode, followed by a single 30 ms push that cannot fit.
			rejecting.queueLimit(Duration.ofMillis(20), AudioOverflow.REJECT);
			assertThrows(AudioQueueFullException.class, () -> rejecting.push(Captured.pcm(format, 30, 1), format));
			// The refused push leaves nothing queued: the whole push is turned away, not the part
			// that overflows.
			assertEquals(0, rejecting.queuedMillis());

			CustomAudio dropping = rtc.media().customAudio("dropping");
			BlockingQueue<Captured.Pcm> chunks = Captured.pcm(dropping);
			dropping.queueLimit(Duration.ofMillis(20), AudioOverflow.DROP_OLDEST);
			ByteArrayOutputStream five = new ByteArrayOutputStream();
			for (int chunk = 1; chunk <= 5; chunk++) {
				five.write(Captured.pcm(format, 10, chunk));
			}
			// Fifty milliseconds go in as one push against a 20 ms DROP_OLDEST limit, so the first
			// three 10 ms pieces must give way.
			dropping.push(five.toByteArray(), format);
			assertTrue(dropping.queuedMillis() <= 20);
			// Only the 4th and 5th pieces come out, in that order.
			assertArrayEquals(Captured.pcm(format, 10, 4), Captured.next(chunks).data());
			assertArrayEquals(Captured.pcm(format, 10, 5), Captured.next(chunks).data());
		}
	}

	@Test
	void unsupportedFormatsAreRefused() {
		// A rate of 44101 Hz, three channels and the 192 kHz six-channel pair are each refused
		// when the format is built, before any runtime exists.
		assertThrows(IllegalArgumentException.class, () -> PcmFormat.of(44101, 1));
		assertThrows(IllegalArgumentException.class, () -> PcmFormat.of(48000, 3));
		assertThrows(IllegalArgumentException.class, () -> PcmFormat.of(192000, 6));
		try (WebRtc rtc = Calls.runtime()) {
			CustomAudio audio = rtc.media().customAudio("pcm");
			// Three bytes are not a whole 16-bit mono sample, which needs 2 bytes per frame.
			assertThrows(IllegalArgumentException.class, () -> audio.push(new byte[3], PcmFormat.of(16000, 1)));
			// A 5 ms queue limit, shorter than one 10 ms chunk, is refused.
			assertThrows(IllegalArgumentException.class,
					() -> audio.queueLimit(Duration.ofMillis(5), AudioOverflow.REJECT));
		}
	}
}
