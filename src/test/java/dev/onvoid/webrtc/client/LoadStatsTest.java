/*
 * Checks that rtc.load() reports backlog for each lane of handler work. Video, audio, stats and
 * native-call handlers all wait on one latch, and more media is pushed behind them. The snapshot
 * must then show active and waiting work on the control, events, video and audio lanes, a video
 * backlog that grows and whose oldest item has waited at least 100 ms, and no dropped video. The
 * latch is released in finally so the handlers can finish before the runtime closes.
 */
package dev.onvoid.webrtc.client;

import dev.onvoid.webrtc.RTCSignalingState;
import org.junit.jupiter.api.Test;

import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

class LoadStatsTest {

	@Test
	void blockedHandlersShowAsBacklogOnTheirLanes() throws Exception {
		CountDownLatch release = new CountDownLatch(1);
		// Waits at most 10 s, so a failed assertion cannot hang the close, and it restores the
		// interrupt flag if interrupted.
		Runnable block = () -> {
			try {
				release.await(10, TimeUnit.SECONDS);
			}
			catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
		};

		try (WebRtc rtc = Calls.runtime()) {
			Peer[] peers = Calls.connected(rtc, PeerOptions.builder(), PeerOptions.builder());
			List<RemoteTrack> remote = new CopyOnWriteArrayList<>();
			peers[1].onTrack(remote::add);
			CustomVideo video = rtc.media().customVideo("camera");
			CustomAudio audio = rtc.media().customAudio("voice");
			peers[0].addTrack(video);
			peers[0].addTrack(audio);
			byte[] tone = Calls.tone(4000);

			// At most 300 pushes, until both remote tracks exist and the receiver's signaling is
			// STABLE.
			for (int i = 0; i < 300 && (remote.size() < 2 || Calls.await(peers[1].withNative(c -> c.getSignalingState()))
					!= RTCSignalingState.STABLE); i++) {
				Calls.push(video, 100);
			}

			try {
				// Queued frame delivery is used so the blocked video handler builds a backlog
				// instead of dropping frames, as the zero-drop check requires.
				Calls.ofKind(remote, MediaKind.VIDEO).asVideo().onFrame(FrameDelivery.queue(1000), frame -> block.run());
				Calls.ofKind(remote, MediaKind.AUDIO).asAudio().onAudio(Duration.ofSeconds(5), chunk -> block.run());
				// Stats every 10 ms, a native call and a stats request all block as well,
				// occupying the remaining lanes.
				peers[0].onStats(Duration.ofMillis(10), stats -> block.run());
				peers[1].withNative(c -> {
					block.run();
					return null;
				});
				peers[1].stats();

				for (int i = 0; i < 50; i++) {
					audio.push(tone, PcmFormat.of(48000, 1));
					Calls.push(video, 100);
				}

				// Two snapshots around ten more frames, so the video backlog must grow between
				// them.
				LoadStats before = rtc.load();
				for (int i = 0; i < 10; i++) {
					Calls.push(video, 100);
				}
				LoadStats load = rtc.load();

				assertTrue(load.video().queued() > before.video().queued(), load.toString());
				assertTrue(load.video().oldestWaiting().toMillis() >= 100, load.toString());
				for (LoadStats.Work work : List.of(load.control(), load.events(), load.video(), load.audio())) {
					// Every lane has a handler stuck on the latch and at least one task waiting or
					// dropped.
					assertTrue(work.active() >= 1 && work.queued() + work.dropped() > 0, load.toString());
				}
				assertEquals(0, load.video().dropped());
			}
			finally {
				release.countDown();
			}
		}
	}
}
