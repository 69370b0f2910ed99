package dev.onvoid.webrtc.client;

import dev.onvoid.webrtc.media.video.I420Buffer;
import dev.onvoid.webrtc.media.video.VideoFrame;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.ShortBuffer;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

/**
 * What the tests of a call share: a headless runtime with two peers on a loopback link.
 */
final class Calls {

	private Calls() {
	}

	static WebRtc runtime() {
		return WebRtc.builder().audioMode(AudioMode.HEADLESS).build();
	}

	/** Two automatic peers on one loopback link, the second polite; not yet connected. */
	static Peer[] pair(WebRtc rtc, PeerOptions.Builder first, PeerOptions.Builder second) {
		SignalingPair link = Signaling.loopback();
		Peer a = rtc.createPeer(first.name("a").signaling(link.first()).build());
		// The second peer is polite, so crossing offers on the link resolve.
		Peer b = rtc.createPeer(second.name("b").signaling(link.second()).polite(true).build());
		return new Peer[] { a, b };
	}

	/** Connects two automatic peers with a data channel, so they have something to negotiate. */
	static Peer[] connected(WebRtc rtc, PeerOptions.Builder first, PeerOptions.Builder second) {
		Peer[] peers = pair(rtc, first, second);
		// A channel gives the pair something to negotiate; without one the connection futures are
		// not settled.
		peers[0].createChannel("setup");
		await(peers[0].whenConnected());
		await(peers[1].whenConnected());
		return peers;
	}

	/** A frame of one grey level. */
	static VideoFrame frame(int width, int height, int luma) {
		I420Buffer buffer = I420Buffer.allocate(width, height);
		ByteBuffer y = buffer.getDataY();

		// Fills stride times height, padding included; only the Y plane is written, chroma stays
		// as allocated.
		for (int i = 0; i < buffer.getStrideY() * height; i++) {
			y.put(i, (byte) luma);
		}

		return new VideoFrame(buffer, 0, System.nanoTime());
	}

	/** Pushes frames of one grey level until the future completes, at most for a few seconds. */
	static <T> T pushUntil(CustomVideo video, int luma, CompletableFuture<T> done) throws InterruptedException {
		// At least 10 ms per push, so 300 pushes last about 3 s or more.
		for (int i = 0; i < 300 && !done.isDone(); i++) {
			push(video, luma);
		}

		return await(done);
	}

	/** Pushes one frame of one grey level, then waits 10 ms. */
	static void push(CustomVideo video, int luma) throws InterruptedException {
		VideoFrame frame = frame(64, 48, luma);
		video.push(frame);
		// The test's own reference is given back once pushed.
		frame.release();
		Thread.sleep(10);
	}

	/** 10 ms of 48 kHz mono PCM, a square wave of that amplitude. */
	static byte[] tone(int amplitude) {
		// 480 samples of 2 bytes each: 10 ms at 48 kHz mono is 960 bytes.
		byte[] pcm = new byte[960];
		ShortBuffer samples = ByteBuffer.wrap(pcm).order(ByteOrder.nativeOrder()).asShortBuffer();

		for (int i = 0; i < 480; i++) {
			// Alternating signs keep the peak and RMS both at the amplitude.
			samples.put(i, (short) (i % 2 == 0 ? amplitude : -amplitude));
		}

		return pcm;
	}

	/** The first track of that kind. */
	static RemoteTrack ofKind(List<RemoteTrack> tracks, MediaKind kind) {
		return tracks.stream().filter(track -> track.kind() == kind).findFirst().orElseThrow();
	}

	static <T> T await(CompletableFuture<T> future) {
		// After 10 s join throws a CompletionException caused by a TimeoutException.
		return future.orTimeout(10, TimeUnit.SECONDS).join();
	}
}
