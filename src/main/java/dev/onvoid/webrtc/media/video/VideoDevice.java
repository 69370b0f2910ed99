package dev.onvoid.webrtc.media.video;

import dev.onvoid.webrtc.media.Device;

/**
 * A camera.
 */
public final class VideoDevice extends Device {

	/**
	 * @param name The name to show to a user.
	 * @param descriptor The unique identifier of the device.
	 */
	public VideoDevice(String name, String descriptor) {
		// Never equal to an AudioDevice, even with the same descriptor.
		super(name, descriptor);
	}
}
