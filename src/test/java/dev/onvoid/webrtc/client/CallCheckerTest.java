/*
 * Runs pre-call checks against a headless runtime. A check is built from custom video and audio
 * tracks, and optionally a network leg. The test keeps pushing media whose levels it knows until
 * every result settles. It then matches the measured sizes, levels, candidate type and problems
 * against those inputs. A second test covers tracks from another runtime and a runtime that closed
 * after the check was built.
 */
package dev.onvoid.webrtc.client;

import dev.onvoid.webrtc.client.CallCheckResult.Problem;
import org.junit.jupiter.api.Test;

import java.time.Duration;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.TimeoutException;
import java.util.function.Consumer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class CallCheckerTest {

	@Test
	void checksFindWhatTheMediaAndNetworkGive() throws Exception {
		try (WebRtc rtc = Calls.runtime()) {
			SignalingPair link = Signaling.loopback();
			// The polite peer on the second end of the loopback answers the check's own peer,
			// which signals through the first end.
			rtc.createPeer(PeerOptions.builder().signaling(link.second()).polite(true).build());
			CompletableFuture<Void> detached = new CompletableFuture<>();
			// Wraps the first end so the test can see when the check lets go of its subscription:
			// closing it completes detached.
			Signaling toAnswering = new Signaling() {
				@Override
				public void send(SignalMessage message) {
					link.first().send(message);
				}

				@Override
				public Subscription attach(Consumer<SignalMessage> inbound) {
					Subscription attached = link.first().attach(inbound);
					return () -> {
						attached.close();
						detached.complete(null);
					};
				}
			};
			CustomVideo grey = rtc.media().customVideo("grey");
			CustomVideo black = rtc.media().customVideo("black");
			CustomAudio tone = rtc.media().customAudio("tone");
			CustomAudio silence = rtc.media().customAudio("silence");
			CustomAudio clipped = rtc.media().customAudio("clipped");

			CompletableFuture<CallCheckResult> good = rtc.check(check().video(grey).audio(tone)
					.network(PeerOptions.builder().signaling(toAnswering).build()).build());
			CompletableFuture<CallCheckResult> dark = rtc.check(check().video(black).audio(silence).build());
			// The "off" video never gets a frame. Its signaling drops every message, so no
			// connection can form.
			CompletableFuture<CallCheckResult> none = rtc.check(check().video(rtc.media().customVideo("off"))
					.audio(clipped).network(PeerOptions.builder().signaling(message -> {
					}).build()).build());

			// Each pass sleeps about 20 ms in the two video pushes, so 400 passes cap the wait at
			// roughly 8 s.
			for (int i = 0; i < 400 && !(good.isDone() && dark.isDone() && none.isDone()); i++) {
				// A square wave of amplitude 8192 has a peak and an RMS both of 8192 / 32768 =
				// 0.25, which is what the asserts below expect.
				tone.push(Calls.tone(8192), PcmFormat.of(48000, 1));
				silence.push(Calls.tone(0), PcmFormat.of(48000, 1));
				clipped.push(Calls.tone(32767), PcmFormat.of(48000, 1));
				Calls.push(black, 0);
				Calls.push(grey, 128);
			}

			CallCheckResult result = Calls.await(good);
			assertTrue(result.isReady(), result.toString());
			// Calls.push sends 64x48 frames.
			assertEquals(List.of(64, 48), List.of(result.video().width(), result.video().height()));
			assertTrue(result.video().frames() > 10 && result.video().framesPerSecond() > 10, result.toString());
			assertEquals(0.25, result.audio().peakLevel(), 0.01);
			assertEquals(0.25, result.audio().rmsLevel(), 0.01);
			assertEquals("host", result.network().candidateType());
			assertTrue(result.network().roundTripTime().toNanos() > 0);
			// Closing its peer let go of the signaling.
			Calls.await(detached);

			// The dark check has no network leg, so no connection problem is expected for it.
			assertEquals(Set.of(Problem.DARK_VIDEO, Problem.SILENT_AUDIO), Calls.await(dark).problems());
			result = Calls.await(none);
			assertEquals(Set.of(Problem.NO_VIDEO, Problem.CLIPPED_AUDIO, Problem.NO_CONNECTION), result.problems());
			assertInstanceOf(TimeoutException.class, result.network().failure());
		}
	}

	@Test
	void foreignTracksAreRefusedAndAClosedRuntimeFailsTheCheck() {
		// Kept out of try-with-resources so the test can close it midway and then call check.
		WebRtc rtc = Calls.runtime();

		try (WebRtc other = Calls.runtime()) {
			assertThrows(IllegalArgumentException.class, () -> rtc.check(check()
					.video(other.media().customVideo("foreign")).build()));
		}

		CallCheck check = check().video(rtc.media().customVideo("camera")).build();
		rtc.close();
		// The check was built while the runtime was open; the returned future fails, and join
		// wraps that failure.
		CompletionException error = assertThrows(CompletionException.class, () -> rtc.check(check).join());
		assertInstanceOf(PeerClosedException.class, error.getCause());
	}

	/**
	 * A 1 s check with a 2 s limit, which keeps the pushing loop and the network timeout short.
	 */
	private static CallCheck.Builder check() {
		return CallCheck.builder().duration(Duration.ofSeconds(1)).timeout(Duration.ofSeconds(2));
	}
}
