package dev.onvoid.webrtc;

import dev.onvoid.webrtc.internal.DisposableNativeObject;

import java.nio.ByteBuffer;
import java.util.Objects;

/**
 * The receiving end of an injectable encoded audio stream.
 *
 * <p>Encoded frames pushed through {@link #injectFrame(ByteBuffer, int, long)} are handed to the
 * native receive pipeline.</p>
 *
 * <p>Instances are created by native code.</p>
 */
public class RTCEncodedAudioFrameInjector extends DisposableNativeObject {

	private long observerHandle;

	@SuppressWarnings("unused")
	private RTCEncodedAudioFrameInjector() {}

	/**
	 * Pushes one encoded audio frame into the receive pipeline.
	 *
	 * @param data        the encoded payload; a direct buffer is used without copying
	 * @param payloadType the RTP payload type the audio is associated with, between 0 and 127
	 * @param rtpTimestamp the RTP timestamp, between 0 and 2<sup>32</sup> - 1
	 */
	public void injectFrame(ByteBuffer data, int payloadType, long rtpTimestamp) {
		injectFrame(data, payloadType, rtpTimestamp, null, null);
	}

	/**
	 * Pushes one encoded audio frame into the receive pipeline, including optional audio level and
	 * capture timestamp metadata.
	 *
	 * @param data        the encoded payload; a direct buffer is used without copying
	 * @param payloadType the RTP payload type the audio is associated with, between 0 and 127
	 * @param rtpTimestamp the RTP timestamp, between 0 and 2<sup>32</sup> - 1
	 * @param audioLevel the frame level as a value between 0 and 127; may be {@code null}
	 * @param captureTimeMs the capture time in milliseconds; may be {@code null}
	 */
	public void injectFrame(ByteBuffer data, int payloadType, long rtpTimestamp, Integer audioLevel,
		Long captureTimeMs) {
		Objects.requireNonNull(data, "data");

		// RTP payload type is a 7-bit header field, so only 0 to 127 fit.
		if (payloadType < 0 || payloadType > 127) {
			throw new IllegalArgumentException("Payload type out of range: " + payloadType);
		}

		// The RTP timestamp is an unsigned 32-bit value held in a long because Java int is signed:
		// 4294967295 passes, while 4294967296 or any negative value fails.
		if (rtpTimestamp < 0 || rtpTimestamp > 0xFFFFFFFFL) {
			throw new IllegalArgumentException("RTP timestamp out of the 32-bit range: " + rtpTimestamp);
		}

		// The level is range-checked only when present; null skips the check.
		if (audioLevel != null && (audioLevel < 0 || audioLevel > 127)) {
			throw new IllegalArgumentException("Audio level out of range: " + audioLevel);
		}

		// A missing level or capture time becomes 0, and the separate has-flags mark it absent, so
		// a real 0 stays distinct from null.
		int level = audioLevel  != null ? audioLevel : 0;
		long captureTime = captureTimeMs != null ? captureTimeMs : 0L;

		// Only the bytes from position to limit are handed over, and this method does not move the
		// position. A heap buffer is passed as a byte array instead.
		if (data.isDirect()) {
			injectDirectBuffer(data, data.position(), data.remaining(), payloadType, rtpTimestamp,
				level, audioLevel != null, captureTime, captureTimeMs != null);
		}
		else {
			injectByteArray(RTCDataChannel.copyWindow(data), payloadType, rtpTimestamp, level,
				audioLevel != null, captureTime, captureTimeMs != null);
		}
	}

	@Override
	public native void dispose();

	private native void injectDirectBuffer(ByteBuffer data, int offset, int length, int payloadType,
		long rtpTimestamp, int audioLevel, boolean hasAudioLevel, long captureTime, boolean hasCaptureTime);

	private native void injectByteArray(byte[] data, int payloadType, long rtpTimestamp, int audioLevel,
		boolean hasAudioLevel, long captureTime, boolean hasCaptureTime);

}
