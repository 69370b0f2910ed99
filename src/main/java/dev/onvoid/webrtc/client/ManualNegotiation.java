package dev.onvoid.webrtc.client;

import dev.onvoid.webrtc.RTCConfiguration;
import dev.onvoid.webrtc.RTCIceCandidate;
import dev.onvoid.webrtc.RTCIceServer;
import dev.onvoid.webrtc.RTCPeerConnection;
import dev.onvoid.webrtc.RTCRtpTransceiver;
import dev.onvoid.webrtc.RTCRtpTransceiverDirection;
import dev.onvoid.webrtc.RTCRtpTransceiverInit;
import dev.onvoid.webrtc.RTCSdpType;
import dev.onvoid.webrtc.RTCSessionDescription;
import dev.onvoid.webrtc.RTCSignalingState;
import dev.onvoid.webrtc.media.MediaType;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.function.BiConsumer;
import java.util.function.Function;
import java.util.function.Supplier;
import java.util.function.UnaryOperator;

/**
 * The {@link Negotiation#MANUAL} implementation of {@link Negotiator}.
 */
final class ManualNegotiation implements Negotiator {

	private final PeerImpl peer;
	private final PeerOptions options;
	private final OperationChain chain;
	private final NegotiationSteps steps;
	private final CodecPreferences codecs;
	private final RemoteTracks tracks;
	
	ManualNegotiation(PeerImpl peer, PeerOptions options, OperationChain chain, NegotiationSteps steps,
			RemoteTracks tracks, CodecPreferences codecs) {
		this.peer = peer;
		this.options = options;
		this.chain = chain;
		this.steps = steps;
		this.tracks = tracks;
		this.codecs = codecs;
	}

	@Override
	public CompletableFuture<RTCSessionDescription> createOffer() {
		return createOffer(Gathering.TRICKLE);
	}

	@Override
	public CompletableFuture<RTCSessionDescription> createOffer(Gathering gathering) {
		Objects.requireNonNull(gathering, "gathering");

		return run(() -> steps.createOffer()
				.thenCompose(steps::setLocal)
				.thenCompose(ignored -> gathered(gathering)));
	}

	@Override
	public CompletableFuture<RTCSessionDescription> answer(RTCSessionDescription offer) {
		return answer(offer, Gathering.TRICKLE);
	}

	@Override
	public CompletableFuture<RTCSessionDescription> answer(RTCSessionDescription offer, Gathering gathering) {
		Objects.requireNonNull(offer, "offer");
		Objects.requireNonNull(gathering, "gathering");
		if (offer.sdpType != RTCSdpType.OFFER) {
			throw new IllegalArgumentException("Expected an offer, got " + offer.sdpType);
		}

		// Applying the offer first lets candidates that arrived early be added, since held
		// candidates need a remote description before they can be added.
		return run(() -> steps.setRemote(offer)
				.thenCompose(ignored -> {
					// Released before the answer is created; a candidate that fails is reported
					// through the rejection callback, not through this future.
					steps.releaseHeldCandidates();
					return steps.createAnswer();
				})
				.thenCompose(steps::setLocal)
				.thenCompose(ignored -> gathered(gathering)));
	}

	@Override
	public CompletableFuture<Void> applyAnswer(RTCSessionDescription answer) {
		Objects.requireNonNull(answer, "answer");
		// A provisional answer is accepted as well as a final one.
		if (answer.sdpType != RTCSdpType.ANSWER && answer.sdpType != RTCSdpType.PR_ANSWER) {
			throw new IllegalArgumentException("Expected an answer, got " + answer.sdpType);
		}

		// Candidates held while no remote description existed are added only once the answer is
		// applied.
		return run(() -> steps.setRemote(answer)
				.thenRun(steps::releaseHeldCandidates));
	}

	@Override
	public CompletableFuture<Void> addCandidate(RTCIceCandidate candidate) {
		Objects.requireNonNull(candidate, "candidate");
		return run(() -> steps.addRemoteCandidate(candidate));
	}
	
	/**
	 * Creates an offer without applying it.
	 * 
	 * @return the created offer
	 */
	CompletableFuture<RTCSessionDescription> offer() {
		return run(steps::createOffer);
	}

	/**
	 * Applies a local description.
	 * 
	 * @param description the description
	 * @return a future completed when it has been applied
	 */
	CompletableFuture<Void> applyLocal(RTCSessionDescription description) {
		return run(() -> steps.setLocal(description));
	}

	/**
	 * Turns every transceiver that is not stopped into a send-only one.
	 * 
	 * @return a future completed when every transceiver has been changed
	 */
	CompletableFuture<Void> sendOnly() {
		return run(() -> {
			// Each transceiver returned is disposed in the finally block, including stopped ones,
			// so none leaks when setDirection throws.
			for (RTCRtpTransceiver transceiver : peer.connection().getTransceivers()) {
				try {
					if (!transceiver.stopped()) {
						transceiver.setDirection(RTCRtpTransceiverDirection.SEND_ONLY);
					}
				} finally {
					transceiver.dispose();
				}
			}
			return CompletableFuture.completedFuture(null);
		});
	}

	/**
	 * Adds a send-only video transceiver without a track.
	 * 
	 * @return a future completed when the transceiver exists
	 */
	CompletableFuture<Void> addVideoWithoutTrack() {
		return run(() -> {
			RTCRtpTransceiverInit init = new RTCRtpTransceiverInit();
			init.direction = RTCRtpTransceiverDirection.SEND_ONLY;
			init.streamIds.add(peer.defaultStreamId);
			// Only the creation matters here, so the returned transceiver is disposed right away.
			peer.connection().addTransceiver(MediaType.VIDEO, init).dispose();
			return CompletableFuture.completedFuture(null);
		});
	}

	/**
	 * Sets the preferred codecs.
	 * 
	 * @param names the codec names, in order of preference, per media kind
	 * @return a future completed when the preferences are set
	 */
	CompletableFuture<Void> preferCodecs(Map<MediaKind, List<String>> names) {
		return run(() -> {
			codecs.prefer(names);
			return CompletableFuture.completedFuture(null);
		});
	}

	/**
	 * Applies ICE servers to the connection, unless none are given or the
	 * options already hold some.
	 * 
	 * @param servers the ICE servers to apply
	 * @return a future completed when the servers apply
	 */
	CompletableFuture<Void> useIceServers(List<RTCIceServer> servers) {
		// Servers already in the options take precedence, and an empty list leaves the
		// configuration as it is; neither case touches the chain.
		if (servers.isEmpty() || !options.iceServers.isEmpty()) {
			return CompletableFuture.completedFuture(null);
		}
		return run(() -> {
			try {
				RTCPeerConnection connection = peer.connection();
				RTCConfiguration config = connection.getConfiguration();
				// The list is copied into the configuration, so later changes to the caller's list
				// do not reach the connection.
				config.iceServers = new ArrayList<>(servers);
				connection.setConfiguration(config);
				return CompletableFuture.completedFuture(null);
			} catch (RuntimeException e) {
				return CompletableFuture.failedFuture(new ConfigurationException(
						"WebRTC refused the ICE servers " + servers + " for " + peer.name + ": "
								+ e.getMessage(), e));
			}
		});
	}

	/**
	 * Restarts ICE with a new offer carried to the remote peer by
	 * {@code exchange}.
	 * 
	 * @param exchange carries the restart offer to the remote peer and
	 *                 returns a rewrite for the stored remote description
	 * @return a future completed when the ICE restart is done
	 */
	CompletableFuture<Void> restartIce(Function<RTCSessionDescription, CompletableFuture<UnaryOperator<String>>> exchange) {
		return restartIce(exchange, (ignored, error) -> {});
	}

	/**
	 * Restarts ICE as {@link #restartIce(Function)} does.
	 * 
	 * @param exchange carries the restart offer to the remote peer and
	 *                 returns a rewrite for the stored remote description
	 * @param ready    passed to the operation chain with the restart
	 * @return a future completed when the ICE restart is done
	 */
	CompletableFuture<Void> restartIce(Function<RTCSessionDescription, CompletableFuture<UnaryOperator<String>>> exchange,
			BiConsumer<Void, Throwable> ready) {
		return run(() -> {
			RTCPeerConnection connection = peer.connection();
			RTCSessionDescription remote = connection.getRemoteDescription();
			// A restart needs a stable state whose last remote description was a full offer or
			// answer, since its type picks the branch below.
			if (connection.getSignalingState() != RTCSignalingState.STABLE || remote == null
					|| remote.sdpType != RTCSdpType.ANSWER && remote.sdpType != RTCSdpType.OFFER) {
				return CompletableFuture.failedFuture(
						new NegotiationException("The peer " + peer.name + " has no stable description to restart ICE with"));
			}

			// Flags the next offer for new ICE credentials; it must come before createOffer.
			connection.restartIce();

			if (remote.sdpType == RTCSdpType.OFFER) {
				// This side answered last: it creates an offer for the
				// exchange, then answers the rewritten remote offer.
				return steps.createOffer()
						.thenCompose(offer -> onControl(exchange.apply(offer))
								.thenCompose(change -> steps.setRemote(new RTCSessionDescription(RTCSdpType.OFFER,
										change.apply(remote.sdp))))
								.thenCompose(ignored -> {
									// The rewritten remote offer may reopen media this peer does
									// not receive, so those transceivers are stopped before
									// answering.
									stopTransceivers(midsNotReceived(connection.getRemoteDescription().sdp));
									return steps.createAnswer();
								})
								.thenCompose(answer -> steps.setLocal(new RTCSessionDescription(RTCSdpType.ANSWER,
										HttpIce.Fragment.of(offer.sdp).applyCredentialsTo(answer.sdp)))))
						.handle((applied, error) -> {
							// The handle and trailing thenCompose let a failure wait for the
							// rollback while keeping the original error.
							if (error == null) {
								return CompletableFuture.completedFuture((Void) null);
							}

							CompletableFuture<Void> failed = CompletableFuture.failedFuture(PeerImpl.unwrap(error));
							// Rollback only applies while the rewritten remote offer is still
							// pending; a closed peer is not touched.
							if (peer.isClosed() || connection.getSignalingState() != RTCSignalingState.HAVE_REMOTE_OFFER) {
								return failed;
							}

							// Rolls back the pending remote offer before failing.
							return steps.setRemote(new RTCSessionDescription(RTCSdpType.ROLLBACK, ""))
									.handle((ignored, rollback) -> (Void) null)
									.thenCompose(ignored -> failed);
						})
						.thenCompose(result -> result);
			}

			// This side offered last: it applies a new offer and then the
			// rewritten remote answer.
			return steps.createOffer()
					.thenCompose(offer -> steps.setLocal(offer).thenApply(ignored -> offer))
					.thenCompose(offer -> onControl(exchange.apply(offer)))
					.thenCompose(change -> {
						// The answer read here is the one from before this restart, since the new
						// remote answer has not been applied yet.
						RTCSessionDescription answer = connection.getRemoteDescription();
						return steps.setRemote(new RTCSessionDescription(RTCSdpType.ANSWER, change.apply(answer.sdp)));
					})
					.handle((applied, error) -> {
						if (error == null) {
							return CompletableFuture.completedFuture((Void) null);
						}

						CompletableFuture<Void> failed = CompletableFuture.failedFuture(PeerImpl.unwrap(error));
						// Any state other than stable means the new local offer is still pending
						// and must be rolled back.
						if (peer.isClosed() || connection.getSignalingState() == RTCSignalingState.STABLE) {
							return failed;
						}

						// Rolls back the pending local offer before failing.
						return steps.setLocal(new RTCSessionDescription(RTCSdpType.ROLLBACK, ""))
								.handle((ignored, rollback) -> (Void) null)
								.thenCompose(ignored -> failed);
					})
					.thenCompose(result -> result);
		}, ready);
	}

	/**
	 * Carries the outcome of a future completed elsewhere into a chain step
	 * completed on the {@code control} executor, or fails the step if the
	 * peer is closed.
	 * 
	 * @param future the outside result
	 * @param <T>    the result's type
	 * @return the result on the Peer's executor
	 */
	private <T> CompletableFuture<T> onControl(CompletableFuture<T> future) {
		// The chain step is completed only on the control executor, even when the exchange future
		// completes on another thread.
		CompletableFuture<T> result = chain.step();
		future.whenComplete((value, error) -> peer.control.execute(
				() -> PeerImpl.complete(result, value, error),
				() -> result.completeExceptionally(peer.closedError())));
		return result;
	}

	/**
	 * Answers an offer, stopping the transceivers of the media this peer
	 * does not receive.
	 * 
	 * @param offer     the offer to answer
	 * @param gathering how the candidates are delivered
	 * @return the applied answer
	 */
	CompletableFuture<RTCSessionDescription> answerInstead(RTCSessionDescription offer, Gathering gathering) {
		Set<String> rejected;
		// The offer is checked before anything is queued, so an offer holding none of the received
		// kinds fails without touching the connection.
		try {
			rejected = midsNotReceived(offer.sdp);
		} catch (NegotiationException e) {
			return peer.toPublic(CompletableFuture.failedFuture(e));
		}

		return run(() -> {
			for (MediaKind kind : MediaKind.values()) {
				if (!options.receive.contains(kind)) {
					tracks.decline(kind);
				}
			}

			// A pending local offer is rolled back before the remote offer applies.
			CompletableFuture<Void> stable = peer.connection().getSignalingState() == RTCSignalingState.STABLE
					? CompletableFuture.completedFuture(null)
					: steps.setLocal(new RTCSessionDescription(RTCSdpType.ROLLBACK, ""));

			return stable.thenCompose(ignored -> steps.setRemote(offer))
					.thenCompose(ignored -> {
						stopTransceivers(rejected);
						// Codec preferences are applied after the remote offer has created the
						// transceivers and before the answer is built from them.
						codecs.apply();
						steps.releaseHeldCandidates();
						return steps.createAnswer();
					})
					.thenCompose(steps::setLocal)
					.thenCompose(ignored -> gathered(gathering));
		});
	}

	/**
	 * Collects the mids of the open m-sections whose kind this peer does not
	 * receive, and fails if the offer holds none of the kinds it receives.
	 */
	private Set<String> midsNotReceived(String sdp) {
		Set<String> rejected = new HashSet<>();
		boolean received = false;
		MediaKind kind = null;
		// Accepts both CRLF and LF line endings.
		for (String line : sdp.split("\r?\n")) {
			if (line.startsWith("m=")) {
				String[] fields = line.substring(2).split(" ");
				// A port of 0 marks a rejected m-section; its mid is not collected and it does not
				// count as received.
				boolean open = fields.length > 1 && !fields[1].equals("0");
				// Kind is reset at each m-line, so a mid line is judged by the most recent
				// m-section only; kinds other than audio and video are ignored.
				kind = !open ? null : fields[0].equals("audio") ? MediaKind.AUDIO
						: fields[0].equals("video") ? MediaKind.VIDEO : null;
				received |= kind != null && options.receive.contains(kind);
			} else if (line.startsWith("a=mid:") && kind != null && !options.receive.contains(kind)) {
				rejected.add(line.substring("a=mid:".length()).trim());
			}
		}

		if (!received) {
			throw new NegotiationException("The offer of the remote peer of " + peer.name
					+ " holds none of the media it receives, " + options.receive);
		}
		return rejected;
	}

	private void stopTransceivers(Set<String> mids) {
		if (mids.isEmpty()) {
			return;
		}
		for (RTCRtpTransceiver transceiver : peer.connection().getTransceivers()) {
			try {
				if (mids.contains(transceiver.getMid()) && !transceiver.stopped()) {
					transceiver.stopImmediately();
				}
			} finally {
				transceiver.dispose();
			}
		}
	}

	/**
	 * Returns the local description once the candidates are gathered, by the
	 * requested means.
	 */
	private CompletableFuture<RTCSessionDescription> gathered(Gathering gathering) {
		// Trickle returns the description at once; complete waits for gathering or its timeout, so
		// the description returned then carries the gathered candidates.
		CompletableFuture<Void> ready = gathering == Gathering.COMPLETE ? steps.waitForGathering()
				: CompletableFuture.completedFuture(null);
		return ready.thenApply(ignored -> peer.connection().getLocalDescription());
	}

	/**
	 * Runs an operation on the {@code control} executor and returns its
	 * eventually completed result.
	 */
	private <T> CompletableFuture<T> run(Supplier<CompletableFuture<T>> operation) {
		return run(operation, (value, error) -> {});
	}

	/**
	 * Enqueues an operation on the chain from the {@code control} executor,
	 * handing {@code finished} along, and returns its result as a public
	 * future.
	 */
	private <T> CompletableFuture<T> run(Supplier<CompletableFuture<T>> operation,
			BiConsumer<T, Throwable> finished) {
		CompletableFuture<T> result = new CompletableFuture<>();
		// The chain is touched only on the control executor, so operations are enqueued in the
		// order this method is called.
		peer.control.execute(() -> chain.enqueue(operation, finished)
				.whenComplete((value, error) -> PeerImpl.complete(result, value, error)));
		return peer.toPublic(result);
	}
}
