/*
 * Tests the device lists and device switching. The lists must follow cameras that EngineControl
 * adds and removes, with one change notification for each change. Microphone and speaker switches
 * must reach the audio module, and an unplugged device must fail. Switching is refused with a
 * ConfigurationException in runtimes that lack the device. EngineControl changes a device set that
 * outlives a runtime, so it is reset after every test.
 */
package dev.onvoid.webrtc.client;

import dev.onvoid.webrtc.EngineControl;
import dev.onvoid.webrtc.media.audio.AudioDevice;
import dev.onvoid.webrtc.media.audio.AudioDeviceModuleBase;
import dev.onvoid.webrtc.media.video.VideoCaptureCapability;
import dev.onvoid.webrtc.media.video.VideoDevice;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CompletionException;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class DevicesImplTest {

	@AfterEach
	void resetDevices() {
		// Undoes the added, removed or failing devices so the next test starts from the default
		// set.
		EngineControl.resetDevices();
	}

	@Test
	void listsFollowTheDevicesConnectedAndDisconnected() throws Exception {
		try (WebRtc rtc = Calls.runtime()) {
			Devices devices = rtc.media().devices();
			// The default set holds exactly one device of each of the five kinds.
			assertEquals(List.of(1, 1, 1, 1, 1), List.of(devices.cameras().size(), devices.microphones().size(),
					devices.speakers().size(), devices.screens().size(), devices.windows().size()));
			BlockingQueue<Integer> cameras = new LinkedBlockingQueue<>();
			// Records the camera count at each change notification.
			devices.onChange(changed -> cameras.add(changed.cameras().size()));

			VideoDevice added = EngineControl.addCamera("Other", "other",
					List.of(new VideoCaptureCapability(320, 240, 30)));
			// Adding a camera raises the count from 1 to 2 and puts it in the list.
			assertEquals(2, Captured.next(cameras));
			assertTrue(devices.cameras().contains(added));
			EngineControl.removeDevice(added);
			assertEquals(1, Captured.next(cameras));
			assertFalse(devices.cameras().contains(added));
			// No further notification within 200 ms, so the add and the remove each fired exactly
			// once.
			assertNull(cameras.poll(200, TimeUnit.MILLISECONDS));
		}
	}

	@Test
	void microphoneAndSpeakerAreSwitchedOnTheAudioModule() {
		AudioDevice headset = EngineControl.addMicrophone("Headset", "headset");
		List<AudioDevice> played = new CopyOnWriteArrayList<>();
		// Records each device passed to setPlayoutDevice while keeping the base behaviour through
		// super.
		AudioDeviceModuleBase own = new AudioDeviceModuleBase() {
			@Override
			public void setPlayoutDevice(AudioDevice device) {
				super.setPlayoutDevice(device);
				played.add(device);
			}
		};

		// Two runtimes: a default one for the microphone and one in custom audio mode using the
		// recording module.
		try (WebRtc rtc = WebRtc.builder().build();
				WebRtc custom = WebRtc.builder().audioMode(AudioMode.CUSTOM).audioModule(own).build()) {
			Calls.await(rtc.media().devices().useMicrophone(headset));
			AudioDevice speaker = custom.media().devices().speakers().get(0);
			Calls.await(custom.media().devices().useSpeaker(speaker));
			// Switching the speaker in custom mode called the module's setPlayoutDevice once, with
			// that speaker.
			assertEquals(List.of(speaker), played);

			EngineControl.removeDevice(headset);
			// The same microphone, once removed, fails the switch with a MediaException as the
			// cause.
			CompletionException unplugged = assertThrows(CompletionException.class,
					() -> Calls.await(rtc.media().devices().useMicrophone(headset)));
			assertInstanceOf(MediaException.class, unplugged.getCause());
		}
	}

	@Test
	void switchingIsRefusedInTheModesWithoutTheDevice() {
		try (WebRtc headless = Calls.runtime();
				WebRtc custom = WebRtc.builder().audioMode(AudioMode.CUSTOM).audioModule(new AudioDeviceModuleBase() {
				}).build()) {
			// The speaker list is not empty here, yet switching to a speaker is still refused
			// below.
			AudioDevice speaker = headless.media().devices().speakers().get(0);
			AudioDevice microphone = custom.media().devices().microphones().get(0);

			CompletionException speakerError = assertThrows(CompletionException.class,
					() -> Calls.await(headless.media().devices().useSpeaker(speaker)));
			CompletionException microphoneError = assertThrows(CompletionException.class,
					() -> Calls.await(custom.media().devices().useMicrophone(microphone)));
			// Both refusals come through the futures as a ConfigurationException, not as a
			// missing-device MediaException.
			assertInstanceOf(ConfigurationException.class, speakerError.getCause());
			assertInstanceOf(ConfigurationException.class, microphoneError.getCause());
		}
	}
}
