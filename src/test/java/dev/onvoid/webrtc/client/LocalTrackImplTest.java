/*
 * Tests a custom local video track. Pushed frames reach a capture queue, and a disabled track
 * yields 0 there in place of the frame's value. Closing the track fires its ended listeners, and a
 * listener added after the end still runs on the next awaited close.
 */
package dev.onvoid.webrtc.client;

import dev.onvoid.webrtc.media.video.VideoContentHint;
import dev.onvoid.webrtc.media.video.VideoFrame;
import org.junit.jupiter.api.Test;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.atomic.AtomicInteger;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class LocalTrackImplTest {

	@Test
	void disabledTrackSendsBlackAndEndsOnce() throws Exception {
		try (WebRtc rtc = Calls.runtime()) {
			CustomVideo video = rtc.media().customVideo("video");
			BlockingQueue<long[]> frames = Captured.frames(video);
			VideoFrame frame = Captured.frame(16, 16, 200);
			video.setContentHint(VideoContentHint.TEXT);

			// While the track is disabled, the third element read back is 0 rather than 200.
			// Enabling the track again brings back the pushed value.
			video.setEnabled(false);
			video.push(frame);
			assertEquals(0, Captured.next(frames)[2]);
			video.setEnabled(true);
			video.push(frame);
			assertEquals(200, Captured.next(frames)[2]);

			AtomicInteger ended = new AtomicInteger();
			video.onEnded(ended::incrementAndGet);
			video.close();
			Calls.await(video.closeAsync());
			assertEquals(1, ended.get());
			// This listener is added after the track has ended. It still runs once closeAsync is
			// awaited again, which raises the count to 2.
			video.onEnded(ended::incrementAndGet);
			Calls.await(video.closeAsync());
			assertEquals(2, ended.get());

			// After the end, setEnabled(false) leaves isEnabled true, and the TEXT hint set
			// earlier is kept.
			video.setEnabled(false);
			assertTrue(video.isEnabled() && video.isEnded());
			assertEquals(VideoContentHint.TEXT, video.contentHint());
			frame.release();
		}
	}

	@Test
	void noContentHintIsRefused() {
		try (WebRtc rtc = Calls.runtime()) {
			LocalVideo video = rtc.media().customVideo("video");
			assertThrows(NullPointerException.class, () -> video.setContentHint(null));
		}
	}
}
