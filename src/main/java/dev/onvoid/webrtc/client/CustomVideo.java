package dev.onvoid.webrtc.client;

import dev.onvoid.webrtc.media.video.VideoFrame;

/**
 * A video source fed with the caller's frames.
 */
public interface CustomVideo extends LocalVideo {

	/**
	 * Forwards a frame while the track is live.
	 */
	void push(VideoFrame frame);

	/**
	 * Forwards a frame with an explicit timestamp in microseconds while the track is live.
	 */
	void push(VideoFrame frame, long timestampMicros);

}
