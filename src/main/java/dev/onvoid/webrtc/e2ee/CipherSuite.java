package dev.onvoid.webrtc.e2ee;

/**
 * The AEAD cipher suite used to protect frames with the SFrame format.
 * <p>
 * The cipher suite selects the AEAD scheme used to protect every frame, whose authentication
 * tag is appended to the end of each encrypted frame. All participants of a call must use the
 * same cipher suite.
 * </p>
 * <p>
 * The truncated variants trade authentication strength for a smaller per frame overhead.
 * </p>
 */
public enum CipherSuite {

	/**
	 * <code>AES_128_CTR_HMAC_SHA256_80</code>: AEAD_AES_128_CTR_HMAC_SHA256 with a 10 byte
	 * truncated authentication tag.
	 */
	AES_128_CTR_HMAC_SHA256_80(0x0001, 16, 48, 10, false, "HmacSHA256", 32),

	/**
	 * <code>AES_128_CTR_HMAC_SHA256_64</code>: AEAD_AES_128_CTR_HMAC_SHA256 with an 8 byte
	 * truncated authentication tag.
	 */
	AES_128_CTR_HMAC_SHA256_64(0x0002, 16, 48, 8, false, "HmacSHA256", 32),

	/**
	 * <code>AES_128_CTR_HMAC_SHA256_32</code>: AEAD_AES_128_CTR_HMAC_SHA256 with a 4 byte
	 * truncated authentication tag.
	 */
	AES_128_CTR_HMAC_SHA256_32(0x0003, 16, 48, 4, false, "HmacSHA256", 32),

	/**
	 * <code>AES_128_GCM_SHA256_128</code>: AEAD_AES_128_GCM with a 16 byte authentication tag.
	 */
	AES_128_GCM_SHA256_128(0x0004, 16, 16, 16, true, "HmacSHA256", 32),

	/**
	 * <code>AES_256_GCM_SHA512_128</code>: AEAD_AES_256_GCM with a 16 byte authentication tag.
	 */
	AES_256_GCM_SHA512_128(0x0005, 32, 32, 16, true, "HmacSHA512", 64);

	/** Length of the SFrame nonce in bytes. */
	static final int NONCE_LENGTH = 12;

	/** Wire identifier of the cipher suite. */
	private final int id;

	/** Length of the AES key in bytes (32 bytes selects AES-256). */
	private final int aesKeyLength;

	/** Length of the key material of the cipher suite, in bytes. */
	private final int keyLength;

	/** Length of the authentication tag appended to each frame, in bytes. */
	private final int tagLength;

	/** Whether the cipher is AES-GCM rather than AES-CTR with an HMAC layer. */
	private final boolean gcm;

	/** Name of the HMAC algorithm of the cipher suite. */
	private final String hmac;

	/** Length of the HMAC output, in bytes. */
	private final int hashLength;

	/**
	 * Each constant fixes all seven values, so two suites differ only in these arguments. The CTR
	 * variants carry 48 bytes of key material against a 16 byte AES key, the GCM variants equal or
	 * twice the AES key length.
	 */
	CipherSuite(int id, int aesKeyLength, int keyLength, int tagLength, boolean gcm, String hmac,
			int hashLength) {
		this.id = id;
		this.aesKeyLength = aesKeyLength;
		this.keyLength = keyLength;
		this.tagLength = tagLength;
		this.gcm = gcm;
		this.hmac = hmac;
		this.hashLength = hashLength;
	}

	/**
	 * Returns the wire identifier of this cipher suite.
	 *
	 * @return the cipher suite identifier.
	 */
	public int getId() {
		return id;
	}

	/**
	 * Returns the length of the authentication tag appended to each encrypted frame, in bytes.
	 *
	 * @return the tag length.
	 */
	public int getTagLength() {
		return tagLength;
	}

	/**
	 * Returns the HMAC output length in bytes.
	 *
	 * @return the hash length.
	 */
	public int getHashLength() {
		return hashLength;
	}

	/**
	 * Returns the cipher suite with the given wire identifier.
	 *
	 * @param id the cipher suite identifier.
	 * @return the cipher suite.
	 * @throws IllegalArgumentException if {@code id} does not identify a known cipher suite.
	 */
	public static CipherSuite of(int id) {
		// Linear scan over the five suites; ids 0x0001 to 0x0005 each match exactly one constant,
		// any other value throws.
		for (CipherSuite suite : values()) {
			if (suite.id == id) {
				return suite;
			}
		}
		// The id is printed as four hex digits, so an id of 6 reads "Unknown cipher suite 0x0006".
		throw new IllegalArgumentException(String.format("Unknown cipher suite 0x%04x", id));
	}

	/**
	 * Package private accessors expose the key and HMAC parameters only to the frame cryptors, not
	 * to callers of the public API.
	 */
	int aesKeyLength() {
		return aesKeyLength;
	}

	int keyLength() {
		return keyLength;
	}

	boolean isGcm() {
		return gcm;
	}

	String hmac() {
		return hmac;
	}
}
