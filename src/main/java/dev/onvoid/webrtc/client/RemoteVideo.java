package dev.onvoid.webrtc.client;

import dev.onvoid.webrtc.media.video.VideoFrame;

import java.util.concurrent.CompletableFuture;
import java.util.function.Consumer;

/**
 * A video track received from a remote peer. Belongs to its peer.
 */
public interface RemoteVideo extends RemoteTrack {

	/**
	 * Registers a handler for the video frames, delivering the latest frame.
	 * <p>The listener is detached when the {@linkplain Subscription subscription} is
	 * closed.</p>
	 */
	Subscription onFrame(Consumer<VideoFrame> handler);

	/**
	 * Registers a handler for the video frames, with an explicit delivery policy.
	 */
	Subscription onFrame(FrameDelivery delivery, Consumer<VideoFrame> handler);

	/**
	 * Requests a key frame on this receive stream.
	 *
	 * @return a future completing once the request is made, or with an error
	 */
	CompletableFuture<Void> requestKeyFrame();

}
