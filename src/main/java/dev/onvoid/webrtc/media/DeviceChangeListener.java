package dev.onvoid.webrtc.media;

/**
 * Receives the devices connected to and disconnected from the system. It is called after the lists
 * of {@link MediaDevices} have changed.
 */
public interface DeviceChangeListener {

	/**
	 * @param device The device that was connected.
	 */
	void deviceConnected(Device device);

	/**
	 * @param device The device that was disconnected.
	 */
	void deviceDisconnected(Device device);
}
