package dev.onvoid.webrtc.e2ee;

import java.util.Locale;

/**
 * Encodes and decodes key identifiers and the codec specific layout of frames.
 * <p>
 * The key identifier carried in the SFrame header identifies the encryption key by crypto
 * context, sending participant, key generation and ratchet step.
 * </p>
 */
final class FrameFormat {

	/** The maximum supported participant id. */
	static final long MAX_PARTICIPANT = 0xFFFFFFFFL;

	/** The maximum supported key generation. */
	static final int MAX_GENERATION = 0xFF;

	/** The maximum supported crypto context. */
	static final int MAX_CONTEXT = 0xFFFF;

	/** The AV1 wrapper byte without a size field. */
	static final int AV1_WRAPPER = 0x30;

	/** The AV1 wrapper byte of a keyframe without a size field. */
	static final int AV1_KEY_WRAPPER = 0x08;

	/** The maximum number of encryption bytes added to a frame. */
	static final int MAX_OVERHEAD = 34;

	private FrameFormat() {
		// Static helper methods and constants.
	}

	/**
	 * Creates a key identifier from its parts, as carried in the SFrame header.
	 */
	static long kid(int context, long participant, int generation, int ratchetStep) {
		// Bit layout: context in bits 48 to 63, participant in bits 16 to 47, generation in bits 8
		// to 15, ratchet step in bits 0 to 7. Inputs above the MAX_ limits overlap neighbouring
		// fields. Context 1, participant 2, generation 3, step 0 gives 0x0001000000020300.
		return ((long) context << 48) | (participant << 16) | ((long) generation << 8) | ratchetStep;
	}

	static int context(long kid) {
		// The unsigned shift keeps contexts above 0x7FFF positive.
		return (int) (kid >>> 48);
	}

	static long participant(long kid) {
		return (kid >>> 16) & 0xFFFFFFFFL;
	}

	static int generation(long kid) {
		return (int) ((kid >>> 8) & 0xFF);
	}

	static int ratchetStep(long kid) {
		return (int) (kid & 0xFF);
	}

	/**
	 * The codecs with a custom SFrame media payload processing.
	 */
	enum Codec {

		VP8, VP9, AV1, OPUS, AUDIO;

		static Codec of(String mimeType) {
			if (mimeType == null) {
				return null;
			}
			String type = mimeType.toLowerCase(Locale.ROOT);
			switch (type) {
				case "video/vp8":
					return VP8;
				case "video/vp9":
					return VP9;
				case "video/av1":
					return AV1;
				case "audio/opus":
					return OPUS;
				default:
					// Audio types other than Opus are encrypted entirely; unknown video types are
					// unsupported.
					return type.startsWith("audio/") ? AUDIO : null;
			}
		}

		/**
		 * Returns the number of unencrypted bytes at the beginning of a frame.
		 *
		 * @param keyFrame whether the frame is a key frame.
		 */
		int clearBytes(boolean keyFrame) {
			switch (this) {
				case VP8:
					// Unencrypted frame tag and keyframe resolution.
					return keyFrame ? 10 : 3;
				case OPUS:
					return 1;
				default:
					// Other codecs are encrypted entirely.
					return 0;
			}
		}
	}

	/**
	 * Returns the AV1 wrapper byte with the obu_has_size_field bit 0x02 cleared.
	 */
	static int av1Wrapper(byte header) {
		return (header & 0xFF) & ~0x02;
	}

	/**
	 * Returns the start offset of the AV1 media payload of a frame or {@code -1} if the frame
	 * could not be parsed.
	 */
	static int av1PayloadOffset(byte[] frame, int size) {
		if (size < 1) {
			return -1;
		}
		int header = av1Wrapper(frame[0]);
		// Only accepts the two known wrapper bytes, ignoring the size field bit.
		if (header != AV1_WRAPPER && header != AV1_KEY_WRAPPER) {
			return -1;
		}
		if ((frame[0] & 0x02) == 0) {
			return 1;
		}
		// Parses the leb128 size field, which must cover the rest of the frame.
		long obuSize = 0;
		int position = 1;

		// A leb128 value has at most 8 bytes here, 7 payload bits each; the size field must end
		// exactly where the frame ends, e.g. a value of 200 encodes as 0xC8 0x01, so the frame is
		// 203 bytes.
		for (int i = 0; i < 8; i++) {
			if (position >= size) {
				return -1;
			}
			int b = frame[position] & 0xFF;
			obuSize |= (long) (b & 0x7F) << (7 * i);
			position++;
			if ((b & 0x80) == 0) {
				if (obuSize != size - position) {
					return -1;
				}
				return position;
			}
		}
		return -1;
	}
}
