// Stand-in for the native engine's I420 buffer: the three planes live in Java arrays, and the
// reference count only guards their use.
package dev.onvoid.webrtc.media.video;

import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * A frame buffer in I420: a full-size luma plane and two chroma planes of half the width and height,
 * rounded up.
 */
public final class I420Buffer implements VideoFrameBuffer {

	private final int width;
	private final int height;
	private final byte[] dataY;
	private final byte[] dataU;
	private final byte[] dataV;

	/** Starts at one, the reference of the creator. */
	private final AtomicInteger references = new AtomicInteger(1);

	private I420Buffer(int width, int height) {
		int chroma = ((width + 1) / 2) * ((height + 1) / 2);

		this.width = width;
		this.height = height;
		dataY = new byte[width * height];
		dataU = new byte[chroma];
		dataV = new byte[chroma];
	}

	/**
	 * Allocates a black buffer: luma 0 and neutral chroma. The caller holds its one reference.
	 *
	 * @throws IllegalArgumentException if a side is not positive.
	 */
	public static I420Buffer allocate(int width, int height) {
		if (width <= 0 || height <= 0) {
			throw new IllegalArgumentException("Invalid size " + width + "x" + height);
		}

		I420Buffer buffer = new I420Buffer(width, height);
		Arrays.fill(buffer.dataU, (byte) 128);
		Arrays.fill(buffer.dataV, (byte) 128);
		return buffer;
	}

	/**
	 * A buffer of one luma value and neutral chroma, for the stand-in sources.
	 */
	static I420Buffer filled(int width, int height, int luma) {
		I420Buffer buffer = allocate(width, height);
		Arrays.fill(buffer.dataY, (byte) luma);
		return buffer;
	}

	@Override
	public int getWidth() {
		return width;
	}

	@Override
	public int getHeight() {
		return height;
	}

	/**
	 * The luma plane; index 0 is the pixel (0, 0), each row is {@link #getStrideY()} bytes.
	 *
	 * @throws IllegalStateException if the buffer has been released.
	 */
	public ByteBuffer getDataY() {
		return plane(dataY);
	}

	/**
	 * The U plane, from index 0.
	 *
	 * @throws IllegalStateException if the buffer has been released.
	 */
	public ByteBuffer getDataU() {
		return plane(dataU);
	}

	/**
	 * The V plane, from index 0.
	 *
	 * @throws IllegalStateException if the buffer has been released.
	 */
	public ByteBuffer getDataV() {
		return plane(dataV);
	}

	public int getStrideY() {
		return width;
	}

	public int getStrideU() {
		return (width + 1) / 2;
	}

	public int getStrideV() {
		return (width + 1) / 2;
	}

	/**
	 * Returns this buffer, without taking a reference.
	 */
	@Override
	public I420Buffer toI420() {
		return this;
	}

	/**
	 * @throws IllegalStateException if the buffer has been released.
	 */
	@Override
	public void retain() {
		references.updateAndGet(count -> {
			if (count <= 0) {
				throw new IllegalStateException("The buffer has been released");
			}
			return count + 1;
		});
	}

	/**
	 * @throws IllegalStateException if every reference has been released.
	 */
	@Override
	public void release() {
		references.updateAndGet(count -> {
			if (count <= 0) {
				throw new IllegalStateException("The buffer has been released");
			}
			return count - 1;
		});
	}

	private ByteBuffer plane(byte[] data) {
		if (references.get() <= 0) {
			throw new IllegalStateException("The buffer has been released");
		}
		return ByteBuffer.wrap(data);
	}
}
