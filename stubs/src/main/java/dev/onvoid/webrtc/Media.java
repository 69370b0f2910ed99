// Stand-in for the native engine's media pipeline: per sender a tap on the local track, a plain
// "encoder" (the frame's bytes, a small header and a CRC), the send transform and packet loss;
// per receiver the receive transform, a "decoder" that drops what fails its check and waits for a
// key frame, and the remote track's sinks.
package dev.onvoid.webrtc;

import dev.onvoid.webrtc.media.MediaBridge;
import dev.onvoid.webrtc.media.MediaStreamTrack;
import dev.onvoid.webrtc.media.MediaType;
import dev.onvoid.webrtc.media.video.I420Buffer;
import dev.onvoid.webrtc.media.video.VideoFrame;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.concurrent.ThreadLocalRandom;
import java.util.zip.CRC32;
import java.util.zip.DataFormatException;
import java.util.zip.Deflater;
import java.util.zip.Inflater;

/**
 * Carries the media of the transceivers.
 */
final class Media {

	/** The payload of a packet; a frame takes as many packets as its size needs. */
	static final int PACKET_SIZE = 1200;

	/** The header of a video payload: VP8-like key frame bytes, then the stand-in's magic. */
	private static final int VIDEO_HEADER = 14;

	/** The header of an audio payload: a TOC-like byte, the magic, rate, channels and frames. */
	private static final int AUDIO_HEADER = 12;

	private static final int MAGIC = 0x53544e44;

	private Media() {
	}

	/** Starts or stops carrying a transceiver's media after a change of track, direction or state. */
	static void update(Transceiver t) {
		AutoCloseable closing = null;
		MediaStreamTrack tapping = null;
		Transceiver remote = null;

		synchronized (Ice.LOCK) {
			MediaStreamTrack wanted = !t.stopped && !t.connection.closed && Transceiver.sends(t.direction) ? t.track : null;

			if (wanted != t.tapped) {
				closing = t.tap;
				t.tap = null;
				t.tapped = wanted;
				tapping = wanted;
				t.keyFrameNeeded = true;
				remote = wanted == null ? remote(t) : null;
			}
		}

		close(closing);

		if (remote != null) {
			// The other side's track is muted while nothing is sent to it.
			MediaBridge.setMuted(remote.receiverTrack, true);
		}

		if (tapping != null) {
			AutoCloseable tap = t.kind == MediaType.VIDEO
					? MediaBridge.tapVideo(tapping, frame -> sendVideo(t, frame))
					: MediaBridge.tapAudio(tapping, (data, bits, rate, channels, frames) ->
							sendAudio(t, data, bits, rate, channels, frames));
			boolean current;

			synchronized (Ice.LOCK) {
				current = t.tapped == tapping && t.tap == null;

				if (current) {
					t.tap = tap;
				}
			}

			if (!current) {
				close(tap);
			}
		}
	}

	/** Makes the sender's next frame a key frame. */
	static void requestKeyFrame(Transceiver t) {
		synchronized (Ice.LOCK) {
			t.keyFrameNeeded = true;
		}
	}

	/** Asks the sender on the other side for a key frame. */
	static void requestRemoteKeyFrame(Transceiver t) {
		synchronized (Ice.LOCK) {
			Transceiver sender = remote(t);

			if (sender != null) {
				sender.keyFrameNeeded = true;
			}
		}
	}

	/** The transceiver of the same m= section on the other side of the connection, or {@code null}. */
	static Transceiver remote(Transceiver t) {
		RTCPeerConnection peer = t.connection.peer;

		if (t.mid == null || peer == null || peer.closed) {
			return null;
		}

		for (Transceiver other : peer.transceivers) {
			if (t.mid.equals(other.mid)) {
				return other;
			}
		}

		return null;
	}

	private static void sendVideo(Transceiver t, VideoFrame frame) {
		RTCRtpEncodingParameters layer;
		boolean key;

		synchronized (Ice.LOCK) {
			if (!sending(t)) {
				return;
			}

			// Only the single highest active encoding is sent, while a real engine sends every
			// active simulcast layer.
			layer = layer(t);

			if (layer == null || paced(t, layer, frame.timestampNs)) {
				return;
			}

			key = t.keyFrameNeeded;
			t.keyFrameNeeded = false;
		}

		I420Buffer i420 = frame.buffer.toI420();
		byte[] payload;

		try {
			double scale = layer.scaleResolutionDownBy != null ? Math.max(1, layer.scaleResolutionDownBy) : 1;
			payload = encode(i420, scale, key);

			synchronized (Ice.LOCK) {
				Stats.videoSent(t, scaled(i420.getWidth(), scale), scaled(i420.getHeight(), scale));
			}
		}
		finally {
			if (i420 != frame.buffer) {
				i420.release();
			}
		}

		send(t, new RTCEncodedVideoFrame(t.ssrc, t.sendMime, payload, key), frame.timestampNs);
	}

	private static void sendAudio(Transceiver t, byte[] data, int bits, int rate, int channels, int frames) {
		synchronized (Ice.LOCK) {
			if (!sending(t) || layer(t) == null || bits != 16) {
				return;
			}
		}

		int size = Math.min(data.length, frames * channels * 2);

		synchronized (Ice.LOCK) {
			Stats.audioSent(t, data, size);
		}

		ByteBuffer payload = ByteBuffer.allocate(AUDIO_HEADER + size + 4).order(ByteOrder.BIG_ENDIAN);
		payload.put((byte) 0x78).putInt(MAGIC).putInt(rate).put((byte) channels).putShort((short) frames);
		payload.put(data, 0, size);
		seal(payload.array());
		send(t, new RTCEncodedFrame(t.ssrc, t.sendMime, payload.array()), System.nanoTime());
	}

	/** Whether the sender sends now: connected and negotiated to send. */
	private static boolean sending(Transceiver t) {
		RTCPeerConnection c = t.connection;
		return !c.closed && !t.stopped && c.state == RTCPeerConnectionState.CONNECTED && c.peer != null
				&& t.currentDirection != null && Transceiver.sends(t.currentDirection) && t.sendMime != null;
	}

	/** The highest active encoding, or {@code null} when all are inactive. */
	private static RTCRtpEncodingParameters layer(Transceiver t) {
		RTCRtpEncodingParameters best = null;

		for (RTCRtpEncodingParameters encoding : t.encodings) {
			double scale = encoding.scaleResolutionDownBy != null ? encoding.scaleResolutionDownBy : 1;

			if (!Boolean.FALSE.equals(encoding.active) && (best == null || scale < (best.scaleResolutionDownBy != null
					? best.scaleResolutionDownBy : 1))) {
				best = encoding;
			}
		}

		return t.encodings.isEmpty() ? new RTCRtpEncodingParameters() : best;
	}

	/** Whether a frame comes too soon for the layer's maximum frame rate. */
	private static boolean paced(Transceiver t, RTCRtpEncodingParameters layer, long timestampNs) {
		if (layer.maxFramerate == null || layer.maxFramerate <= 0) {
			return false;
		}

		if (t.lastFrameNs != 0 && timestampNs - t.lastFrameNs < 1e9 / layer.maxFramerate * 0.9) {
			return true;
		}

		t.lastFrameNs = timestampNs;
		return false;
	}

	/** Transforms, packetizes and hands a frame to the other side's receiver. */
	private static void send(Transceiver t, RTCEncodedFrame frame, long timestampNs) {
		RTCEncodedFrameTransformer transform;

		synchronized (Ice.LOCK) {
			transform = t.sendTransform;
		}

		if (transform != null) {
			transform.transform(frame);

			if (frame.dropped()) {
				return;
			}
		}

		byte[] payload = frame.data();
		int packets = Math.max(1, (payload.length + PACKET_SIZE - 1) / PACKET_SIZE);
		int lost = 0;

		for (int i = 0; i < packets; i++) {
			if (ThreadLocalRandom.current().nextDouble() < EngineControl.packetLoss) {
				lost++;
			}
		}

		boolean key = frame instanceof RTCEncodedVideoFrame video && video.isKeyFrame();
		Transceiver receiver;

		synchronized (Ice.LOCK) {
			t.packetsSent += packets;
			t.bytesSent += payload.length;
			t.framesSent++;
			t.connection.bytesSent += payload.length + packets * 40L;
			receiver = remote(t);

			if (receiver == null || Ice.blocked(t.connection, receiver.connection)) {
				return;
			}
		}

		int lostPackets = lost;
		receiver.connection.media(() -> receive(receiver, t.ssrc, t.sendMime, payload, key, packets, lostPackets, timestampNs));
	}

	/** Takes a frame on the receiving side's media thread. */
	private static void receive(Transceiver r, long ssrc, String mime, byte[] payload, boolean key, int packets,
			int lost, long timestampNs) {
		RTCEncodedFrameTransformer transform;

		synchronized (Ice.LOCK) {
			if (r.connection.closed || r.stopped || !r.receiving) {
				return;
			}

			r.packetsReceived += packets - lost;
			r.packetsLost += lost;
			r.bytesReceived += payload.length;
			r.connection.bytesReceived += payload.length + packets * 40L;
			r.receivedMime = mime;
			transform = r.receiveTransform;
			Stats.arrived(r, timestampNs);

			// Nothing is retransmitted here, as NACK would do in a real engine, so one lost packet
			// costs the whole frame.
			if (lost > 0) {
				Stats.concealed(r);
				// A frame with a lost packet cannot be decoded; the decoder waits for a key frame.
				r.waitingForKeyFrame |= r.kind == MediaType.VIDEO;
				askKeyFrame(r);
				return;
			}
		}

		RTCEncodedFrame frame = r.kind == MediaType.VIDEO
				? new RTCEncodedVideoFrame(ssrc, mime, payload, key)
				: new RTCEncodedFrame(ssrc, mime, payload);

		if (transform != null) {
			transform.transform(frame);

			if (frame.dropped()) {
				return;
			}
		}

		byte[] data = frame.data();

		if (r.kind == MediaType.AUDIO) {
			decodeAudio(r, data);
			return;
		}

		synchronized (Ice.LOCK) {
			if (!intact(data) || (!key && r.waitingForKeyFrame)) {
				r.framesDropped++;
				r.waitingForKeyFrame = true;
				askKeyFrame(r);
				return;
			}

			r.waitingForKeyFrame = false;
		}

		VideoFrame decoded = decodeVideo(data, timestampNs);

		if (decoded == null) {
			return;
		}

		synchronized (Ice.LOCK) {
			r.framesDecoded++;
			r.frameWidth = decoded.buffer.getWidth();
			r.frameHeight = decoded.buffer.getHeight();
			Stats.frame(r.frameTimes);
		}

		try {
			MediaBridge.setMuted(r.receiverTrack, false);
			MediaBridge.deliverVideo(r.receiverTrack, decoded);
		}
		finally {
			decoded.release();
		}
	}

	private static void askKeyFrame(Transceiver r) {
		Transceiver sender = remote(r);

		if (sender != null) {
			sender.keyFrameNeeded = true;
		}
	}

	private static void decodeAudio(Transceiver r, byte[] data) {
		if (!intact(data) || data[0] != 0x78) {
			synchronized (Ice.LOCK) {
				r.framesDropped++;
				Stats.concealed(r);
			}

			return;
		}

		ByteBuffer in = ByteBuffer.wrap(data);
		in.position(5);
		int rate = in.getInt();
		int channels = in.get();
		int frames = in.getShort() & 0xFFFF;
		byte[] pcm = new byte[data.length - AUDIO_HEADER - 4];
		in.get(pcm);

		synchronized (Ice.LOCK) {
			r.framesDecoded++;
			r.samplesReceived += frames;
			Stats.audioReceived(r, pcm, frames);
		}

		MediaBridge.setMuted(r.receiverTrack, false);
		MediaBridge.deliverAudio(r.receiverTrack, pcm, 16, rate, channels, frames);
	}

	/** A side of a frame scaled down for a layer, at least 1. */
	private static int scaled(int size, double scale) {
		return Math.max(1, (int) (size / scale));
	}

	/** The frame's planes, scaled down, compressed behind a VP8-like header, and sealed. */
	private static byte[] encode(I420Buffer buffer, double scale, boolean key) {
		int width = scaled(buffer.getWidth(), scale);
		int height = scaled(buffer.getHeight(), scale);
		int chromaWidth = (width + 1) / 2;
		int chromaHeight = (height + 1) / 2;
		byte[] planes = new byte[width * height + 2 * chromaWidth * chromaHeight];
		int offset = sample(buffer.getDataY(), buffer.getStrideY(), buffer.getWidth(), buffer.getHeight(),
				width, height, planes, 0);
		int sourceChromaWidth = (buffer.getWidth() + 1) / 2;
		int sourceChromaHeight = (buffer.getHeight() + 1) / 2;
		offset = sample(buffer.getDataU(), buffer.getStrideU(), sourceChromaWidth, sourceChromaHeight,
				chromaWidth, chromaHeight, planes, offset);
		sample(buffer.getDataV(), buffer.getStrideV(), sourceChromaWidth, sourceChromaHeight,
				chromaWidth, chromaHeight, planes, offset);

		Deflater deflater = new Deflater(Deflater.BEST_SPEED);
		deflater.setInput(planes);
		deflater.finish();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.write(key ? 0x10 : 0x11);
		out.write(0);
		out.write(0);
		out.writeBytes(new byte[] { (byte) 0x9d, 0x01, 0x2a });
		out.write(width & 0xFF);
		out.write(width >> 8);
		out.write(height & 0xFF);
		out.write(height >> 8);
		out.writeBytes(ByteBuffer.allocate(4).putInt(MAGIC).array());
		byte[] chunk = new byte[8192];

		while (!deflater.finished()) {
			out.write(chunk, 0, deflater.deflate(chunk));
		}

		deflater.end();
		out.writeBytes(new byte[4]);
		byte[] payload = out.toByteArray();
		seal(payload);
		return payload;
	}

	private static VideoFrame decodeVideo(byte[] data, long timestampNs) {
		int width = (data[6] & 0xFF) | (data[7] & 0xFF) << 8;
		int height = (data[8] & 0xFF) | (data[9] & 0xFF) << 8;
		int chromaWidth = (width + 1) / 2;
		int chromaHeight = (height + 1) / 2;
		byte[] planes = new byte[width * height + 2 * chromaWidth * chromaHeight];
		Inflater inflater = new Inflater();

		try {
			inflater.setInput(data, VIDEO_HEADER, data.length - VIDEO_HEADER - 4);

			if (inflater.inflate(planes) != planes.length) {
				return null;
			}
		}
		catch (DataFormatException e) {
			return null;
		}
		finally {
			inflater.end();
		}

		I420Buffer buffer = I420Buffer.allocate(width, height);
		int offset = copy(planes, 0, width, height, buffer.getDataY(), buffer.getStrideY());
		offset = copy(planes, offset, chromaWidth, chromaHeight, buffer.getDataU(), buffer.getStrideU());
		copy(planes, offset, chromaWidth, chromaHeight, buffer.getDataV(), buffer.getStrideV());
		return new VideoFrame(buffer, 0, timestampNs);
	}

	/** Nearest-neighbour sampling of one plane into a packed array. */
	private static int sample(ByteBuffer plane, int stride, int sourceWidth, int sourceHeight, int width,
			int height, byte[] out, int offset) {
		for (int y = 0; y < height; y++) {
			int sy = Math.min(sourceHeight - 1, y * sourceHeight / height);

			for (int x = 0; x < width; x++) {
				out[offset++] = plane.get(sy * stride + Math.min(sourceWidth - 1, x * sourceWidth / width));
			}
		}

		return offset;
	}

	private static int copy(byte[] planes, int offset, int width, int height, ByteBuffer plane, int stride) {
		for (int y = 0; y < height; y++) {
			for (int x = 0; x < width; x++) {
				plane.put(y * stride + x, planes[offset++]);
			}
		}

		return offset;
	}

	/** Writes the CRC of all but the last four bytes into them. */
	private static void seal(byte[] payload) {
		CRC32 crc = new CRC32();
		crc.update(payload, 0, payload.length - 4);
		ByteBuffer.wrap(payload, payload.length - 4, 4).putInt((int) crc.getValue());
	}

	/** Whether a payload has the magic and a matching CRC. */
	private static boolean intact(byte[] payload) {
		if (payload.length < VIDEO_HEADER + 4 && payload.length < AUDIO_HEADER + 4) {
			return false;
		}

		int magicAt = payload[0] == 0x78 ? 1 : 10;

		if (payload.length < magicAt + 8 || ByteBuffer.wrap(payload, magicAt, 4).getInt() != MAGIC) {
			return false;
		}

		CRC32 crc = new CRC32();
		crc.update(payload, 0, payload.length - 4);
		return ByteBuffer.wrap(payload, payload.length - 4, 4).getInt() == (int) crc.getValue();
	}

	private static void close(AutoCloseable closeable) {
		if (closeable != null) {
			try {
				closeable.close();
			}
			catch (Exception e) {
				// Closing a tap fails only if the track is gone already.
			}
		}
	}
}
