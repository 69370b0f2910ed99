/*
 * Tests diagnoses on live calls. send schedules video and audio pushes every 10 ms. waitFor polls
 * the lists that the subscriptions fill. In the first test, EngineControl injects packet loss and
 * CPU limiting, and each side must turn DEGRADED with its own condition and then HEALTHY again. In
 * the second, a relay-only receiver getting audio from an e2ee sender must report TURN use and
 * audio packets without PCM. Each finally block stops the pusher, and the first also resets the
 * engine faults, because both outlive a runtime.
 */
package dev.onvoid.webrtc.client;

import dev.onvoid.webrtc.EngineControl;
import dev.onvoid.webrtc.client.PeerDiagnostics.State;
import dev.onvoid.webrtc.e2ee.KeyProvider;
import dev.onvoid.webrtc.media.video.VideoFrame;
import org.junit.jupiter.api.Test;

import java.time.Duration;
import java.util.EnumSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.function.Predicate;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

class DiagnosticsReaderTest {

	/**
	 * A single interval shared by every subscription in both tests.
	 */
	private static final Duration INTERVAL = Duration.ofMillis(500);

	@Test
	void lossAndCpuLimitDegradeAPeerUntilTheyStop() throws Exception {
		ScheduledExecutorService pusher = Executors.newSingleThreadScheduledExecutor();

		try (WebRtc rtc = Calls.runtime()) {
			Peer[] peers = Calls.connected(rtc, PeerOptions.builder(), PeerOptions.builder());
			send(pusher, peers[0], rtc.media().customVideo("camera"), rtc.media().customAudio("voice"));
			List<PeerDiagnostics> receiver = new CopyOnWriteArrayList<>();
			List<PeerDiagnostics> sender = new CopyOnWriteArrayList<>();
			// The receiver is watched through onDiagnostics, while the sender's diagnoses are read
			// from its onStats reports.
			peers[1].onDiagnostics(INTERVAL, receiver::add);
			// A second subscription on the watched peer must not split its intervals.
			peers[1].onStats(INTERVAL, stats -> {
			});
			peers[0].onStats(INTERVAL, stats -> sender.add(stats.diagnostics()));
			waitFor(receiver, d -> d.state() == State.HEALTHY);
			waitFor(sender, d -> d.state() == State.HEALTHY);

			// A fifth of the packets, so that no half-second sample falls under the 5% threshold by chance.
			EngineControl.packetLoss(0.2);
			EngineControl.cpuLimited(true);
			// Loss shows only on the receiving side and CPU limiting only on the sending side,
			// each as its only condition.
			waitFor(receiver, d -> d.conditions().equals(Set.of(QualityCondition.HIGH_PACKET_LOSS)));
			waitFor(sender, d -> d.conditions().equals(Set.of(QualityCondition.VIDEO_CPU_LIMITED)));
			// Notes how many sender diagnoses exist now, so recovery is searched for only among
			// later ones.
			int degraded = sender.size();
			EngineControl.packetLoss(0);
			EngineControl.cpuLimited(false);
			// The receiver's first HEALTHY sits at index 1 after OBSERVING, so requiring an index
			// above 1 finds the one after the degradation.
			waitFor(receiver, d -> d.state() == State.HEALTHY && receiver.indexOf(d) > 1);
			waitFor(sender, d -> d.state() == State.HEALTHY && sender.indexOf(d) >= degraded);

			// The receiver's diagnoses, in order, must be exactly these four states.
			assertEquals(List.of(State.OBSERVING, State.HEALTHY, State.DEGRADED, State.HEALTHY),
					receiver.stream().map(PeerDiagnostics::state).toList());
		}
		finally {
			// Runs on failure too, so a test that breaks still leaves no pushes running and no
			// faults in the engine.
			pusher.shutdownNow();
			EngineControl.packetLoss(0);
			EngineControl.cpuLimited(false);
		}
	}

	@Test
	void relayAndUndecodableAudioShowAsConditions() throws Exception {
		ScheduledExecutorService pusher = Executors.newSingleThreadScheduledExecutor();

		try (WebRtc rtc = Calls.runtime()) {
			KeyProvider keys = KeyProvider.builder(1).build();
			// The sender encrypts with a freshly generated key at index 0, while the receiver
			// below has no key provider.
			keys.setEncryptionKey(0, keys.generateKey());
			CompletableFuture<RemoteTrack> remote = new CompletableFuture<>();
			// The receiver may use only relay candidates through a TURN server on the loopback
			// address.
			Peer[] peers = Calls.pair(rtc, PeerOptions.builder().e2ee(keys), PeerOptions.builder().relayOnly(true)
					.iceServer("turn:127.0.0.1:3478", "user", "pass"));
			peers[1].onTrack(remote::complete);
			send(pusher, peers[0], null, rtc.media().customAudio("voice"));
			// An empty handler still subscribes the receiver to the audio track.
			Calls.await(remote).asAudio().onAudio(chunk -> {
			});
			Calls.await(peers[1].whenConnected());

			List<PeerDiagnostics> seen = new CopyOnWriteArrayList<>();
			peers[1].onDiagnostics(INTERVAL, seen::add);
			waitFor(seen, d -> d.state() == State.DEGRADED);

			// The first delivered diagnosis carries only TURN use, and the last one adds the audio
			// packets that yielded no PCM.
			assertEquals(Set.of(QualityCondition.TURN_IN_USE), seen.get(0).conditions());
			assertEquals(EnumSet.of(QualityCondition.TURN_IN_USE, QualityCondition.AUDIO_PACKETS_WITHOUT_PCM),
					seen.get(seen.size() - 1).conditions());
		}
		finally {
			pusher.shutdownNow();
		}
	}

	/** Adds the tracks to the peer and pushes a grey frame and 10 ms of a tone every 10 ms. */
	private static void send(ScheduledExecutorService pusher, Peer peer, CustomVideo video, CustomAudio audio) {
		byte[] tone = Calls.tone(4000);

		// video may be null, as in the relay test, and then only audio is added and pushed.
		if (video != null) {
			peer.addTrack(video);
		}

		peer.addTrack(audio);
		// Runs at time zero and then every 10 ms until the executor is shut down.
		pusher.scheduleAtFixedRate(() -> {
			if (video != null) {
				VideoFrame frame = Calls.frame(64, 48, 100);
				video.push(frame);
				frame.release();
			}

			// Each push is 48 kHz mono.
			audio.push(tone, PcmFormat.of(48000, 1));
		}, 0, 10, TimeUnit.MILLISECONDS);
	}

	/** Waits up to 10 s for a delivered diagnosis that matches. */
	private static void waitFor(List<PeerDiagnostics> seen, Predicate<PeerDiagnostics> wanted)
			throws InterruptedException {
		// At most 200 checks 50 ms apart, which is the 10 s bound.
		for (int i = 0; i < 200 && seen.stream().noneMatch(wanted); i++) {
			Thread.sleep(50);
		}

		// On failure, the message lists every diagnosis delivered.
		assertTrue(seen.stream().anyMatch(wanted), "Delivered: " + seen);
	}
}
