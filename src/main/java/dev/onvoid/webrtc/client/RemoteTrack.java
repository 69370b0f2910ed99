package dev.onvoid.webrtc.client;

import dev.onvoid.webrtc.RTCEncodedFrameTransformer;

import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.function.Consumer;

/**
 * A track received from a remote peer. Its kind is known without inspecting the concrete
 * class. Belongs to its peer.
 * <p>
 * The receive API is per kind: a {@linkplain #isVideo() video} track is a
 * {@link RemoteVideo}, an {@linkplain #isAudio() audio} track a {@link RemoteAudio}.
 * </p>
 */
public interface RemoteTrack {

	/**
	 * Returns the id of this track.
	 */
	String id();

	/**
	 * Returns the kind of media this track carries.
	 */
	MediaKind kind();

	/**
	 * Returns the ids of the streams this track is part of, as announced by the remote.
	 * <p>
	 * The list is immutable.
	 * </p>
	 */
	List<String> streamIds();

	/**
	 * Checks if this track carries video.
	 */
	default boolean isVideo() {
		// The kind is compared by identity, so a null kind makes both this check and isAudio
		// return false.
		return kind() == MediaKind.VIDEO;
	}

	/**
	 * Checks if this track carries audio.
	 */
	default boolean isAudio() {
		// Exactly one of isVideo and isAudio is true for a track of either kind; asVideo and
		// asAudio throw for the other kind.
		return kind() == MediaKind.AUDIO;
	}

	/**
	 * Returns this track as a video track.
	 *
	 * @throws IllegalStateException if this track is an audio track
	 */
	RemoteVideo asVideo();

	/**
	 * Returns this track as an audio track.
	 *
	 * @throws IllegalStateException if this track is a video track
	 */
	RemoteAudio asAudio();

	/**
	 * Sets the receive-side encoded frame transformer of this track.
	 * <p>
	 * The returned future fails if the track has ended or the peer is closed.
	 * </p>
	 */
	CompletableFuture<Void> transform(RTCEncodedFrameTransformer transform);

	/**
	 * Checks if the media pipeline of this track is paused.
	 */
	boolean isMuted();

	/**
	 * Registers a handler for when the media pipeline is paused or resumed.
	 */
	Subscription onMute(Consumer<Boolean> handler);

	/**
	 * Registers a handler run when this track ends. The handler is delivered on the event
	 * executor. A handler registered after the end has been delivered runs immediately,
	 * once.
	 */
	Subscription onEnded(Runnable handler);

	/**
	 * Checks if this track has ended.
	 */
	boolean isEnded();

}
