package dev.onvoid.webrtc.client.internal;

import dev.onvoid.webrtc.client.RemoteTrack;
import dev.onvoid.webrtc.client.Sender;
import dev.onvoid.webrtc.internal.NativeApi;

import java.util.Objects;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.atomic.AtomicLong;

/**
 * The internal access to the native handle of the encoded frames of a {@link Sender} or
 * {@link RemoteTrack}.
 * <p>
 * An implementation of the client API registers its {@link Access} side once; the static
 * {@code of} methods delegate to it.
 */
public final class EncodedFrames {

	/** The registered side, deploying frames of an implementation of the client API. Set once. */
	private static volatile Access access;


	/**
	 * Static access only.
	 */
	private EncodedFrames() {
	}

	/**
	 * The side able to deploy the encoded frames of a track of its implementation.
	 */
	public interface Access {

		/**
		 * Deploys a source of the encoded frames of the sender.
		 *
		 * @param sender the local sender.
		 * @return the source handle.
		 */
		CompletableFuture<Source> of(Sender sender);

		/**
		 * Deploys a source of the encoded frames of the track.
		 *
		 * @param track the remote track.
		 * @return the source handle.
		 */
		CompletableFuture<Source> of(RemoteTrack track);
	}

	/**
	 * A source of encoded frames.
	 * <p>
	 * The native frames handle is owned by this source: take it - once! - with {@link #take()},
	 * otherwise {@link #close()} releases it. The source may further emit the key frame request
	 * of the consumer to the source.
	 */
	public static final class Source implements AutoCloseable {

		/** The native frames handle, cleared when taken to release it exactly once. */
		private final AtomicLong frames;

		/** Emits the key frame request of a consumer to the source track. */
		private final Runnable keyFrameRequest;


		/**
		 * Creates a source.
		 *
		 * @param frames the native frames handle.
		 * @param keyFrameRequest sends the key frame request.
		 */
		public Source(long frames, Runnable keyFrameRequest) {
			// A handle of 0 counts as taken, so a source created with 0 fails take() at once.
			this.frames = new AtomicLong(frames);
			this.keyFrameRequest = Objects.requireNonNull(keyFrameRequest, "keyFrameRequest");
		}

		/**
		 * Hands the native frames handle to the consumer - exactly once! The consumer releases it!
		 *
		 * @return the native frames handle.
		 * @throws IllegalStateException if taken or released already.
		 */
		public long take() {
			// getAndSet makes take and close race-free: only one of them ever sees the non-zero
			// handle.
			long handle = this.frames.getAndSet(0);

			if (handle == 0) {
				throw new IllegalStateException("The encoded frames were taken or released");
			}

			return handle;
		}

		/**
		 * Releases the native frames handle unless the consumer took it already.
		 */
		@Override
		public void close() {
			// After take() this passes 0, so the consumer's handle is never released twice.
			NativeApi.releaseEncodedFrames(this.frames.getAndSet(0));
		}

		/**
		 * Emits the key frame request of the consumer to the source track.
		 */
		public void requestKeyFrame() {
			// Runs on the caller's thread, anything it throws reaches the caller.
			this.keyFrameRequest.run();
		}
	}

	/**
	 * Registers the side able to deploy frames. Only the first registration counts, later ones
	 * are ignored.
	 *
	 * @param side the side of an implementation of the client API.
	 */
	public static synchronized void register(Access side) {
		// A null side is refused only while none is registered; later calls ignore it, null or
		// not.
		if (EncodedFrames.access == null) {
			EncodedFrames.access = Objects.requireNonNull(side, "side");
		}
	}

	/**
	 * Deploys a source of the encoded frames of the sender.
	 *
	 * @param sender the local sender.
	 * @return the source handle.
	 */
	public static CompletableFuture<Source> of(Sender sender) {
		return access().of(Objects.requireNonNull(sender, "sender"));
	}

	/**
	 * Deploys a source of the encoded frames of the track.
	 *
	 * @param track the remote track.
	 * @return the source handle.
	 */
	public static CompletableFuture<Source> of(RemoteTrack track) {
		return access().of(Objects.requireNonNull(track, "track"));
	}

	/**
	 * @return the registered side.
	 */
	private static Access access() {
		// Read once from the volatile field, so the null check and the return see the same side.
		Access side = EncodedFrames.access;

		if (side == null) {
			throw new IllegalStateException("No peer of the client API was created");
		}

		return side;
	}
}
