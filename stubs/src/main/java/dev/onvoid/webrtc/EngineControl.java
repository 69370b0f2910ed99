// Stand-in control: the only controls the stand-in engine offers beyond the binding's API. Tests
// and tries use it to break a connection's path, lose packets, mark video CPU-limited and change
// the devices, which on a real machine the network and the hardware do.
package dev.onvoid.webrtc;

import dev.onvoid.webrtc.media.Device;
import dev.onvoid.webrtc.media.DeviceRegistry;
import dev.onvoid.webrtc.media.audio.AudioDevice;
import dev.onvoid.webrtc.media.video.VideoCaptureCapability;
import dev.onvoid.webrtc.media.video.VideoDevice;

import java.time.Duration;
import java.util.List;

/**
 * Controls of the stand-in engine.
 */
public final class EngineControl {

	/** The share of RTP packets lost, from 0 to 1. */
	static volatile double packetLoss;

	/** Whether outbound video reports being limited by the CPU. */
	static volatile boolean cpuLimited;

	private EngineControl() {
	}

	/**
	 * Blocks the path of a connection: its checks and media fail, and its data-channel messages
	 * wait, until unblocked.
	 */
	public static void block(RTCPeerConnection connection) {
		Ice.BLOCKED.add(connection);
	}

	/** Unblocks the path of a connection. */
	public static void unblock(RTCPeerConnection connection) {
		Ice.BLOCKED.remove(connection);
	}

	/**
	 * Sets how long a connection without a path stays connected before it is DISCONNECTED, and
	 * how long in all before it is FAILED. The defaults are 1 and 5 seconds.
	 */
	public static void timeouts(Duration disconnected, Duration failed) {
		Ice.consentTimeout = disconnected;
		Ice.failedTimeout = failed;
	}

	/** Drops that share of the RTP packets sent, from 0 to 1. */
	public static void packetLoss(double share) {
		if (!(share >= 0 && share <= 1)) {
			throw new IllegalArgumentException("The packet loss is a share from 0 to 1");
		}

		packetLoss = share;
	}

	/** Makes outbound video report that the CPU limits its quality. */
	public static void cpuLimited(boolean limited) {
		cpuLimited = limited;
	}

	/** Connects a camera that captures in those formats. */
	public static VideoDevice addCamera(String name, String descriptor, List<VideoCaptureCapability> capabilities) {
		return DeviceRegistry.addCamera(name, descriptor, capabilities);
	}

	/** Connects a microphone. */
	public static AudioDevice addMicrophone(String name, String descriptor) {
		return DeviceRegistry.addMicrophone(name, descriptor);
	}

	/** Disconnects a camera, microphone or speaker. */
	public static void removeDevice(Device device) {
		DeviceRegistry.remove(device);
	}

	/** Makes a camera fail to open, or open again. */
	public static void failToOpen(VideoDevice camera, boolean fail) {
		DeviceRegistry.failToOpen(camera, fail);
	}

	/** Goes back to the default devices: one camera, microphone, speaker, screen and window. */
	public static void resetDevices() {
		DeviceRegistry.reset();
	}
}
