// Stand-in for the native engine's encoded frame: the payload of one frame between the encoder and
// the packetizer, or between the depacketizer and the decoder.
package dev.onvoid.webrtc;

import java.nio.ByteBuffer;

/**
 * An encoded audio or video frame, valid during the transform that receives it.
 */
public class RTCEncodedFrame {

	private final long ssrc;
	private final String mimeType;
	private byte[] data;
	private boolean dropped;

	RTCEncodedFrame(long ssrc, String mimeType, byte[] data) {
		this.ssrc = ssrc;
		this.mimeType = mimeType;
		this.data = data;
	}

	/** A read-only view of the payload. */
	public ByteBuffer getData() {
		return ByteBuffer.wrap(data).asReadOnlyBuffer();
	}

	/** Replaces the payload with a copy of the given bytes. */
	public void setData(byte[] data, int offset, int length) {
		byte[] copy = new byte[length];
		System.arraycopy(data, offset, copy, 0, length);
		this.data = copy;
	}

	/** The SSRC of the sender, unsigned. */
	public long getSsrc() {
		return ssrc;
	}

	/** The negotiated codec, such as {@code video/VP8}. */
	public String getMimeType() {
		return mimeType;
	}

	/** The frame is not sent, or not decoded. */
	public void drop() {
		dropped = true;
	}

	byte[] data() {
		return data;
	}

	boolean dropped() {
		return dropped;
	}
}
