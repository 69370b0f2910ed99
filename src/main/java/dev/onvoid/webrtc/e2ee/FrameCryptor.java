package dev.onvoid.webrtc.e2ee;

import dev.onvoid.webrtc.RTCEncodedFrame;
import dev.onvoid.webrtc.RTCEncodedFrameTransformer;
import dev.onvoid.webrtc.RTCEncodedVideoFrame;

import java.nio.ByteBuffer;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

/**
 * Base class for the SFrame based frame transform. Provides all state management, keyframe
 * handling and memory management that is shared between encryption and decryption.
 */
abstract class FrameCryptor implements RTCEncodedFrameTransformer {

	/**
	 * The minimum interval between keyframe requests.
	 */
	private static final long KEY_FRAME_INTERVAL_NANOS = TimeUnit.MILLISECONDS.toNanos(500);

	/**
	 * Buffers are not retained once they grew beyond this size.
	 */
	private static final int MAX_RETAINED_BUFFER = 1024 * 1024;

	/**
	 * Per-thread input and output buffers. Retaining them avoids allocations on every frame
	 * without risking a simultaneous access by different threads.
	 */
	private static final ThreadLocal<byte[][]> BUFFERS =
			ThreadLocal.withInitial(() -> new byte[2][]);

	final KeyProvider keys;

	private final Runnable keyFrameRequest;

	private final ConcurrentHashMap<Long, Stream> streams = new ConcurrentHashMap<>();

	FrameCryptor(KeyProvider keys, Runnable keyFrameRequest) {
		this.keys = keys;
		this.keyFrameRequest = keyFrameRequest;
	}

	@Override
	public void transform(RTCEncodedFrame frame) {
		boolean video = frame instanceof RTCEncodedVideoFrame;
		boolean keyFrame = video && ((RTCEncodedVideoFrame) frame).isKeyFrame();
		ByteBuffer data = frame.getData();
		int size = data.remaining();

		byte[][] buffers = BUFFERS.get();
		// The output buffer is sized for the largest possible SFrame overhead so encryption never
		// writes past its end; decryption only shrinks the frame.
		byte[] in = buffer(buffers, 0, size);
		byte[] out = buffer(buffers, 1, size + FrameFormat.MAX_OVERHEAD);
		// Copying into a plain array lets process work on byte arrays whatever kind of buffer the
		// frame holds.
		data.get(in, 0, size);
		try {
			int length =
					process(frame.getSsrc(), frame.getMimeType(), video, keyFrame, in, size, out);
			if (length < 0) {
				// The frame is dropped, data is not delivered to the consumer.
				frame.drop();
			} else {
				frame.setData(out, 0, length);
			}
		} finally {
			// Release happens even when process throws, so the thread keeps its buffers for the
			// next frame.
			release(buffers, 0, in);
			release(buffers, 1, out);
		}
	}

	@Override
	public boolean allowsPlaintextObservers() {
		return keys.allowsPlaintextRecording();
	}

	/**
	 * Processes a frame, parses the raw data from {@code in} and writes the processed data into
	 * {@code out} starting at index {@code 0}.
	 *
	 * @param in buffer containing the raw frame data.
	 * @param size the number of bytes in the input buffer.
	 * @param out buffer for the processed frame data. Is at least the size of the encrypted frame.
	 * @return the number of processed bytes, or {@code -1} to drop the frame.
	 */
	abstract int process(long ssrc, String mimeType, boolean video, boolean keyFrame, byte[] in,
			int size, byte[] out);

	abstract boolean isOutgoing();

	Stream stream(long ssrc) {
		return streams.computeIfAbsent(ssrc, Stream::new);
	}

	/**
	 * Signals a failure and interrupts the media when necessary.
	 *
	 * @param participant the sending participant id or {@code -1} if it could not be parsed.
	 * @param generation the key generation or {@code -1} if it could not be parsed.
	 * @return {@code -1} to signal the frame is dropped.
	 */
	int fail(Stream stream, CryptoFailure failure, long participant, int generation,
			String mimeType) {
		keys.dropped(failure);

		// A replayed frame leaves the media intact, every other failure marks the stream as
		// interrupted so the next good video frame triggers a keyframe request.
		if (failure != CryptoFailure.REPLAY) {
			stream.interrupted = true;
		}
		// A failure is reported only when its reason differs from the previous one on this stream,
		// so a burst of identical drops yields a single event while every drop is still counted.
		if (stream.failure != failure) {
			stream.failure = failure;
			keys.report(new CryptoEvent(failure, isOutgoing(), participant, generation, stream.ssrc,
					mimeType));
		}
		return -1;
	}

	/**
	 * Marks a frame as successfully processed and requests a keyframe when necessary.
	 */
	void succeed(Stream stream, boolean video, boolean keyFrame, boolean needsKeyFrame) {
		// Read before the flags are cleared so an interruption from earlier drops still leads to a
		// keyframe request.
		boolean wanted = needsKeyFrame || stream.interrupted;
		stream.failure = null;
		stream.interrupted = false;

		// Audio never needs keyframes, and a processed keyframe satisfies any pending request.
		if (!video || keyFrame) {
			stream.keyFramePending = false;
			return;
		}
		if (wanted) {
			stream.keyFramePending = true;
		}
		if (stream.keyFramePending && keyFrameRequest != null) {
			long now = System.nanoTime();

			// Requests are throttled to one per 500 ms per stream; a zero timestamp means no
			// request was made yet.
			if (stream.lastKeyFrameRequest == 0
					|| (now - stream.lastKeyFrameRequest) >= KEY_FRAME_INTERVAL_NANOS) {
				stream.lastKeyFrameRequest = now;
				try {
					keyFrameRequest.run();
				} catch (RuntimeException ex) {
					// The request is not critical for the further processing.
				}
			}
		}
	}

	/**
	 * Takes ownership of the buffer at {@code index}, growing it when necessary. Does not
	 * preserve its contents.
	 */
	private static byte[] buffer(byte[][] buffers, int index, int size) {
		byte[] buffer = buffers[index];

		if (buffer == null || buffer.length < size) {
			buffer = new byte[Math.max(size, 4096)];
		}
		// The slot is cleared while the buffer is in use, so a nested transform on the same thread
		// allocates its own buffer instead of sharing it.
		buffers[index] = null;
		return buffer;
	}

	private static void release(byte[][] buffers, int index, byte[] buffer) {
		// Buffers above 1 MiB are dropped after use so one large frame does not pin memory to the
		// thread.
		if (buffer.length <= MAX_RETAINED_BUFFER) {
			buffers[index] = buffer;
		}
	}

	static final class Stream {

		final long ssrc;

		/**
		 * -1 means no crypto context was allocated yet; the generation likewise starts at -1 until
		 * a first frame is encrypted.
		 */
		int context = -1;
		long counter;
		int generation = -1;

		CryptoFailure failure;

		/**
		 * Whether the media is interrupted due to a dropped frame.
		 */
		boolean interrupted;

		/**
		 * Whether a keyframe is awaited, keyframes are requested until one is processed.
		 */
		boolean keyFramePending;

		long lastKeyFrameRequest;

		Stream(long ssrc) {
			this.ssrc = ssrc;
		}
	}
}
