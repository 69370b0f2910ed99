/*
 * Tests received media between two connected peers. Video arrives at 64×48 with the pushed luma
 * value. A blocked handler with a one-frame queue makes the runtime's drop counter rise.
 * requestKeyFrame leads to a key frame seen by the sender's transform. Pushed PCM arrives byte for
 * byte, and volume and chunk-length limits are refused.
 */
package dev.onvoid.webrtc.client;

import dev.onvoid.webrtc.RTCEncodedVideoFrame;
import dev.onvoid.webrtc.media.video.I420Buffer;
import org.junit.jupiter.api.Test;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.time.Duration;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.atomic.AtomicInteger;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class RemoteTrackImplTest {

	@Test
	void videoFramesArriveAsSentAndSlowHandlersDropOldOnes() throws Exception {
		try (WebRtc rtc = Calls.runtime()) {
			AtomicInteger keyFrames = new AtomicInteger();
			// The send transform on peer 0 counts encoded video key frames, so a key frame request
			// can be seen from the sending side.
			Peer[] peers = Calls.connected(rtc, PeerOptions.builder().sendTransform(frame -> {
				if (frame instanceof RTCEncodedVideoFrame video && video.isKeyFrame()) {
					keyFrames.incrementAndGet();
				}
			}), PeerOptions.builder());
			CompletableFuture<RemoteTrack> remote = new CompletableFuture<>();
			peers[1].onTrack(remote::complete);
			CustomVideo video = rtc.media().customVideo("camera");
			peers[0].addTrack(video);
			// pushUntil gives the remote track once peer 1 reports it, and the track is then
			// viewed as video.
			RemoteVideo track = Calls.pushUntil(video, 0, remote).asVideo();

			CompletableFuture<int[]> seen = new CompletableFuture<>();
			track.onFrame(frame -> {
				I420Buffer i420 = frame.buffer.toI420();
				// Keeps the first frame's width, its height and its first Y byte masked with 0xFF.
				// The mask makes a value of 200 read as 200 instead of -56.
				seen.complete(new int[] { i420.getWidth(), i420.getHeight(), i420.getDataY().get(0) & 0xFF });
			});
			assertArrayEquals(new int[] { 64, 48, 200 }, Calls.pushUntil(video, 200, seen));

			CompletableFuture<Void> slow = new CompletableFuture<>();
			// A one-frame queue whose handler blocks on slow. Frames beyond the queued one are
			// dropped, so up to 300 pushes run until the drop count moves, and then slow is
			// completed to free the handler.
			track.onFrame(FrameDelivery.queue(1), frame -> slow.join());
			for (int i = 0; i < 300 && rtc.load().video().dropped() == 0; i++) {
				Calls.push(video, 50);
			}
			slow.complete(null);
			assertTrue(rtc.load().video().dropped() > 0);

			int before = keyFrames.get();
			Calls.await(track.requestKeyFrame());
			// After the request, pushes up to 300 frames until the transform has counted a new key
			// frame.
			for (int i = 0; i < 300 && keyFrames.get() == before; i++) {
				Calls.push(video, 50);
			}
			assertTrue(keyFrames.get() > before);
			// A video track refuses to be viewed as audio.
			assertThrows(IllegalStateException.class, track::asAudio);
		}
	}

	@Test
	void pushedPcmArrivesUnchanged() throws Exception {
		try (WebRtc rtc = Calls.runtime()) {
			Peer[] peers = Calls.connected(rtc, PeerOptions.builder(), PeerOptions.builder());
			CompletableFuture<RemoteTrack> remote = new CompletableFuture<>();
			peers[1].onTrack(remote::complete);
			CustomAudio audio = rtc.media().customAudio("voice");
			peers[0].addTrack(audio);
			PcmFormat format = PcmFormat.of(48000, 1);
			// 960 bytes hold 480 16-bit mono samples, which is 10 ms at 48000 Hz. The first two
			// samples are set in native byte order.
			byte[] tenMillis = new byte[960];
			ByteBuffer.wrap(tenMillis).order(ByteOrder.nativeOrder()).asShortBuffer().put(0, (short) 1234)
					.put(1, (short) -4321);

			// Pushes 10 ms of audio every 10 ms, up to 300 times, until peer 1 reports the track.
			for (int i = 0; i < 300 && !remote.isDone(); i++) {
				audio.push(tenMillis, format);
				Thread.sleep(10);
			}

			RemoteAudio track = Calls.await(remote).asAudio();
			CompletableFuture<AudioChunk> chunk = new CompletableFuture<>();
			track.onAudio(received -> {
				// Chunks whose first byte is 0 are skipped. The first other chunk is kept and
				// compared whole with what was pushed.
				if (received.samples()[0] != 0) {
					chunk.complete(received);
				}
			});
			for (int i = 0; i < 300 && !chunk.isDone(); i++) {
				audio.push(tenMillis, format);
				Thread.sleep(10);
			}

			AudioChunk received = Calls.await(chunk);
			// 480 frames at 48000 Hz is exactly one 10 ms push.
			assertEquals(480, received.frames());
			assertEquals(48000, received.sampleRate());
			assertArrayEquals(tenMillis, received.samples());
			track.setVolume(10);
			// A volume of 10 is accepted and 11 is refused, and a zero chunk duration is refused
			// as well.
			assertThrows(IllegalArgumentException.class, () -> track.setVolume(11));
			assertThrows(IllegalArgumentException.class, () -> track.onAudio(Duration.ZERO, c -> {
			}));
		}
	}
}
