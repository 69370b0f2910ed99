package dev.onvoid.webrtc.client;

import dev.onvoid.webrtc.RTCEncodedFrameTransformer;

import java.time.Duration;
import java.util.concurrent.CompletableFuture;
import java.util.function.Consumer;

/**
 * A sender of local media in a peer connection. Belongs to its peer.
 */
public interface Sender {

	/**
	 * Returns the track this sender transmits.
	 */
	LocalTrack track();

	/**
	 * Replaces the track this sender transmits.
	 */
	CompletableFuture<Void> replaceTrack(LocalTrack track);

	/**
	 * Sets the transmission parameters of this sender — see {@link Encoding}.
	 */
	CompletableFuture<Void> configure(Encoding encoding);

	/**
	 * Sets the encoded frame transformer of this sender.
	 */
	CompletableFuture<Void> transform(RTCEncodedFrameTransformer transform);

	/**
	 * Generates a key frame on this sender.
	 */
	CompletableFuture<Void> generateKeyFrame();

	/**
	 * Sends DTMF tones over this sender to the remote peer, with the default timing.
	 */
	CompletableFuture<Void> sendTones(String tones);

	/**
	 * Sends DTMF tones over this sender to the remote peer, with the given tone duration
	 * and inter-tone gap.
	 */
	CompletableFuture<Void> sendTones(String tones, Duration toneDuration, Duration interToneGap);

	/**
	 * Registers a handler for the DTMF tone events of this sender.
	 */
	Subscription onTone(Consumer<String> handler);

	/**
	 * Removes this sender from its peer connection.
	 */
	CompletableFuture<Void> remove();

}
