package dev.onvoid.webrtc.client;

import dev.onvoid.webrtc.media.video.VideoFrame;
import dev.onvoid.webrtc.media.video.VideoTrackSink;

import java.util.function.Consumer;

/**
 * Delivers the video frames of a track to a frame handler; frames released by the dispatcher are released with
 * {@code VideoFrame.release()}.
 */
final class FrameDispatcher extends Dispatcher<VideoFrame> implements VideoTrackSink {

	/**
	 * Creates a new frame dispatcher.
	 */
	FrameDispatcher(Consumer<VideoFrame> handler, FrameDelivery delivery, SerialExecutor executor, Workload workload,
			Consumer<Throwable> errorHandler) {
		// The queue capacity is counted in frames, because each frame weighs 1.
		super(handler, delivery.capacity, executor, workload, errorHandler);
	}

	@Override
	public void onVideoFrame(VideoFrame frame) {
		offer(frame);
	}

	@Override
	long weight(VideoFrame frame) {
		// Every frame counts as one unit of the capacity, whatever its size.
		return 1L;
	}

	@Override
	void release(VideoFrame frame) {
		// A frame that is dropped or handled must be released here, otherwise its native buffer
		// stays allocated.
		frame.release();
	}
}
