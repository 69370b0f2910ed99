// Stand-in for the native engine's capture loop: it makes the synthetic frames of the camera and
// desktop sources.
package dev.onvoid.webrtc.media.video;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * Makes frames of one size and luma at a fixed rate on a daemon thread, and hands them to a source.
 * Frames are made only while the source has tracks.
 */
final class FrameProducer {

	private final VideoTrackSource source;

	/** Guarded by this. */
	private ScheduledExecutorService executor;

	FrameProducer(VideoTrackSource source) {
		this.source = source;
	}

	/**
	 * Starts making frames, unless started. Returns at once: the first frame comes on the thread.
	 */
	synchronized void start(String name, int width, int height, int frameRate, int luma) {
		if (executor != null) {
			return;
		}

		ScheduledExecutorService started = Executors.newSingleThreadScheduledExecutor(runnable -> {
			Thread thread = new Thread(runnable, name);
			thread.setDaemon(true);
			return thread;
		});
		started.scheduleAtFixedRate(() -> produce(started, width, height, luma), 0,
				1_000_000_000L / frameRate, TimeUnit.NANOSECONDS);
		executor = started;
	}

	/**
	 * Stops making frames. A frame being handed out may still arrive; no frame is made after.
	 */
	synchronized void stop() {
		if (executor != null) {
			executor.shutdown();
			executor = null;
		}
	}

	private void produce(ScheduledExecutorService running, int width, int height, int luma) {
		if (running.isShutdown() || !source.hasTracks()) {
			return;
		}

		VideoFrame frame = new VideoFrame(I420Buffer.filled(width, height, luma), 0, System.nanoTime());
		try {
			source.deliver(frame);
		}
		finally {
			frame.release();
		}
	}
}
