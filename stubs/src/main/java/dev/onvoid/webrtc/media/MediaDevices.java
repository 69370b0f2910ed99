// Stand-in for the native engine's device enumeration: it lists the devices of the stand-in system
// (DeviceRegistry) and watches their changes.
package dev.onvoid.webrtc.media;

import dev.onvoid.webrtc.media.audio.AudioDevice;
import dev.onvoid.webrtc.media.video.VideoCaptureCapability;
import dev.onvoid.webrtc.media.video.VideoDevice;

import java.util.List;
import java.util.Objects;

/**
 * The audio and video devices of the system.
 */
public final class MediaDevices {

	private MediaDevices() {
	}

	/** The cameras. */
	public static List<VideoDevice> getVideoCaptureDevices() {
		return DeviceRegistry.cameras();
	}

	/** The microphones. */
	public static List<AudioDevice> getAudioCaptureDevices() {
		return DeviceRegistry.microphones();
	}

	/** The speakers. */
	public static List<AudioDevice> getAudioRenderDevices() {
		return DeviceRegistry.speakers();
	}

	/**
	 * The formats a camera captures; empty for a camera that is not connected.
	 */
	public static List<VideoCaptureCapability> getVideoCaptureCapabilities(VideoDevice device) {
		Objects.requireNonNull(device, "device");
		return DeviceRegistry.capabilities(device);
	}

	/**
	 * Adds a listener of the devices connected and disconnected. It is called on a thread of its
	 * own, after the lists have changed.
	 */
	public static void addDeviceChangeListener(DeviceChangeListener listener) {
		DeviceRegistry.addListener(listener);
	}

	/**
	 * Removes a listener; nothing happens if there is none.
	 */
	public static void removeDeviceChangeListener(DeviceChangeListener listener) {
		DeviceRegistry.removeListener(listener);
	}
}
