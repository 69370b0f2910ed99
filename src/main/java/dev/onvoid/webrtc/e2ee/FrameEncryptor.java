package dev.onvoid.webrtc.e2ee;

/**
 * Encrypts frames with the SFrame protocol.
 * Frames are dropped while no encryption key is available for this endpoint.
 */
final class FrameEncryptor extends FrameCryptor {

	FrameEncryptor(KeyProvider keys, Runnable keyFrameRequest) {
		super(keys, keyFrameRequest);
	}

	@Override
	int process(long ssrc, String mimeType, boolean video, boolean keyFrame, byte[] in, int size,
			byte[] out) {

		Stream stream = stream(ssrc);
		long participant = keys.getParticipant();

		// The context is allocated once per stream and kept for its lifetime, also across later
		// failures.
		if (stream.context < 0) {
			stream.context = keys.allocateContext();
			if (stream.context < 0) {
				return fail(stream, CryptoFailure.CONTEXTS_EXHAUSTED, participant, -1, mimeType);
			}
		}

		KeyProvider.LocalKey key = keys.encryptionKey();
		if (key == null) {
			return fail(stream, CryptoFailure.MISSING_KEY, participant, -1, mimeType);
		}
		FrameFormat.Codec codec = FrameFormat.Codec.of(mimeType);
		if (codec == null) {
			return fail(stream, CryptoFailure.UNSUPPORTED_CODEC, participant, key.generation,
					mimeType);
		}

		int clear = codec.clearBytes(keyFrame);
		// A frame shorter than its clear prefix cannot be split into clear and encrypted parts.
		if (size < clear) {
			return fail(stream, CryptoFailure.MALFORMED, participant, key.generation, mimeType);
		}

		// Builds the Low Overhead OBU wrapper byte and unencrypted metadata.
		byte[] metadata;
		int metadataLength;

		if (codec == FrameFormat.Codec.AV1) {
			// The AV1 wrapper is rewritten without a size field, since encryption changes the
			// payload length.
			out[0] = (byte) (keyFrame ? FrameFormat.AV1_KEY_WRAPPER : FrameFormat.AV1_WRAPPER);
			metadata = out;
			metadataLength = 1;
		} else {
			System.arraycopy(in, 0, out, 0, clear);
			metadata = in;
			metadataLength = clear;
		}

		// Encrypts the frame, the raw metadata is used for authentication.
		SFrame sframe = key.sframe(keys.getCipherSuite(), stream.context, participant);
		// The counter advances even for frames that later get dropped, so a value is never reused
		// under one key.
		long ctr = stream.counter++;
		int length = metadataLength +
				sframe.encrypt(ctr, metadata, 0, metadataLength, in, clear, size - clear, out,
						metadataLength);

		// A keyframe is requested when the key generation changes.
		boolean needsKeyFrame = stream.generation != -1 && stream.generation != key.generation;
		stream.generation = key.generation;

		keys.encrypted();
		succeed(stream, video, keyFrame, needsKeyFrame);
		return length;
	}

	@Override
	boolean isOutgoing() {
		return true;
	}
}
