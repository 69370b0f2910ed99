/*
 * Decrypts incoming SFrame frames by finding the codec's cleartext prefix, parsing the SFrame
 * header behind it, and looking up the sender's key from the key id. It checks the replay window
 * around decryption and writes the clear prefix and plaintext into the output. Each failure goes
 * through fail, which returns -1 so that transform drops the frame.
 */
package dev.onvoid.webrtc.e2ee;

/**
 * Decrypts frames with the SFrame protocol.
 */
final class FrameDecryptor extends FrameCryptor {

	FrameDecryptor(KeyProvider keys, Runnable keyFrameRequest) {
		super(keys, keyFrameRequest);
	}

	@Override
	int process(long ssrc, String mimeType, boolean video, boolean keyFrame, byte[] in, int size,
			byte[] out) {

		Stream stream = stream(ssrc);
		FrameFormat.Codec codec = FrameFormat.Codec.of(mimeType);
		if (codec == null) {
			return fail(stream, CryptoFailure.UNSUPPORTED_CODEC, -1, -1, mimeType);
		}

		int clear;
		int headerOffset;
		byte[] metadata;
		int metadataLength;

		// AV1 keeps no clear prefix in the output. The header follows the wrapper byte and its
		// optional leb128 size. The wrapper is authenticated with the size bit cleared, matching
		// the size-less wrapper byte that FrameEncryptor writes.
		if (codec == FrameFormat.Codec.AV1) {
			clear = 0;
			headerOffset = FrameFormat.av1PayloadOffset(in, size);
			if (headerOffset < 0) {
				return fail(stream, CryptoFailure.MALFORMED, -1, -1, mimeType);
			}
			// The wrapper byte without its size field bit is authenticated.
			metadata = new byte[]{ (byte) FrameFormat.av1Wrapper(in[0]) };
			metadataLength = 1;
		} else {
			clear = codec.clearBytes(keyFrame);
			headerOffset = clear;
			metadata = in;
			metadataLength = clear;
		}

		// Parses header and ciphertext.
		long[] header = new long[2];
		// A prefix longer than the frame, such as a 10 byte VP8 keyframe prefix in a 6 byte frame,
		// is reported as MALFORMED.
		int headerLength =
				headerOffset <= size ? SFrame.parseHeader(in, headerOffset, size - headerOffset,
						header) : -1;
		if (headerLength < 0) {
			return fail(stream, CryptoFailure.MALFORMED, -1, -1, mimeType);
		}
		long kid = header[0];
		long ctr = header[1];
		long participant = FrameFormat.participant(kid);
		int generation = FrameFormat.generation(kid);
		long now = System.nanoTime();

		// Only keys at ratchet step 0 are accepted.
		KeyProvider.RemoteKey key =
				FrameFormat.ratchetStep(kid) == 0 ? keys.decryptionKey(participant, generation, now)
						: null;
		if (key == null) {
			return fail(stream, CryptoFailure.UNKNOWN_KEY, participant, generation, mimeType);
		}
		KeyProvider.Opener opener = key.opener(keys.getCipherSuite(), kid, keys.replayWindow());

		if (opener.window != null && !opener.window.isFresh(ctr)) {
			return fail(stream, CryptoFailure.REPLAY, participant, generation, mimeType);
		}

		// Decrypts the frame, the raw metadata is used for authentication.
		int ciphertextOffset = headerOffset + headerLength;
		// Plaintext is written into out starting at index clear, so the clear prefix is copied in
		// afterwards.
		int length = opener.sframe.decrypt(ctr, in, headerOffset, headerLength, metadata, 0,
				metadataLength, in, ciphertextOffset, size - ciphertextOffset, out, clear);
		if (length < 0) {
			return fail(stream, CryptoFailure.AUTHENTICATION, participant, generation, mimeType);
		}
		// accept is called only after the authentication tag has verified.
		if (opener.window != null && !opener.window.accept(ctr)) {
			return fail(stream, CryptoFailure.REPLAY, participant, generation, mimeType);
		}

		// Copies the unencrypted bytes.
		System.arraycopy(in, 0, out, 0, clear);

		keys.decryptedWith(participant, key, now);
		// needsKeyFrame is false, so a keyframe is requested only after an earlier interruption.
		succeed(stream, video, keyFrame, false);
		// For AV1, clear is 0, so the wrapper byte and header are stripped.
		return clear + length;
	}

	@Override
	boolean isOutgoing() {
		return false;
	}
}
