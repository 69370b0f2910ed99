package dev.onvoid.webrtc.e2ee;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import javax.crypto.AEADBadTagException;
import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * The SFrame frame encryption and decryption with a key and salt derived from a base key.
 * <p>
 * Supports AES-GCM cipher suites and AES-CTR cipher suites with an HMAC tag.
 */
final class SFrame {

	/** The label prefix for the key derivation. */
	private static final byte[] KEY_LABEL = "SFrame 1.0 Secret key ".getBytes(StandardCharsets.US_ASCII);

	/** The label prefix for the salt derivation. */
	private static final byte[] SALT_LABEL = "SFrame 1.0 Secret salt ".getBytes(StandardCharsets.US_ASCII);

	/** One config byte plus up to 8 bytes each for KID and CTR. */
	static final int MAX_HEADER_LENGTH = 1 + 8 + 8;

	/**
	 * Cipher and Mac instances are not thread-safe, so each thread keeps its own and
	 * re-initializes it for every frame.
	 */
	private static final ThreadLocal<Cipher> GCM = ThreadLocal.withInitial(() -> cipher("AES/GCM/NoPadding"));

	private static final ThreadLocal<Cipher> CTR = ThreadLocal.withInitial(() -> cipher("AES/CTR/NoPadding"));

	private static final ThreadLocal<Map<String, Mac>> MACS = ThreadLocal.withInitial(HashMap::new);

	private final CipherSuite suite;

	private final long kid;

	private final SecretKeySpec aesKey;

	/** Only CTR_HMAC variants need this. */
	private final SecretKeySpec authKey;

	/** The salt the nonces are derived from. */
	private final byte[] salt;

	private SFrame(CipherSuite suite, long kid, byte[] sframeKey, byte[] salt) {
		this.suite = suite;
		this.kid = kid;
		this.salt = salt;

		if (suite.isGcm()) {
			aesKey = new SecretKeySpec(sframeKey, "AES");
			authKey = null;
		}
		else {
			int split = suite.aesKeyLength();
			aesKey = new SecretKeySpec(sframeKey, 0, split, "AES");
			// For CTR suites the derived key is split: the first aesKeyLength bytes are the AES
			// key and the rest is the HMAC key.
			authKey = new SecretKeySpec(sframeKey, split, sframeKey.length - split, suite.hmac());
		}
	}

	/**
	 * Creates an SFrame cipher suite from the given key.
	 *
	 * @param suite the cipher suite.
	 * @param kid the key ID.
	 * @param sframeKey the secret SFrame key.
	 * @param salt the secret salt.
	 *
	 * @return the new SFrame cipher suite.
	 */
	static SFrame of(CipherSuite suite, long kid, byte[] sframeKey, byte[] salt) {
		// Copies the inputs, so later changes to the caller's arrays do not affect this instance.
		// derive passes its fresh arrays without copying.
		return new SFrame(suite, kid, sframeKey.clone(), salt.clone());
	}

	/**
	 * Derives the secret SFrame key and salt from the key provider key.
	 */
	static SFrame derive(CipherSuite suite, long kid, byte[] baseKey) {
		byte[] secret = hkdfExtract(suite, baseKey);
		try {
			byte[] sframeKey = hkdfExpand(suite, secret, keyLabel(kid, suite), suite.keyLength());
			byte[] salt = hkdfExpand(suite, secret, saltLabel(kid, suite), CipherSuite.NONCE_LENGTH);
			return new SFrame(suite, kid, sframeKey, salt);
		}
		finally {
			// The HKDF pseudorandom key is wiped once the key and salt are expanded, even if the
			// expansion throws.
			Arrays.fill(secret, (byte) 0);
		}
	}

	long kid() {
		return kid;
	}

	/**
	 * Writes the SFrame header and encrypts a plaintext frame of this cipher suite into the
	 * provided output array. Returns the length of the header plus the ciphertext.
	 */
	int encrypt(long ctr, byte[] metadata, int metadataOffset, int metadataLength, byte[] plaintext, int offset,
			int length, byte[] out, int outOffset) {
		// Put the header into the array.
		int headerLength = writeHeader(kid, ctr, out, outOffset);

		return headerLength + seal(nonce(ctr), out, outOffset, headerLength, metadata, metadataOffset,
				metadataLength, plaintext, offset, length, out, outOffset + headerLength);
	}

	/**
	 * Encrypts a plaintext frame. The header and the metadata are authenticated as additional data.
	 */
	int seal(byte[] nonce, byte[] header, int headerOffset, int headerLength, byte[] metadata, int metadataOffset,
			int metadataLength, byte[] plaintext, int offset, int length, byte[] out, int outOffset) {
		try {
			if (suite.isGcm()) {
				// The auth tag is appended by doFinal.
				Cipher cipher = GCM.get();
				cipher.init(Cipher.ENCRYPT_MODE, aesKey, new GCMParameterSpec(suite.getTagLength() * 8, nonce));
				cipher.updateAAD(header, headerOffset, headerLength);
				cipher.updateAAD(metadata, metadataOffset, metadataLength);

				return cipher.doFinal(plaintext, offset, length, out, outOffset);
			}
			else {
				// CTR mode with the HMAC tag appended after the ciphertext.
				Cipher cipher = CTR.get();
				cipher.init(Cipher.ENCRYPT_MODE, aesKey, new IvParameterSpec(counterBlock(nonce)));
				int ctLength = cipher.doFinal(plaintext, offset, length, out, outOffset);

				// Only the first tag length bytes of the MAC are kept.
				byte[] mac = tag(nonce, header, headerOffset, headerLength, metadata, metadataOffset, metadataLength,
						out, outOffset, ctLength);

				System.arraycopy(mac, 0, out, outOffset + ctLength, suite.getTagLength());
				return ctLength + suite.getTagLength();
			}
		}
		catch (GeneralSecurityException e) {
			throw new IllegalStateException("Encrypting a frame failed", e);
		}
	}

	/**
	 * Decrypts a ciphertext frame of this cipher suite. The header has already been parsed.
	 */
	int decrypt(long ctr, byte[] header, int headerOffset, int headerLength, byte[] metadata, int metadataOffset,
			int metadataLength, byte[] ciphertext, int offset, int length, byte[] out, int outOffset) {
		return open(nonce(ctr), header, headerOffset, headerLength, metadata, metadataOffset,
				metadataLength, ciphertext, offset, length, out, outOffset);
	}

	/**
	 * Decrypts a ciphertext frame. Returns -1 if the tag does not match, otherwise the length of
	 * the plaintext frame.
	 */
	int open(byte[] nonce, byte[] header, int headerOffset, int headerLength, byte[] metadata, int metadataOffset,
			int metadataLength, byte[] ciphertext, int offset, int length, byte[] out, int outOffset) {
		int tagLength = suite.getTagLength();
		// A GCM input shorter than the tag would otherwise throw. For CTR it would give a negative
		// inner length.
		if (length < tagLength) {
			return -1; // Not even an auth tag.
		}

		try {
			if (suite.isGcm()) {
				Cipher cipher = GCM.get();
				cipher.init(Cipher.DECRYPT_MODE, aesKey, new GCMParameterSpec(tagLength * 8, nonce));
				cipher.updateAAD(header, headerOffset, headerLength);
				cipher.updateAAD(metadata, metadataOffset, metadataLength);

				return cipher.doFinal(ciphertext, offset, length, out, outOffset);
			}
			else {
				// The last tagLength bytes are the truncated HMAC. The rest is the CTR ciphertext.
				int innerLength = length - tagLength;
				byte[] expected = tag(nonce, header, headerOffset, headerLength, metadata, metadataOffset,
						metadataLength, ciphertext, offset, innerLength);
				byte[] actual = Arrays.copyOfRange(ciphertext, offset + innerLength, offset + length);
				// MessageDigest.isEqual compares the truncated tag in constant time. The tag is
				// checked before anything is decrypted, so unauthenticated data is never written
				// to out.
				if (!MessageDigest.isEqual(actual, Arrays.copyOf(expected, tagLength))) {
					return -1;
				}

				Cipher cipher = CTR.get();
				cipher.init(Cipher.DECRYPT_MODE, aesKey, new IvParameterSpec(counterBlock(nonce)));

				return cipher.doFinal(ciphertext, offset, innerLength, out, outOffset);
			}
		}
		catch (AEADBadTagException e) {
			return -1; // The tag does not match, so drop the frame.
		}
		catch (GeneralSecurityException e) {
			throw new IllegalStateException("Decrypting a frame failed", e);
		}
	}

	/**
	 * Returns the frame encryption/decryption nonce: the salt with the frame counter XOR-ed into
	 * its last 8 bytes.
	 */
	byte[] nonce(long ctr) {
		byte[] nonce = salt.clone();
		for (int i = 0; i < 8; i++) {
			// The counter is XORed big-endian into the last 8 bytes. For example, with ctr 1 only
			// the final byte of the salt is flipped in its lowest bit.
			nonce[nonce.length - 1 - i] ^= (byte) (ctr >>> (8 * i));
		}
		return nonce;
	}

	/**
	 * Returns the length of the SFrame header for the given KID and CTR.
	 */
	static int headerLength(long kid, long ctr) {
		return 1 + extendedLength(kid) + extendedLength(ctr);
	}

	static int writeHeader(long kid, long ctr, byte[] out, int offset) {
		int kidLength = extendedLength(kid);
		int ctrLength = extendedLength(ctr);

		// The high nibble holds the KID, the low nibble the CTR; 0x8 marks an extended length.
		int config = 0;
		// Values 0 to 7 fit in the 3 bit field directly. Otherwise the field holds the byte count
		// minus 1. For example, KID 300 needs 2 bytes, so its nibble is 0x8 | 1 = 0x9.
		config |= kidLength == 0 ? (int) kid << 4 : 0x80 | ((kidLength - 1) << 4);
		config |= ctrLength == 0 ? (int) ctr : 0x08 | (ctrLength - 1);

		out[offset] = (byte) config;
		writeBigEndian(kid, kidLength, out, offset + 1);
		writeBigEndian(ctr, ctrLength, out, offset + 1 + kidLength);

		return 1 + kidLength + ctrLength;
	}

	/**
	 * Parses the KID and CTR from an SFrame header at the offset and stores them in the output
	 * array. Returns the header length or -1 if it is invalid.
	 */
	static int parseHeader(byte[] in, int offset, int length, long[] out) {
		if (length < 1) {
			return -1;
		}

		int config = in[offset] & 0xff;
		int position = 1;

		for (int i = 0; i < 2; i++) { // Extract KID and CTR
			int lengthAndValue = i == 0 ? (config >>> 4) : config;

			boolean extended = (lengthAndValue & 0x08) != 0;
			int modeValue = lengthAndValue & 0x07;
			if (!extended) {
				out[i] = modeValue;
			}
			else {
				int n = modeValue + 1; // 1…8 bytes
				// A leading zero byte would mean a shorter encoding was possible, so it is
				// rejected to keep each header to one encoding.
				if (length - position < n // Not enough bytes in the input buffer.
						|| in[offset + position] == 0) { // Wrongly included zeros.
					return -1;
				}

				long value = 0;
				for (int j = 0; j < n; j++) {
					value = (value << 8) | (in[offset + position + j] & 0xff);
				}
				// Together with the leading byte check, every value has exactly one valid header
				// form.
				if (Long.compareUnsigned(value, 8) < 0) { // Values below 8 must use the short form.
					return -1;
				}

				out[i] = value;
				position += n;
			}
		}

		return position;
	}

	/**
	 * Computes the HMAC tag of the CTR_HMAC cipher suites over the lengths, the nonce, the header,
	 * the metadata and the ciphertext.
	 */
	private byte[] tag(byte[] nonce, byte[] header, int headerOffset, int headerLength, byte[] metadata,
			int metadataOffset, int metadataLength, byte[] ciphertext, int offset, int length)
			throws GeneralSecurityException {
		Mac mac = mac(suite.hmac());
		mac.init(authKey);

		// The three lengths come first as 8 byte big-endian values, so the boundaries between
		// header, metadata and ciphertext are fixed and cannot be shifted.
		byte[] lengths = new byte[24];
		writeBigEndian(headerLength + metadataLength, 8, lengths, 0);
		writeBigEndian(length, 8, lengths, 8);
		writeBigEndian(suite.getTagLength(), 8, lengths, 16);

		mac.update(lengths);
		mac.update(nonce);
		mac.update(header, headerOffset, headerLength);
		mac.update(metadata, metadataOffset, metadataLength);
		mac.update(ciphertext, offset, length);

		return mac.doFinal();
	}

	/**
	 * Returns the initial counter block: the nonce padded with zero bytes to 16 bytes.
	 */
	private static byte[] counterBlock(byte[] nonce) {
		// The 12 byte nonce is followed by a 4 byte block counter that starts at zero.
		return Arrays.copyOf(nonce, 16);
	}

	// The extract and expand steps of HKDF (RFC 5869).

	static byte[] hkdfExtract(CipherSuite suite, byte[] ikm) {
		try {
			Mac mac = mac(suite.hmac());
			// An all-zero salt of hash length is used, as HKDF uses when no salt is given.
			byte[] salt = new byte[suite.getHashLength()];
			mac.init(new SecretKeySpec(salt, suite.hmac()));
			return mac.doFinal(ikm);
		}
		catch (GeneralSecurityException e) {
			throw new IllegalStateException(e);
		}
	}

	static byte[] hkdfExpand(CipherSuite suite, byte[] prk, byte[] info, int length) {
		try {
			Mac mac = mac(suite.hmac());
			mac.init(new SecretKeySpec(prk, suite.hmac()));

			byte[] okm = new byte[length];
			byte[] block = new byte[0];
			// Each block is HMAC(prk, previous block, info, counter byte), with the counter
			// starting at 1, until length bytes are filled.
			for (int written = 0, i = 1; written < length; i++) {
				mac.update(block);
				mac.update(info);
				mac.update((byte) i);

				block = mac.doFinal();
				int n = Math.min(block.length, length - written);
				System.arraycopy(block, 0, okm, written, n);
				written += n;
			}
			return okm;
		}
		catch (GeneralSecurityException e) {
			throw new IllegalStateException(e);
		}
	}

	static byte[] label(byte[] prefix, long kid, CipherSuite suite) {
		byte[] label = Arrays.copyOf(prefix, prefix.length + 8 + 2);
		writeBigEndian(kid, 8, label, prefix.length);
		writeBigEndian(suite.getId(), 2, label, prefix.length + 8);

		return label;
	}

	static byte[] keyLabel(long kid, CipherSuite suite) {
		return label(KEY_LABEL, kid, suite);
	}

	static byte[] saltLabel(long kid, CipherSuite suite) {
		return label(SALT_LABEL, kid, suite);
	}

	private static int extendedLength(long value) {
		if (Long.compareUnsigned(value, 8) < 0) {
			return 0;
		}

		// Number of bytes needed for the value.
		return (64 - Long.numberOfLeadingZeros(value) + 7) / 8;
	}

	/** Writes the lowest length bytes of the value in big-endian order. */
	private static void writeBigEndian(long value, int length, byte[] out, int offset) {
		for (int i = 0; i < length; i++) {
			out[offset + i] = (byte) (value >>> (8 * (length - 1 - i)));
		}
	}

	private static Mac mac(String algorithm) {
		return MACS.get().computeIfAbsent(algorithm, (a) -> {
			try {
				return Mac.getInstance(a);
			}
			catch (GeneralSecurityException e) {
				throw new IllegalStateException(a + " is not available", e);
			}
		});
	}

	private static Cipher cipher(String transformation) {
		try {
			return Cipher.getInstance(transformation);
		}
		catch (GeneralSecurityException e) {
			throw new IllegalStateException(transformation + " is not available", e);
		}
	}

}
