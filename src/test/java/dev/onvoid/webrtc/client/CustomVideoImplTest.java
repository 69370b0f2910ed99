/*
 * Checks that frames pushed into a custom video source reach a handler registered through
 * Captured.frames, with the values that helper records, and with the push timestamp in the fourth
 * slot. After closeAsync, a push must not throw. A null frame is refused with a
 * NullPointerException.
 */
package dev.onvoid.webrtc.client;

import dev.onvoid.webrtc.media.video.VideoFrame;
import org.junit.jupiter.api.Test;

import java.util.concurrent.BlockingQueue;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

class CustomVideoImplTest {

	@Test
	void pushedFramesReachTheHandlerUntilClosed() throws Exception {
		try (WebRtc rtc = Calls.runtime()) {
			CustomVideo video = rtc.media().customVideo("video");
			BlockingQueue<long[]> frames = Captured.frames(video);
			VideoFrame frame = Captured.frame(64, 48, 90);

			video.push(frame);
			// A push without a timestamp reports 0 in the fourth slot.
			assertArrayEquals(new long[] { 64, 48, 90, 0 }, Captured.next(frames));
			video.push(frame, 1234);
			// An explicit 1234 comes back as 1 234 000, a factor of 1000.
			assertArrayEquals(new long[] { 64, 48, 90, 1_234_000 }, Captured.next(frames));

			Calls.await(video.closeAsync());
			// The source is released: a push that reached it would throw.
			video.push(frame);
			// The test keeps ownership of the frame and releases it only after its last push.
			frame.release();
		}
	}

	@Test
	void pushingNoFrameIsRefused() {
		try (WebRtc rtc = Calls.runtime()) {
			CustomVideo video = rtc.media().customVideo("video");
			assertThrows(NullPointerException.class, () -> video.push(null));
		}
	}
}
