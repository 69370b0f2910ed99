package dev.onvoid.webrtc.client;

import dev.onvoid.webrtc.RTCIceCandidate;
import dev.onvoid.webrtc.RTCSessionDescription;

import java.util.concurrent.CompletableFuture;

/**
 * The committed negotiation steps started from a {@link Peer}'s state. {@link #createOffer} and
 * {@link #answer} compute an SDP description; {@link #applyAnswer} and {@link #addCandidate} apply
 * the remote peer's half.
 *
 * <p>
 * Add the media to {@link Peer} before the description is created. A track
 * connected after the offer exists is not part of the SDP.
 */
public interface Negotiator {

	/**
	 * Creates, applies and returns a new offer for this peer. A replacement offer can be created
	 * from {@link PeerState#HAVE_LOCAL_OFFER} too, for example to change the tracks while waiting
	 * for an answer; it replaces the bundled local description.
	 *
	 * @return a future holding the created offer
	 */
	CompletableFuture<RTCSessionDescription> createOffer();

	/**
	 * Creates and applies a new offer and waits for its SDP to contain the network candidates.
	 * Plain copy-and-paste signaling needs this form because a half-finished list cannot be
	 * repaired later.
	 *
	 * @param gathering how complete the returned SDP must be
	 * @return a future holding the created offer
	 */
	CompletableFuture<RTCSessionDescription> createOffer(Gathering gathering);

	/**
	 * Accepts the remote offer, creates an answer for it and both applies the remote offer and
	 * the created answer here.
	 *
	 * @param offer the remote peer's offer
	 * @return a future holding the created answer
	 */
	CompletableFuture<RTCSessionDescription> answer(RTCSessionDescription offer);

	/**
	 * Accepts the remote offer, creates an answer for it and applies it here. The answer is
	 * complete when the future completes.
	 *
	 * @param offer the remote peer's offer
	 * @param gathering how complete the returned SDP must be
	 * @return a future holding the created answer
	 */
	CompletableFuture<RTCSessionDescription> answer(RTCSessionDescription offer, Gathering gathering);

	/**
	 * Applies the remote peer's answer. The application has to receive the SDP with the offer
	 * that produced it.
	 *
	 * @param answer the remote peer's answer
	 * @return a future that completes once the answer is applied
	 */
	CompletableFuture<Void> applyAnswer(RTCSessionDescription answer);

	/**
	 * Applies a remote network candidate to the peer connection.
	 *
	 * @param candidate the gathered candidate
	 * @return a future that completes once the candidate is added
	 */
	CompletableFuture<Void> addCandidate(RTCIceCandidate candidate);
}
