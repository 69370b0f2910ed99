package dev.onvoid.webrtc.e2ee;

import dev.onvoid.webrtc.RTCEncodedFrameTransformer;

import java.security.SecureRandom;
import java.time.Duration;
import java.util.Arrays;
import java.util.EnumMap;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReferenceArray;
import java.util.concurrent.atomic.LongAdder;

/**
 * Manages the SFrame keys of a call.
 *
 * <p>The local participant has one encryption key, used to protect the frames the participant
 * sends. The keys of the other participants are stored by participant ID and key generation to
 * open the frames the participant receives.
 *
 * <p>Once a frame has been decrypted with a newer key generation of a participant, the older
 * decryption keys of that participant are retired after the configured key retention time.
 */
public final class KeyProvider {

	/** The format identifier string. */
	public static final String FORMAT = "webrtc-java-sframe/1";

	/** The minimum key length, in bytes. */
	static final int MIN_KEY_LENGTH = 16;

	private final CipherSuite suite;

	private final long participant;

	private final int replayWindow;

	private final long keyRetentionNanos;

	private final boolean plaintextRecording;

	private final CryptoListener listener;

	private final SecureRandom random = new SecureRandom();

	/** The key used to encrypt the frames sent by the local participant. */
	private volatile LocalKey encryptionKey;

	/** The keys of the other participants, indexed by their participant ID. */
	private final ConcurrentHashMap<Long, RemoteParticipant> participants = new ConcurrentHashMap<>();

	/** The counter for SFrame contexts. */
	private final AtomicInteger contexts = new AtomicInteger();

	private final LongAdder encrypted = new LongAdder();

	private final LongAdder decrypted = new LongAdder();

	private final Map<CryptoFailure, LongAdder> dropped = new EnumMap<>(CryptoFailure.class);

	private KeyProvider(Builder builder) {
		suite = builder.suite;
		participant = builder.participant;
		replayWindow = builder.replayWindow;
		keyRetentionNanos = builder.keyRetention.toNanos();
		plaintextRecording = builder.plaintextRecording;
		listener = builder.listener;
		// Each failure kind gets its counter up front, so the EnumMap is never modified later and
		// dropped() can read it without locking.
		for (CryptoFailure f : CryptoFailure.values()) {
			dropped.put(f, new LongAdder());
		}
	}

	/**
	 * Creates a key provider builder for a local participant.
	 * <p>
	 * The participant ID must be an unsigned 32 bit value, from 0 to 2^32-1.
	 *
	 * @param participant the ID of the participant the local key belongs to, from 0 to 2^32-1.
	 *
	 * @return the key provider builder.
	 *
	 * @throws IllegalArgumentException if the participant ID is invalid.
	 */
	public static Builder builder(long participant) {
		return new Builder(checkParticipant(participant));
	}

	/**
	 * Returns whether the codec of the given MIME type is supported.
	 *
	 * @param mimeType the MIME type of the stream, like {@code video/H264}.
	 *
	 * @return whether the MIME type is supported.
	 */
	public static boolean supportsCodec(String mimeType) {
		return FrameFormat.Codec.of(mimeType) != null;
	}

	/**
	 * Generates a new random key suitable for this key provider.
	 *
	 * @return the generated key.
	 */
	public byte[] generateKey() {
		// The key is as long as the suite's hash output, which is at least MIN_KEY_LENGTH for the
		// suites used.
		byte[] key = new byte[suite.getHashLength()];
		random.nextBytes(key);
		return key;
	}

	/**
	 * Sets the key that is used to encrypt the frames of the local participant, replacing any
	 * existing key.
	 * <p>
	 * {@code 0 <= generation <= 255} is a 8 bit key ID to identify the key.
	 *
	 * @param generation the 8 bit key ID of the encryption key, from 0 to 255.
	 * @param encryptionKey the encryption key.
	 *
	 * @throws IllegalArgumentException if the key generation is invalid.
	 * @throws NullPointerException if the key is {@code null}.
	 * @throws IllegalArgumentException if the key is shorter than 16 bytes.
	 */
	public void setEncryptionKey(int generation, byte[] encryptionKey) {
		checkGeneration(generation);
		this.encryptionKey = new LocalKey(generation, copyKey(encryptionKey));
	}

	/**
	 * Removes the encryption key of this key provider.
	 */
	public void removeEncryptionKey() {
		encryptionKey = null;
	}

	/**
	 * Returns the generation number of the current encryption key (see
	 * {@link #setEncryptionKey(int, byte[])}).
	 *
	 * @return the 8 bit key ID of the encryption key, or -1 if there is no encryption key.
	 */
	public int getEncryptionGeneration() {
		LocalKey key = encryptionKey;
		return key == null ? -1 : key.generation;
	}

	/**
	 * Sets the decryption key of a participant.
	 * <p>
	 * {@code 0 <= generation <= 255} is a 8 bit key ID to identify the key. Setting the same key
	 * again for a generation keeps it from being retired.
	 *
	 * @param participant the ID of the participant this key belongs to, from 0 to 2^32-1.
	 * @param generation the 8 bit key ID of the decryption key, from 0 to 255.
	 * @param decryptionKey the decryption key.
	 *
	 * @throws IllegalArgumentException if a parameter is invalid or the participant is the local
	 *         participant.
	 * @throws NullPointerException if the key is {@code null}.
	 * @throws IllegalArgumentException if the key is shorter than 16 bytes.
	 */
	public void setDecryptionKey(long participant, int generation, byte[] decryptionKey) {
		checkParticipant(participant);
		checkGeneration(generation);
		if (participant == this.participant) {
			throw new IllegalArgumentException("A key of the local participant is only for encryption");
		}

		byte[] baseKey = copyKey(decryptionKey);
		// computeIfAbsent gives one RemoteParticipant per ID even when keys are set concurrently.
		// The lock then orders this against decryptedWith.
		RemoteParticipant remote = participants.computeIfAbsent(participant, p -> new RemoteParticipant());
		synchronized (remote) {
			RemoteKey previous = remote.keys.get(generation);
			// Setting an equal key keeps the existing RemoteKey and its cached openers and replay
			// windows, and cancels its retirement.
			if (previous != null && Arrays.equals(previous.baseKey, baseKey)) {
				previous.retireAt = 0; // The key was replaced with the same one, keep it.
			}
			else {
				remote.keys.set(generation, new RemoteKey(generation, baseKey));
			}
		}
	}

	/**
	 * Removes the decryption key with the given generation of a participant. A removed decryption
	 * key can be added for this participant again later.
	 *
	 * @param participant the ID of the participant the key belongs to, from 0 to 2^32-1.
	 * @param generation the 8 bit key ID of the decryption key, from 0 to 255.
	 *
	 * @return whether the decryption key was found.
	 */
	public boolean removeDecryptionKey(long participant, int generation) {
		RemoteParticipant remote = participants.get(participant);
		// The range check stands in for checkGeneration, so an out-of-range generation returns
		// false instead of throwing.
		return remote != null && generation >= 0 && generation <= FrameFormat.MAX_GENERATION
				&& remote.keys.getAndSet(generation, null) != null;
	}

	/**
	 * Removes all decryption keys of a participant.
	 *
	 * @param participant the ID of the participant the keys belong to, from 0 to 2^32-1.
	 *
	 * @return whether the participant was found.
	 */
	public boolean removeParticipant(long participant) {
		return participants.remove(participant) != null;
	}

	/**
	 * Creates a frame encryptor for a track.
	 *
	 * @return the SFrame encryptor of the key provider for a new track.
	 */
	public RTCEncodedFrameTransformer createEncryptor() {
		return new FrameEncryptor(this, null);
	}

	/**
	 * Creates a frame encryptor for a track which uses the given callback to request a key frame.
	 *
	 * @param keyFrameRequest the callback invoked to request a key frame.
	 *
	 * @return the SFrame encryptor of the key provider for a new track.
	 *
	 * @throws NullPointerException if the callback is {@code null}.
	 */
	public RTCEncodedFrameTransformer createEncryptor(Runnable keyFrameRequest) {
		return new FrameEncryptor(this, Objects.requireNonNull(keyFrameRequest, "keyFrameRequest"));
	}

	/**
	 * Creates a frame decryptor for a track with a key lookup for multiple participants.
	 *
	 * @return the SFrame decryptor of the key provider for a new track.
	 */
	public RTCEncodedFrameTransformer createDecryptor() {
		return new FrameDecryptor(this, null);
	}

	/**
	 * Creates a frame decryptor for a track with a key lookup for multiple participants, which
	 * uses the given callback to request a key frame.
	 *
	 * @param keyFrameRequest the callback invoked to request a key frame.
	 *
	 * @return the SFrame decryptor of the key provider for a new track.
	 *
	 * @throws NullPointerException if the callback is {@code null}.
	 */
	public RTCEncodedFrameTransformer createDecryptor(Runnable keyFrameRequest) {
		return new FrameDecryptor(this, Objects.requireNonNull(keyFrameRequest, "keyFrameRequest"));
	}

	/**
	 * Returns a snapshot of the en- and decryption statistics.
	 *
	 * @return the statistics object.
	 */
	public CryptoStats getStats() {
		Map<CryptoFailure, Long> drops = new EnumMap<>(CryptoFailure.class);
		dropped.forEach((f, c) -> drops.put(f, c.sum()));
		return new CryptoStats(encrypted.sum(), decrypted.sum(), drops);
	}

	/**
	 * Returns the local participant ID of this key provider.
	 *
	 * @return the participant ID.
	 */
	public long getParticipant() {
		return participant;
	}

	/**
	 * Returns the cipher suite of this key provider.
	 *
	 * @return the cipher suite.
	 */
	public CipherSuite getCipherSuite() {
		return suite;
	}

	/**
	 * Returns whether plaintext recording is permitted.
	 *
	 * @return whether plaintext recording is permitted.
	 */
	public boolean allowsPlaintextRecording() {
		return plaintextRecording;
	}

	LocalKey encryptionKey() {
		return encryptionKey;
	}

	/**
	 * Returns the next context ID, or -1 if all context IDs have been used.
	 */
	int allocateContext() {
		// Context IDs 0 to 0xffff are handed out once each; past that the counter stays at
		// 0x10000, so every later call returns -1 instead of wrapping around and reusing a
		// context.
		int context = contexts.getAndUpdate((c) -> c > FrameFormat.MAX_CONTEXT ? c : c + 1);
		return context > FrameFormat.MAX_CONTEXT ? -1 : context;
	}

	RemoteKey decryptionKey(long participant, int generation, long now) {
		RemoteParticipant remote = participants.get(participant);
		if (remote == null) {
			return null;
		}

		RemoteKey decryptionKey = remote.keys.get(generation);
		// retireAt 0 means not retiring. The difference test keeps working if
		// System.nanoTime-style values wrap past Long.MAX_VALUE, where a plain comparison would
		// not.
		if (decryptionKey != null && decryptionKey.retireAt != 0 && now - decryptionKey.retireAt > 0) {
			// compareAndSet only clears the slot if it still holds this key, so a key set again
			// for this generation meanwhile is not removed.
			remote.keys.compareAndSet(generation, decryptionKey, null); // Already removed, ok if fails.
			return null;
		}
		return decryptionKey;
	}

	/**
	 * Called after a frame has been decrypted. This marks a newer key as the decryption key of the
	 * participant and sets the retire time of older keys (received with a previous generation).
	 */
	void decryptedWith(long participant, RemoteKey decryptionKey, long now) {
		decrypted.increment();
		RemoteParticipant remote = participants.get(participant);
		// Fast path without the lock for the common case of frames using the newest known
		// generation.
		if (remote == null || remote.newest == decryptionKey.generation) {
			return;
		}

		synchronized (remote) {
			// Rechecked under the lock because the unsynchronized test above can race with another
			// decrypting thread.
			if (remote.newest != -1 && !isNewer(decryptionKey.generation, remote.newest)) {
				return; // Not newer than the newest key.
			}

			// Older generations are retired after the key retention time.
			remote.newest = decryptionKey.generation;
			long retireAt = now + keyRetentionNanos;
			// If now plus the retention happens to sum to exactly 0, 1 is used, so the key still
			// retires instead of being read as not retiring.
			retireAt = retireAt == 0 ? 1 : retireAt; // 0 means the key is not retiring.
			// Every other key of a generation that is older in wrapped 8 bit order is marked. Keys
			// already retiring keep their earlier deadline.
			for (int g = 0; g <= FrameFormat.MAX_GENERATION; g++) {
				RemoteKey old = remote.keys.get(g);
				if (old != null && old != decryptionKey && old.retireAt == 0
						&& isNewer(decryptionKey.generation, g)) {
					old.retireAt = retireAt;
				}
			}
		}
	}

	void encrypted() {
		encrypted.increment();
	}

	void dropped(CryptoFailure failure) {
		dropped.get(failure).increment();
	}

	int replayWindow() {
		return replayWindow;
	}

	void report(CryptoEvent event) {
		CryptoListener l = listener;
		if (l == null) {
			return;
		}
		// A failing listener must not break frame processing, so its exception goes to the
		// thread's uncaught exception handler. A failure there is ignored too.
		try {
			l.onFailure(event);
		} catch (Throwable t) {
			Thread thread = Thread.currentThread();
			try {
				thread.getUncaughtExceptionHandler().uncaughtException(thread, t);
			} catch (Throwable ignore) {
			}
		}
	}

	/**
	 * Returns whether a key generation in a frame is newer than the currently known generation.
	 */
	static boolean isNewer(int generation, int currentGeneration) {
		// 8 bit arithmetic, the generation wraps around from 255 to 0.
		int distance = (generation - currentGeneration) & 0xff;

		// Half of the 8 bit space counts as newer and the other half as older. For example,
		// generation 2 is newer than 250, since (2 - 250) & 0xff = 8, but 130 is not newer than 0,
		// since the distance is 130.
		return distance > 0 && distance < 128;
	}

	private static long checkParticipant(long participant) {
		if (participant < 0 || participant > FrameFormat.MAX_PARTICIPANT) {
			throw new IllegalArgumentException("A participant ID is from 0 to 2^32-1: " + participant);
		}
		return participant;
	}

	private static void checkGeneration(int generation) {
		if (generation < 0 || generation > FrameFormat.MAX_GENERATION) {
			throw new IllegalArgumentException("A key generation is from 0 to 255: " + generation);
		}
	}

	private static byte[] copyKey(byte[] key) {
		Objects.requireNonNull(key, "key");
		if (key.length < MIN_KEY_LENGTH) {
			throw new IllegalArgumentException("A key has at least 16 bytes");
		}
		return key.clone();
	}

	/**
	 * The builder for a key provider. Provides optional parameters. The local participant ID
	 * is required, see {@link KeyProvider#builder(long)}.
	 */
	public static final class Builder {
		private final long participant;
		private CipherSuite suite = CipherSuite.AES_128_GCM_SHA256_128;
		private int replayWindow = 128;
		private Duration keyRetention = Duration.ofSeconds(5);
		private boolean plaintextRecording;
		private CryptoListener listener;

		private Builder(long participant) {
			this.participant = participant;
		}

		/**
		 * Sets the cipher suite for the key provider clients. The default is
		 * {@link CipherSuite#AES_128_GCM_SHA256_128}.
		 *
		 * @param suite the cipher suite.
		 *
		 * @return this builder.
		 *
		 * @throws NullPointerException if the cipher suite is {@code null}.
		 */
		public Builder cipherSuite(CipherSuite suite) {
			this.suite = Objects.requireNonNull(suite, "suite");
			return this;
		}

		/**
		 * Sets the number of frame counters which are tracked to reject replayed frames. 0 disables
		 * replay protection. The default is 128. The size is rounded up to a multiple of 64
		 * internally.
		 *
		 * @param frames the number of frames to track, from 0 to 65536.
		 *
		 * @return this builder.
		 *
		 * @throws IllegalArgumentException if the window is invalid.
		 */
		public Builder replayWindow(int frames) {
			if (frames < 0 || frames > 65536) {
				throw new IllegalArgumentException("The replay window is from 0 to 65536 frames: " + frames);
			}
			// Rounded up to whole 64 bit words of the bitmap. For example, 100 becomes 128, and 0
			// stays 0, which disables the window.
			this.replayWindow = (frames + 63) / 64 * 64;
			return this;
		}

		/**
		 * Sets how long an old decryption key remains after a frame with a newer key of the same
		 * participant has been decrypted. The default is 5 seconds.
		 *
		 * @param retention the retention time of old keys.
		 *
		 * @return this builder.
		 *
		 * @throws NullPointerException if the retention is {@code null}.
		 * @throws IllegalArgumentException if the retention is negative.
		 */
		public Builder keyRetention(Duration retention) {
			Objects.requireNonNull(retention, "retention");
			if (retention.isNegative()) {
				throw new IllegalArgumentException("The key retention is negative: " + retention);
			}
			this.keyRetention = retention;
			return this;
		}

		/**
		 * Sets whether plaintext recording is permitted.
		 *
		 * @param allowed whether plaintext recording is permitted.
		 *
		 * @return this builder.
		 */
		public Builder allowPlaintextRecording(boolean allowed) {
			this.plaintextRecording = allowed;
			return this;
		}

		/**
		 * Sets the callback listener which is called when a crypto failure occurs.
		 *
		 * @param listener the callback listener.
		 *
		 * @return this builder.
		 *
		 * @throws NullPointerException if the listener is {@code null}.
		 */
		public Builder listener(CryptoListener listener) {
			this.listener = Objects.requireNonNull(listener, "listener");
			return this;
		}

		/**
		 * Creates the key provider.
		 *
		 * @return the key provider.
		 */
		public KeyProvider build() {
			return new KeyProvider(this);
		}

	}

	/**
	 * The local encryption key and its encryption information.
	 */
	static final class LocalKey {

		final int generation;

		private final byte[] baseKey;

		private final ConcurrentHashMap<Integer, SFrame> derived = new ConcurrentHashMap<>();

		LocalKey(int generation, byte[] baseKey) {
			this.generation = generation;
			this.baseKey = baseKey;
		}

		/**
		 * Creates the actual SFrame cipher suite from the base key and caches it for sending.
		 */
		SFrame sframe(CipherSuite suite, int context, long participant) {
			// The SFrame for a context is derived once and reused. The KID puts context,
			// participant and generation together, so each context gets its own key and salt.
			return derived.computeIfAbsent(context, (c) -> SFrame.derive(suite,
					FrameFormat.kid(c, participant, generation, 0), baseKey));
		}

	}

	/**
	 * A decryption key of a participant and its own SFrame cipher suites by SFrame context.
	 */
	static final class RemoteKey {

		final int generation;

		final byte[] baseKey;

		volatile long retireAt;

		private final ConcurrentHashMap<Integer, Opener> openers = new ConcurrentHashMap<>();

		RemoteKey(int generation, byte[] baseKey) {
			this.generation = generation;
			this.baseKey = baseKey;
		}

		/**
		 * Returns the SFrame cipher suite for a specific context, directly derived from the base key.
		 */
		Opener opener(CipherSuite suite, long kid, int replayWindow) {
			// Openers are cached by the context part of the KID. Each one has its own replay
			// window, so counters of different contexts do not collide.
			return openers.computeIfAbsent(FrameFormat.context(kid), (c) -> new Opener(
					SFrame.derive(suite, kid, baseKey), replayWindow > 0 ? new ReplayWindow(replayWindow) : null));
		}

	}

	/**
	 * An SFrame opener for a specific context, so a specific KID, which includes the context.
	 */
	static final class Opener {

		final SFrame sframe;

		final ReplayWindow window;

		Opener(SFrame sframe, ReplayWindow window) {
			this.sframe = sframe;
			this.window = window;
		}

	}

	/**
	 * The decryption keys and their decryption information of one participant.
	 */
	private static final class RemoteParticipant {

		/**
		 * One slot for each 8 bit generation, indexed directly by the generation.
		 */
		final AtomicReferenceArray<RemoteKey> keys = new AtomicReferenceArray<>(256);

		/** The generation of the newest decryption key which has been used. */
		volatile int newest = -1;
	}

}
