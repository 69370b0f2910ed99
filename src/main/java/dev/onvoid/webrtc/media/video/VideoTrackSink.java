package dev.onvoid.webrtc.media.video;

/**
 * Receives the frames of a video track.
 */
@FunctionalInterface
public interface VideoTrackSink {

	/**
	 * Each call hands over one reference to the frame: the sink releases it once done with it,
	 * and the frame stays valid until then.
	 *
	 * @param frame The frame.
	 */
	void onVideoFrame(VideoFrame frame);
}
