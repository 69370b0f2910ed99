package dev.onvoid.webrtc.client;

import dev.onvoid.webrtc.media.video.I420Buffer;
import dev.onvoid.webrtc.media.video.VideoFrame;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import static org.junit.jupiter.api.Assertions.assertNotNull;

/**
 * What the media tests share: the frames and PCM a local track delivers, and media to push.
 */
final class Captured {

	/** A chunk of PCM as a sink got it, with the time it came. */
	record Pcm(byte[] data, int bits, int rate, int channels, int frames, long nanos) {

		/** Bits per sample, rate, channels and frames. */
		List<Integer> format() {
			return List.of(bits, rate, channels, frames);
		}
	}

	private Captured() {
	}

	/** The frames of the track from now on, each as width, height, luma of pixel (0, 0), timestamp. */
	static BlockingQueue<long[]> frames(LocalVideo video) {
		BlockingQueue<long[]> frames = new LinkedBlockingQueue<>();
		video.onFrame(frame -> {
			I420Buffer buffer = frame.buffer.toI420();
			// Only pixel (0, 0) of Y is read; & 0xFF turns the signed byte into 0 to 255, so -1
			// gives 255.
			frames.add(new long[] { buffer.getWidth(), buffer.getHeight(), buffer.getDataY().get(0) & 0xFF,
					frame.timestampNs });
		});
		return frames;
	}

	/** The PCM of the track from now on, through the sink the library attaches to it. */
	static BlockingQueue<Pcm> pcm(LocalAudio audio) {
		BlockingQueue<Pcm> chunks = new LinkedBlockingQueue<>();
		((LocalAudioImpl) audio).onPcm((data, bits, rate, channels, frames) -> chunks.add(
				new Pcm(data.clone(), bits, rate, channels, frames, System.nanoTime())));
		return chunks;
	}

	/** The next item, waiting at most 5 s for it. */
	static <T> T next(BlockingQueue<T> queue) throws InterruptedException {
		T item = queue.poll(5, TimeUnit.SECONDS);
		assertNotNull(item, "nothing came within 5 s");
		return item;
	}

	/** A frame of one luma; the caller releases it. */
	static VideoFrame frame(int width, int height, int luma) {
		I420Buffer buffer = I420Buffer.allocate(width, height);
		ByteBuffer y = buffer.getDataY();
		// A relative put, so the whole Y buffer is filled, padding included.
		while (y.hasRemaining()) {
			y.put((byte) luma);
		}
		return new VideoFrame(buffer, 0, 0);
	}

	/** 16-bit PCM of the format, every sample of one value. */
	static byte[] pcm(PcmFormat format, int millis, int sample) {
		// Multiplying first keeps part chunks: with 960 bytes per 10 ms, 25 ms gives 960 * 25 / 10
		// = 2400 bytes.
		ByteBuffer pcm = ByteBuffer.allocate(format.bytesPer10Ms() * millis / 10).order(ByteOrder.nativeOrder());
		while (pcm.hasRemaining()) {
			// The cast keeps the low 16 bits of the sample.
			pcm.putShort((short) sample);
		}
		return pcm.array();
	}
}
