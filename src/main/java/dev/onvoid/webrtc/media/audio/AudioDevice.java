package dev.onvoid.webrtc.media.audio;

import dev.onvoid.webrtc.media.Device;

/**
 * A microphone or a speaker.
 */
public final class AudioDevice extends Device {

	/**
	 * @param name The name to show to a user.
	 * @param descriptor The unique identifier of the device.
	 */
	public AudioDevice(String name, String descriptor) {
		// Equal to another AudioDevice exactly when the descriptors match.
		super(name, descriptor);
	}
}
