/*
 * Tests encoded-frame transforms between two connected peers. One helper connects custom video
 * from the first peer to the second. Another reads the luma of the first decoded frame and returns
 * -1 when sixty pushed frames bring none, which is how a dropped or undecodable stream shows up.
 * The tests chain send and receive transforms, use end-to-end encryption with a key provider on
 * each side, and check the one-time hand-over of a sender's or a receiver's encoded frames.
 */
package dev.onvoid.webrtc.client;

import dev.onvoid.webrtc.RTCEncodedFrame;
import dev.onvoid.webrtc.RTCEncodedFrameTransformer;
import dev.onvoid.webrtc.RTCEncodedVideoFrame;
import dev.onvoid.webrtc.client.internal.EncodedFrames;
import dev.onvoid.webrtc.e2ee.CryptoEvent;
import dev.onvoid.webrtc.e2ee.CryptoFailure;
import dev.onvoid.webrtc.e2ee.KeyProvider;
import dev.onvoid.webrtc.media.video.I420Buffer;
import org.junit.jupiter.api.Test;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.atomic.AtomicInteger;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Encoded-frame transforms of peers: the application's own, end-to-end encryption and the
 * hand-over of the encoded frames.
 */
class TransformTest {

	/** Inverts every byte of a frame; applied twice it gives the frame back. */
	private static final RTCEncodedFrameTransformer INVERT = frame -> {
		// The remaining bytes of the payload are copied into a fresh array so they can be
		// rewritten before they are set back.
		ByteBuffer data = frame.getData();
		byte[] bytes = new byte[data.remaining()];
		data.get(bytes);

		for (int i = 0; i < bytes.length; i++) {
			// Bitwise NOT is its own inverse. A sender that inverts and a receiver that inverts
			// again restore the original bytes, while a single inversion leaves the decoder with
			// no usable frame.
			bytes[i] = (byte) ~bytes[i];
		}

		// The inverted copy replaces the whole payload, from offset zero over its full length.
		frame.setData(bytes, 0, bytes.length);
	};

	/** Sends custom video from the first peer; returns the video the second peer receives. */
	private static RemoteVideo video(WebRtc rtc, Peer[] peers, CustomVideo video) throws Exception {
		CompletableFuture<RemoteTrack> remote = new CompletableFuture<>();
		// The listener is in place before the track is added, so the future is ready when
		// negotiation brings the remote track; audio tracks are ignored here.
		peers[1].onTrack(track -> {
			if (track.isVideo()) {
				remote.complete(track);
			}
		});
		peers[0].addTrack(video);
		// The remote track is awaited through Calls.pushUntil with the custom video, then viewed
		// as video.
		return Calls.pushUntil(video, 0, remote).asVideo();
	}

	/** The luma of the first frame that arrives, or -1 if none arrives while frames are pushed. */
	private static int luma(RemoteVideo track, CustomVideo video) throws InterruptedException {
		CompletableFuture<Integer> seen = new CompletableFuture<>();
		Subscription subscription = track.onFrame(frame -> {
			I420Buffer i420 = frame.buffer.toI420();
			// Only the first Y byte is read, masked with 0xFF so that a byte holding 200 reads as
			// 200 and not as -56.
			seen.complete(i420.getDataY().get(0) & 0xFF);
		});

		// Up to 60 frames are pushed, stopping early once a frame has been seen; if none arrives,
		// getNow falls back to -1.
		for (int i = 0; i < 60 && !seen.isDone(); i++) {
			Calls.push(video, 200);
		}

		// Closing the subscription detaches this listener, so the next luma call only hears its
		// own.
		subscription.close();
		return seen.getNow(-1);
	}

	@Test
	void transformsChangeAndDropFrames() throws Exception {
		try (WebRtc rtc = Calls.runtime()) {
			Peer[] peers = Calls.connected(rtc, PeerOptions.builder().sendTransform(INVERT),
					PeerOptions.builder().receiveTransform(INVERT));
			CustomVideo video = rtc.media().customVideo("camera");
			RemoteVideo track = video(rtc, peers, video);

			// Both sides invert, so the inversions cancel out and the pushed luma of 200 arrives.
			assertEquals(200, luma(track, video));

			// With the receive transform removed only the sender inverts, so no frame decodes and
			// luma gives -1.
			Calls.await(track.transform(null));
			assertEquals(-1, luma(track, video));

			Calls.await(track.transform(INVERT));
			// The receiver's inversion is back, but the sender now drops every frame, so still
			// nothing arrives.
			Calls.await(peers[0].senders().get(0).transform(RTCEncodedFrame::drop));
			assertEquals(-1, luma(track, video));
		}
	}

	@Test
	void encryptedCallsDecodeOnlyWithTheKey() throws Exception {
		try (WebRtc rtc = Calls.runtime()) {
			KeyProvider a = KeyProvider.builder(1).build();
			CompletableFuture<CryptoEvent> failure = new CompletableFuture<>();
			KeyProvider b = KeyProvider.builder(2).listener(failure::complete).build();
			byte[] key = a.generateKey();
			a.setEncryptionKey(0, key);
			Peer[] peers = Calls.connected(rtc, PeerOptions.builder().e2ee(a), PeerOptions.builder().e2ee(b));
			CustomVideo video = rtc.media().customVideo("camera");
			CustomAudio audio = rtc.media().customAudio("voice");
			CompletableFuture<RemoteTrack> remoteAudio = new CompletableFuture<>();
			peers[1].onTrack(track -> {
				if (track.isAudio()) {
					remoteAudio.complete(track);
				}
			});
			peers[0].addTrack(audio);
			RemoteVideo track = video(rtc, peers, video);

			// The receiver has no decryption key yet, so no video decodes and its listener reports
			// UNKNOWN_KEY.
			assertEquals(-1, luma(track, video));
			assertEquals(CryptoFailure.UNKNOWN_KEY, Calls.await(failure).getFailure());

			// Once the receiver holds the sender's key, video decodes and both providers have
			// counted frames.
			b.setDecryptionKey(1, 0, key);
			assertEquals(200, luma(track, video));
			assertTrue(a.getStats().getEncryptedFrames() > 0);
			assertTrue(b.getStats().getDecryptedFrames() > 0);

			// 960 bytes are 480 16-bit samples, which is 10 ms of mono at 48 kHz; only the first
			// sample is set, to 777, in native byte order.
			byte[] pcm = new byte[960];
			ByteBuffer.wrap(pcm).order(ByteOrder.nativeOrder()).asShortBuffer().put(0, (short) 777);
			CompletableFuture<byte[]> received = new CompletableFuture<>();
			Calls.await(remoteAudio).asAudio().onAudio(chunk -> {
				// Chunks whose first sample is zero are skipped, so only audio carrying the marked
				// sample completes the future.
				if (chunk.samples()[0] != 0) {
					received.complete(chunk.samples());
				}
			});
			// Up to 300 chunks are pushed 10 ms apart, about three seconds of real-time pacing.
			for (int i = 0; i < 300 && !received.isDone(); i++) {
				audio.push(pcm, PcmFormat.of(48000, 1));
				Thread.sleep(10);
			}
			assertArrayEquals(pcm, Calls.await(received));
		}
	}

	@Test
	void encryptionKeepsVideoToCodecsItCovers() {
		try (WebRtc rtc = Calls.runtime()) {
			KeyProvider keys = KeyProvider.builder(1).build();
			keys.setEncryptionKey(0, keys.generateKey());
			Peer peer = rtc.createPeer(PeerOptions.builder().negotiation(Negotiation.MANUAL).e2ee(keys).build());
			peer.addTrack(rtc.media().customVideo("camera"));

			// With e2ee set, the offer lists VP8 but not H264, and asking to prefer H264 fails
			// with a ConfigurationException.
			String offer = Calls.await(peer.negotiator().createOffer()).sdp;
			assertTrue(offer.contains(" VP8/90000"));
			assertFalse(offer.contains(" H264/90000"));

			CompletionException error = assertThrows(CompletionException.class, () -> Calls.await(
					((PeerImpl) peer).manual.preferCodecs(Map.of(MediaKind.VIDEO, List.of("H264")))));
			assertInstanceOf(ConfigurationException.class, error.getCause());
			// Combining e2ee with the application's own send transform is refused when the options
			// are built.
			assertThrows(IllegalStateException.class, () -> PeerOptions.builder().e2ee(keys)
					.sendTransform(RTCEncodedFrame::drop).signaling(m -> {
					}).build());
		}
	}

	@Test
	void encodedFramesAreHandedOverOnce() throws Exception {
		try (WebRtc rtc = Calls.runtime()) {
			AtomicInteger keyFrames = new AtomicInteger();
			Peer[] peers = Calls.connected(rtc, PeerOptions.builder().sendTransform(frame -> {
				// The cast holds because only video is sent; key frames are counted so that a
				// requested key frame can be noticed.
				if (((RTCEncodedVideoFrame) frame).isKeyFrame()) {
					keyFrames.incrementAndGet();
				}
			}), PeerOptions.builder());
			CustomVideo video = rtc.media().customVideo("camera");
			RemoteVideo track = video(rtc, peers, video);

			EncodedFrames.Source sent = Calls.await(EncodedFrames.of(peers[0].senders().get(0)));
			EncodedFrames.Source received = Calls.await(EncodedFrames.of(track));
			// The first take succeeds with a nonzero value, a second take throws, and so does take
			// on a closed source.
			assertNotEquals(0, sent.take());
			assertThrows(IllegalStateException.class, sent::take);
			received.close();
			assertThrows(IllegalStateException.class, received::take);

			int before = keyFrames.get();
			sent.requestKeyFrame();
			// Up to 100 frames are pushed, until the key-frame count rises above its value from
			// before requestKeyFrame.
			for (int i = 0; i < 100 && keyFrames.get() == before; i++) {
				Calls.push(video, 50);
			}
			assertTrue(keyFrames.get() > before);
		}
	}
}
