// Stand-in for the native engine's camera source: it captures synthetic mid-grey frames of the
// selected capability from a camera of the stand-in system (DeviceRegistry).
package dev.onvoid.webrtc.media.video;

import dev.onvoid.webrtc.media.DeviceException;
import dev.onvoid.webrtc.media.DeviceRegistry;
import dev.onvoid.webrtc.media.MediaDevices;

import java.util.List;
import java.util.Objects;

/**
 * A video source that captures a camera.
 */
public class VideoDeviceSource extends VideoTrackSource {

	/** The luma of the frames, a mid grey. */
	private static final int LUMA = 128;

	private final FrameProducer producer = new FrameProducer(this);

	/** Guarded by this, like the capability. */
	private VideoDevice device;
	private VideoCaptureCapability capability;

	public VideoDeviceSource() {
	}

	public synchronized void setVideoCaptureDevice(VideoDevice device) {
		this.device = Objects.requireNonNull(device, "device");
	}

	public synchronized void setVideoCaptureCapability(VideoCaptureCapability capability) {
		Objects.requireNonNull(capability, "capability");
		if (capability.width <= 0 || capability.height <= 0 || capability.frameRate <= 0) {
			throw new IllegalArgumentException("Invalid capability " + capability.width + "x" + capability.height
					+ "@" + capability.frameRate);
		}
		this.capability = capability;
	}

	/**
	 * Starts the capture. Without a capability set, the first of the camera is used.
	 *
	 * @throws DeviceException if no camera is set, or it is not connected or fails to open.
	 * @throws IllegalStateException if the source has been disposed.
	 */
	public synchronized void start() {
		if (isDisposed()) {
			throw new IllegalStateException("The video source has been disposed");
		}
		if (device == null) {
			throw new DeviceException("No camera was set");
		}
		if (!DeviceRegistry.opens(device)) {
			throw new DeviceException("The camera " + device.getName() + " cannot be opened");
		}

		VideoCaptureCapability format = capability;
		if (format == null) {
			List<VideoCaptureCapability> capabilities = MediaDevices.getVideoCaptureCapabilities(device);
			format = capabilities.isEmpty() ? new VideoCaptureCapability(640, 480, 30) : capabilities.get(0);
		}

		producer.start("webrtc-camera-capture", format.width, format.height, format.frameRate, LUMA);
	}

	/**
	 * Stops the capture; it may be started again.
	 */
	public void stop() {
		producer.stop();
	}

	/**
	 * Stops the capture and releases the source. Disposing again does nothing.
	 */
	@Override
	public void dispose() {
		producer.stop();
		super.dispose();
	}
}
