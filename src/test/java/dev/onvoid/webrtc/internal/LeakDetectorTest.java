package dev.onvoid.webrtc.internal;

import dev.onvoid.webrtc.client.AudioMode;
import dev.onvoid.webrtc.client.CustomVideo;
import dev.onvoid.webrtc.client.Peer;
import dev.onvoid.webrtc.client.PeerOptions;
import dev.onvoid.webrtc.client.RemoteTrack;
import dev.onvoid.webrtc.client.Signaling;
import dev.onvoid.webrtc.client.SignalingPair;
import dev.onvoid.webrtc.client.WebRtc;
import dev.onvoid.webrtc.media.video.CustomVideoSource;
import dev.onvoid.webrtc.media.video.I420Buffer;
import dev.onvoid.webrtc.media.video.VideoFrame;
import org.junit.jupiter.api.Test;

import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Runs in a JVM of its own with {@code webrtc.java.leak.detection} set, as a user turns it on.
 */
class LeakDetectorTest {

	@Test
	void aClosedCallLeavesNothingAndAnUndisposedSourceIsReported() throws Exception {
		// The JVM must start with the property set; without it the test fails here and cannot pass
		// without checking anything.
		assertTrue(LeakDetector.ENABLED);
		List<String> reports = new CopyOnWriteArrayList<>();
		// Collects the reports, so the count and text can be checked.
		LeakDetector.reporter = reports::add;

		call();
		// What became unreachable with the call is checked before the source below exists.
		for (int i = 0; i < 5; i++) {
			System.gc();
			Thread.sleep(100);
		}
		// A source that is never disposed and becomes unreachable at once; it is the one leak that
		// is expected.
		new CustomVideoSource();

		String expected = CustomVideoSource.class.getName() + " was not disposed";
		// Collection is not immediate, so the loop runs up to 100 rounds, about 10 s, until the
		// report appears.
		for (int i = 0; i < 100 && reports.stream().noneMatch(r -> r.startsWith(expected)); i++) {
			System.gc();
			Thread.sleep(100);
		}
		// Exactly one report: the closed call left nothing undisposed.
		assertEquals(1, reports.size(), reports::toString);
		assertTrue(reports.get(0).startsWith(expected), reports::toString);
	}

	/** A connected pair with a video track, closed; in a frame of its own, so nothing of it stays reachable. */
	private static void call() throws Exception {
		try (WebRtc rtc = WebRtc.builder().audioMode(AudioMode.HEADLESS).build()) {
			SignalingPair link = Signaling.loopback();
			Peer a = rtc.createPeer(PeerOptions.builder().name("a").signaling(link.first()).build());
			Peer b = rtc.createPeer(PeerOptions.builder().name("b").signaling(link.second()).polite(true).build());
			CompletableFuture<RemoteTrack> remote = new CompletableFuture<>();
			b.onTrack(remote::complete);
			CustomVideo video = rtc.media().customVideo("camera");
			a.addTrack(video);

			// Pushes a frame every 10 ms, at most 300 times (about 3 s), until b sees the track.
			for (int i = 0; i < 300 && !remote.isDone(); i++) {
				VideoFrame frame = new VideoFrame(I420Buffer.allocate(64, 48), 0, System.nanoTime());
				video.push(frame);
				// Released once pushed, so the call leaves none of its own frames behind.
				frame.release();
				Thread.sleep(10);
			}
			// Waits up to 10 s more if the loop ended first.
			remote.get(10, TimeUnit.SECONDS);
			a.close();
			b.close();
		}
	}
}
