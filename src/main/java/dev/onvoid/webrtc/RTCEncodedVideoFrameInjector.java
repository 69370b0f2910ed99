package dev.onvoid.webrtc;

import dev.onvoid.webrtc.internal.DisposableNativeObject;

import java.nio.ByteBuffer;
import java.util.Objects;

/**
 * The receiving end of an injectable encoded video stream.
 *
 * <p>Encoded frames pushed through {@link #injectFrame(ByteBuffer, long, boolean, int, int)} are
 * handed to the native receive pipeline.</p>
 *
 * <p>Instances are created by native code.</p>
 */
public class RTCEncodedVideoFrameInjector extends DisposableNativeObject {

	private long observerHandle;

	@SuppressWarnings("unused")
	private RTCEncodedVideoFrameInjector() {}

	/**
	 * Pushes one encoded video frame into the receive pipeline.
	 *
	 * @param data          the encoded payload; a direct buffer is used without copying
	 * @param rtpTimestamp  the RTP timestamp, between 0 and 2<sup>32</sup> - 1
	 * @param keyFrame      whether the frame is a key frame
	 * @param width         the frame width in pixels, between 1 and 65535
	 * @param height        the frame height in pixels, between 1 and 65535
	 */
	public void injectFrame(ByteBuffer data, long rtpTimestamp, boolean keyFrame, int width, int height) {
		// 0L is only a placeholder; passing false marks the capture time as absent.
		inject(data, rtpTimestamp, keyFrame, width, height, 0L, false);
	}

	/**
	 * Pushes one encoded video frame into the receive pipeline.
	 *
	 * @param data          the encoded payload; a direct buffer is used without copying
	 * @param rtpTimestamp  the RTP timestamp, between 0 and 2<sup>32</sup> - 1
	 * @param keyFrame      whether the frame is a key frame
	 * @param width         the frame width in pixels, between 1 and 65535
	 * @param height        the frame height in pixels, between 1 and 65535
	 * @param captureTimeMs the capture time in milliseconds
	 */
	public void injectFrame(ByteBuffer data, long rtpTimestamp, boolean keyFrame, int width, int height,
		long captureTimeMs) {
		// The flag is always true here, so a capture time of 0 is passed as a real value.
		inject(data, rtpTimestamp, keyFrame, width, height, captureTimeMs, true);
	}

	@Override
	public native void dispose();

	private void inject(ByteBuffer data, long rtpTimestamp, boolean keyFrame, int width, int height,
		long captureTimeMs, boolean hasCaptureTime) {
		Objects.requireNonNull(data, "data");

		// The unsigned 32-bit RTP timestamp is held in a long: 4294967295 passes, while 4294967296
		// or any negative value fails.
		if (rtpTimestamp < 0 || rtpTimestamp > 0xFFFFFFFFL) {
			throw new IllegalArgumentException("RTP timestamp out of the 32-bit range: " + rtpTimestamp);
		}

		// Both sides must fit in an unsigned 16-bit value and be at least 1, so 0x720 and 65536x1
		// both fail.
		if (width < 1 || width > 65535 || height < 1 || height > 65535) {
			throw new IllegalArgumentException("Frame size out of range: " + width + "x" + height);
		}

		// A direct buffer passes its window from position to limit without a copy, and this method
		// does not move the position. A heap buffer is passed as a byte array.
		if (data.isDirect()) {
			injectDirectBuffer(data, data.position(), data.remaining(), rtpTimestamp, keyFrame,
				width, height, captureTimeMs, hasCaptureTime);
		}
		else {
			injectByteArray(RTCDataChannel.copyWindow(data), rtpTimestamp, keyFrame, width, height,
				captureTimeMs, hasCaptureTime);
		}
	}

	private native void injectDirectBuffer(ByteBuffer data, int offset, int length, long rtpTimestamp,
		boolean keyFrame, int width, int height, long captureTimeMs, boolean hasCaptureTime);

	private native void injectByteArray(byte[] data, long rtpTimestamp, boolean keyFrame, int width, int height,
		long captureTimeMs, boolean hasCaptureTime);

}
