package dev.onvoid.webrtc.client;

import dev.onvoid.webrtc.media.video.VideoDevice;

import java.util.concurrent.CompletableFuture;

/**
 * A local camera track, which you can change to a different device.
 *
 * @see LocalVideo
 */
public interface LocalCamera extends LocalVideo {

	/**
	 * The device this track is capturing from.
	 *
	 * @return the current device, never {@code null}.
	 */
	VideoDevice device();

	/**
	 * Switches to another camera.
	 * <p>
	 * The new camera is opened while the old one is still running, and the track is then
	 * swapped over on the senders. When the new camera does not open and this track is
	 * the only user of the current one, the current camera is let go first and the new
	 * one opened again; if that fails too, the current camera is opened once more. When
	 * no camera can be opened, the track ends. When a peer does not take the new camera
	 * within the runtime's timeout, the track goes back to the previous one where it can.
	 *
	 * @param device the camera to switch to, never {@code null}.
	 * @return the future you can wait for, it completes exceptionally when the switch
	 * fails, the track is closed or the runtime is closed.
	 *
	 * @throws NullPointerException when {@code device} is {@code null}.
	 */
	CompletableFuture<Void> switchCamera(VideoDevice device);

}
