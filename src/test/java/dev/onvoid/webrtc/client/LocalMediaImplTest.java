/*
 * Tests local media from the engine's devices and from the caller's own sources. It checks
 * microphone audio, that cameras share a device and choose the nearest format, camera switching,
 * failures of a broken or missing camera, and screen and window capture with rate and size limits.
 * It also checks that sources supplied by the caller are wrapped but left open for the caller to
 * dispose. Device changes made through EngineControl are reset after each test.
 */
package dev.onvoid.webrtc.client;

import dev.onvoid.webrtc.EngineControl;
import dev.onvoid.webrtc.media.audio.AudioDeviceModuleBase;
import dev.onvoid.webrtc.media.audio.AudioTrackSource;
import dev.onvoid.webrtc.media.audio.CustomAudioSource;
import dev.onvoid.webrtc.media.audio.SystemAudioSource;
import dev.onvoid.webrtc.media.video.CustomVideoSource;
import dev.onvoid.webrtc.media.video.VideoCaptureCapability;
import dev.onvoid.webrtc.media.video.VideoDevice;
import dev.onvoid.webrtc.media.video.VideoFrame;
import dev.onvoid.webrtc.media.video.desktop.DesktopSource;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.BlockingQueue;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class LocalMediaImplTest {

	@AfterEach
	void resetDevices() {
		EngineControl.resetDevices();
	}

	@Test
	void microphoneAudioReachesASink() throws Exception {
		try (WebRtc rtc = WebRtc.builder().build()) {
			Captured.Pcm chunk = Captured.next(Captured.pcm(rtc.media().microphone()));

			// At 48 kHz mono and 16 bits, 10 ms is 480 frames, and 480 × 1 × 2 = 960 bytes.
			assertEquals(List.of(16, 48000, 1, 480), chunk.format());
			assertEquals(960, chunk.data().length);
			// An all-zero buffer would mean the microphone delivered only silence.
			assertFalse(Arrays.equals(new byte[960], chunk.data()), "the microphone is silent");
		}
	}

	@Test
	void microphoneIsRefusedWithoutDevices() {
		try (WebRtc headless = Calls.runtime();
				WebRtc custom = WebRtc.builder().audioMode(AudioMode.CUSTOM).audioModule(new AudioDeviceModuleBase() {
				}).build()) {
			assertThrows(ConfigurationException.class, () -> headless.media().microphone());
			assertThrows(ConfigurationException.class, () -> custom.media().microphone());
		}
	}

	@Test
	void camerasTakeTheNearestFormatAndShareTheDevice() throws Exception {
		try (WebRtc rtc = Calls.runtime()) {
			LocalCamera first = rtc.media().camera();
			LocalCamera second = rtc.media().camera();
			// Frames are read from the second camera handle while both handles share the device.
			BlockingQueue<long[]> frames = Captured.frames(second);
			CameraOptions hd = CameraOptions.builder().resolution(1200, 700).frameRate(20).build();
			// A 1200×700 request at 20 fps is refused while the device is already open in another
			// format.
			assertThrows(MediaException.class, () -> rtc.media().camera(hd));

			Calls.await(first.closeAsync());
			// Drops frames queued before the first handle closed, so the checks below see only
			// later frames.
			frames.clear();
			for (int i = 0; i < 3; i++) {
				// Closing the first handle leaves the second one receiving 640-wide frames.
				assertEquals(640, Captured.next(frames)[0]);
			}
			Calls.await(second.closeAsync());

			long[] frame = Captured.next(Captured.frames(rtc.media().camera(hd)));
			// With no handle open, the 1200×700 request gets the nearest format, 1280×720.
			assertArrayEquals(new long[] { 1280, 720 }, new long[] { frame[0], frame[1] });
		}
	}

	@Test
	void switchCameraMovesTheTrackToTheOtherCamera() throws Exception {
		VideoDevice other = EngineControl.addCamera("Other", "other",
				List.of(new VideoCaptureCapability(320, 240, 30)));

		try (WebRtc rtc = Calls.runtime()) {
			LocalCamera camera = rtc.media().camera();
			BlockingQueue<long[]> frames = Captured.frames(camera);
			assertEquals(640, Captured.next(frames)[0]);

			Calls.await(camera.switchCamera(other));
			assertEquals(other, camera.device());
			frames.clear();
			long width = Captured.next(frames)[0];
			// One frame of the old camera may have been on its way.
			assertEquals(320, width == 640 ? Captured.next(frames)[0] : width);
		}
	}

	@Test
	void missingOrBrokenCameraIsAMediaException() {
		try (WebRtc rtc = Calls.runtime()) {
			VideoDevice camera = rtc.media().devices().cameras().get(0);
			// The camera is made to fail on open, which surfaces as a MediaException.
			EngineControl.failToOpen(camera, true);
			assertThrows(MediaException.class, () -> rtc.media().camera());

			// The removal lasts until resetDevices, so the second runtime below finds no camera.
			EngineControl.removeDevice(camera);
		}
		try (WebRtc rtc = Calls.runtime()) {
			MediaException none = assertThrows(MediaException.class, () -> rtc.media().camera());
			assertEquals("No camera was found", none.getMessage());
		}
	}

	@Test
	void screenAndWindowCaptureHonourRateAndSize() throws Exception {
		try (WebRtc rtc = Calls.runtime()) {
			Devices devices = rtc.media().devices();
			ScreenOptions screenOptions = ScreenOptions.screen(devices.screens().get(0)).frameRate(10).maxSize(640, 640)
					.build();
			BlockingQueue<long[]> screen = Captured.frames(rtc.media().screen(screenOptions));
			BlockingQueue<long[]> window = Captured.frames(rtc.media().screen(ScreenOptions.window(
					devices.windows().get(0)).build()));

			long[] first = Captured.next(screen);
			Captured.next(screen);
			long[] third = Captured.next(screen);
			// The first screen frame is 640×360, within the 640×640 bound.
			assertArrayEquals(new long[] { 640, 360 }, new long[] { first[0], first[1] });
			// Three frames at 10 fps span two 100 ms gaps, nominally 200 ms; at least 150 ms is
			// required.
			assertTrue(third[3] - first[3] >= 150_000_000L, "3 frames at 10 fps took " + (third[3] - first[3]) + " ns");
			long[] shown = Captured.next(window);
			// The window, captured without options, gives 640×480 frames.
			assertArrayEquals(new long[] { 640, 480 }, new long[] { shown[0], shown[1] });
		}
	}

	@Test
	void screenFrameRateOutOfRangeIsRefused() {
		ScreenOptions.Builder screen = ScreenOptions.screen(new DesktopSource("Screen", 0));
		// A frame rate of 0 is refused by the builder.
		assertThrows(IllegalArgumentException.class, () -> screen.frameRate(0));
	}

	@Test
	void callersSourcesAreWrappedAndLeftToThem() throws Exception {
		try (WebRtc rtc = Calls.runtime()) {
			CustomVideoSource video = new CustomVideoSource();
			// The caller's own source is wrapped in a track.
			LocalVideo videoTrack = rtc.media().videoTrack("video", video);
			BlockingQueue<long[]> frames = Captured.frames(videoTrack);
			VideoFrame frame = Captured.frame(32, 16, 100);
			video.pushFrame(frame);
			assertEquals(32, Captured.next(frames)[0]);
			Calls.await(videoTrack.closeAsync());
			// Left open by the track: a disposed source refuses the push.
			video.pushFrame(frame);
			frame.release();
			// The source belongs to the caller, who disposes it.
			video.dispose();

			CustomAudioSource audio = new CustomAudioSource();
			BlockingQueue<Captured.Pcm> chunks = Captured.pcm(rtc.media().audioTrack("audio", audio));
			// 320 bytes of 16-bit mono at 16 kHz is 160 frames, which is 10 ms.
			audio.pushAudio(new byte[320], 16, 16000, 1, 160);
			assertEquals(160, Captured.next(chunks).frames());
			audio.dispose();

			SystemAudioSource system = new SystemAudioSource();
			rtc.media().audioTrack("system", system);
			// Once wrapped in a track, starting the system audio source throws an
			// IllegalStateException.
			assertThrows(IllegalStateException.class, system::start);
			system.dispose();
		}
	}

	@Test
	void capturedAudioSourceIsRefusedWithoutDevices() {
		try (WebRtc rtc = Calls.runtime()) {
			// A captured audio source of the caller's own is refused in this runtime with a
			// ConfigurationException.
			assertThrows(ConfigurationException.class, () -> rtc.media().audioTrack("captured", new AudioTrackSource() {
			}));
		}
	}
}
