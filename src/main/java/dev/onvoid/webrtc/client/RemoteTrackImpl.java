package dev.onvoid.webrtc.client;

import dev.onvoid.webrtc.RTCEncodedFrameTransformer;
import dev.onvoid.webrtc.RTCRtpReceiver;
import dev.onvoid.webrtc.client.internal.EncodedFrames;
import dev.onvoid.webrtc.internal.NativeApi;
import dev.onvoid.webrtc.media.MediaStreamTrack;
import dev.onvoid.webrtc.media.MediaStreamTrackMuteListener;

import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.CompletableFuture;
import java.util.function.Consumer;

/**
 * The shared machinery of a track received from a remote peer. The concrete video and audio
 * tracks add the kind-specific surface and the kind check; everything else — the event
 * handlers, the mute state, the receive-side transform and the end of the track — is
 * common.
 */
abstract class RemoteTrackImpl implements RemoteTrack {

	final PeerImpl peer;

	private final RTCRtpReceiver receiver;

	private final MediaStreamTrack track;

	private final String id;

	private final MediaKind kind;

	private final List<String> streamIds;

	/**
	 * Forwards the track's mute changes to the event executor.
	 */
	private final MediaStreamTrackMuteListener muteListener;

	/**
	 * Whether the media pipeline is paused. Written on the event executor, read anywhere.
	 */
	private volatile boolean muted;

	/**
	 * Whether this track has ended. Read anywhere.
	 */
	private volatile boolean ended;

	/**
	 * Whether the end has been delivered. Only on the event thread, so a handler registered
	 * after the end is delivered immediately and exactly once.
	 */
	private boolean endDelivered;

	private final Handlers<Boolean> muteHandlers;

	private final Handlers<Void> endedHandlers;

	RemoteTrackImpl(PeerImpl peer, RTCRtpReceiver receiver, MediaStreamTrack track,
			MediaKind kind, String id, List<String> streamIds) {

		this.peer = peer;
		this.receiver = receiver;
		this.track = track;
		this.kind = kind;
		this.id = id;
		this.streamIds = Collections.unmodifiableList(streamIds);

		// Exceptions thrown by handlers are reported to the runtime instead of reaching the
		// caller, so one failing handler does not stop the others.
		muteHandlers = new Handlers<>(peer.rtc::reportError);
		endedHandlers = new Handlers<>(peer.rtc::reportError);

		// Mute changes are handled on the event executor.
		muteListener = (changed, isMuted) -> peer.events.execute(() -> muteChanged(isMuted));
		// The listener is kept in a field so that end can remove this exact instance before the
		// native track is disposed.
		track.addTrackMuteListener(muteListener);
	}

	@Override
	public String id() {
		return id;
	}

	@Override
	public MediaKind kind() {
		return kind;
	}

	@Override
	public List<String> streamIds() {
		return streamIds;
	}

	@Override
	public RemoteVideo asVideo() {
		throw new IllegalStateException("The track " + id + " is an audio track");
	}

	@Override
	public RemoteAudio asAudio() {
		throw new IllegalStateException("The track " + id + " is a video track");
	}

	@Override
	public boolean isMuted() {
		return muted;
	}

	@Override
	public boolean isEnded() {
		return ended;
	}

	@Override
	public Subscription onMute(Consumer<Boolean> handler) {
		Objects.requireNonNull(handler, "handler");
		
		return peer.subscribe(() -> muteHandlers.add(handler));
	}

	@Override
	public Subscription onEnded(Runnable handler) {
		Objects.requireNonNull(handler, "handler");
		
		return peer.subscribe(() -> {
			// endDelivered is read on the event thread inside subscribe, so this check cannot race
			// with fireEnded and the handler runs only once.
			if (endDelivered) {
				// The end was already delivered: run the handler once, now.
				peer.call(ignored -> handler.run(), null);
				// Nothing is registered here, so closing the returned subscription does nothing.
				return () -> {};
			}
			return endedHandlers.add(ignored -> handler.run());
		});
	}

	@Override
	public CompletableFuture<Void> transform(RTCEncodedFrameTransformer transform) {
		// The transform is wrapped per owner so that its errors name this track and peer.
		var guarded = peer.guard(transform, "the track " + id + " of " + peer.name);
		
		return onReceiver("Setting the transform", receiver -> receiver.setTransform(guarded));
	}

	@Override
	public String toString() {
		return "RemoteTrack[" + kind + ", " + id + "]";
	}

	/**
	 * Runs a control operation on the control thread, skipped when the track has ended.
	 */
	void onControl(Runnable operation) {
		peer.control.execute(() -> {
			// Once ended, the native track may already be disposed, so the queued operation is
			// dropped instead of touching it.
			if (!ended) {
				operation.run();
			}
		});
	}

	/**
	 * Acquires a source of the track's encoded frames; fails if the track has ended.
	 */
	CompletableFuture<EncodedFrames.Source> encodedFrames() {
		return peer.encodedFrames(() -> {
			if (ended) {
				throw new IllegalStateException("The track " + id + " ended");
			}
			long frames = NativeApi.encodedFramesOf(receiver);
			// A zero handle from the native side means there is no source, and it is reported with
			// the same error as an ended track.
			if (frames == 0) {
				// No native source: treated as ended.
				throw new IllegalStateException("The track " + id + " ended");
			}
			// The key-frame callback goes through onControl, so a request after the end is
			// dropped, and it is a no-op for audio.
			return new EncodedFrames.Source(frames, () -> onControl(() -> {
				// Key frames exist only for video.
				if (kind == MediaKind.VIDEO) {
					receiver.requestKeyFrame();
				}
			}));
		});
	}

	/**
	 * Runs an operation on the receiver, on the control thread, and completes with its
	 * result there — turning an
	 * operation on a track that has ended, or a
	 * runtime that has closed, into an error result.
	 */
	CompletableFuture<Void> onReceiver(String operation, Consumer<RTCRtpReceiver> task) {
		
		CompletableFuture<Void> result = new CompletableFuture<>();

		peer.control.execute(() -> {
			try {
				// The closed peer is checked before the ended track so that callers see the
				// peer-closed error first.
				if (peer.isClosed()) {
					throw peer.closedError();
				}
				if (ended) {
					throw new IllegalStateException("The track " + id + " ended");
				}
				task.accept(receiver);
				result.complete(null);
			} catch (Throwable e) {
				// IllegalStateException, which is the ended-track or closed-peer signal, passes
				// unchanged; any other failure is wrapped with the operation name.
				result.completeExceptionally(e instanceof IllegalStateException ? e : PeerImpl.asWebRtcException(e,
						operation + " of the track " + id + " failed"));
			}
		}, () -> result
				.completeExceptionally(new PeerClosedException("The runtime is closed")));
				
		return peer.toPublic(result);
	}

	/**
	 * Ends this track and releases its native objects.
	 * <p>
	 * The kind-specific sinks are detached before the track is disposed.
	 * </p>
	 */
	void end() {
		// end is idempotent; endAll and removed may both reach the same track.
		if (ended) {
			return;
		}
		ended = true;

		// Sinks are detached first because the dispatchers must not be attached to a disposed
		// track.
		detachSinks();

		// A failure while disposing is reported rather than thrown, so endAll goes on ending the
		// other tracks.
		try {
			track.removeTrackMuteListener(muteListener);
			track.dispose();
			receiver.dispose();
		} catch (Throwable e) {
			peer.rtc.reportError(e);
		}
	}

	/**
	 * Detaches the kind-specific sinks — the frame dispatchers of a video track — from
	 * the native track, before the native objects are disposed.
	 */
	abstract void detachSinks();

	/**
	 * Delivers the end of the track and discards the handlers, which can never fire again.
	 * The event thread only.
	 */
	void fireEnded() {
		if (endDelivered) {
			return;
		}
		endDelivered = true;
		// Handlers run once with null and are then cleared; the muteHandlers are cleared too
		// because a late mute change would be dropped anyway.
		endedHandlers.accept(null);
		endedHandlers.clear();
		muteHandlers.clear();
	}

	/**
	 * Applies a mute change on the event thread; ignored once the end was delivered, or when
	 * the state is unchanged.
	 */
	private void muteChanged(boolean isMuted) {
		// Duplicate notifications are dropped, so handlers only see real transitions, for example
		// false followed by true.
		if (endDelivered || isMuted == muted) {
			return;
		}
		muted = isMuted;
		muteHandlers.accept(isMuted);
	}
}
