/*
 * Tests voice activity on the default microphone and on a pushed custom source, where speech must
 * be reported as true and then silence as false. It also checks that a zero threshold is refused
 * when the config is built.
 */
package dev.onvoid.webrtc.client;

import dev.onvoid.webrtc.media.audio.VoiceActivityConfig;
import org.junit.jupiter.api.Test;

import java.time.Duration;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

class LocalAudioImplTest {

	@Test
	void microphoneVoiceActivityStartsAndStops() throws Exception {
		try (WebRtc rtc = WebRtc.builder().build()) {
			BlockingQueue<Boolean> speaking = new LinkedBlockingQueue<>();
			// The stand-in microphone plays a loud tone for a second, then a second of silence.
			rtc.media().microphone().onVoiceActivity(new VoiceActivityConfig(0.5, Duration.ZERO), speaking::add);

			assertEquals(true, Captured.next(speaking));
			assertEquals(false, Captured.next(speaking));
		}
	}

	@Test
	void pushedVoiceActivityFollowsTheSignal() throws Exception {
		try (WebRtc rtc = Calls.runtime()) {
			CustomAudio audio = rtc.media().customAudio("voice");
			BlockingQueue<Boolean> speaking = new LinkedBlockingQueue<>();
			audio.onVoiceActivity(speaking::add);
			PcmFormat format = PcmFormat.of(16000, 1);

			// One hundred milliseconds with 26000 as the last argument, then 400 ms with 0, which
			// must give one true and then one false.
			audio.push(Captured.pcm(format, 100, 26000), format);
			audio.push(Captured.pcm(format, 400, 0), format);
			assertEquals(true, Captured.next(speaking));
			assertEquals(false, Captured.next(speaking));
		}
	}

	@Test
	void zeroThresholdIsRefused() {
		// A zero threshold is refused even with a non-zero duration.
		assertThrows(IllegalArgumentException.class, () -> new VoiceActivityConfig(0, Duration.ofMillis(300)));
	}
}
