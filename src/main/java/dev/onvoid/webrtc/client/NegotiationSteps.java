package dev.onvoid.webrtc.client;

import dev.onvoid.webrtc.AddIceCandidateObserver;
import dev.onvoid.webrtc.CreateSessionDescriptionObserver;
import dev.onvoid.webrtc.RTCAnswerOptions;
import dev.onvoid.webrtc.RTCIceCandidate;
import dev.onvoid.webrtc.RTCIceGatheringState;
import dev.onvoid.webrtc.RTCOfferOptions;
import dev.onvoid.webrtc.RTCPeerConnection;
import dev.onvoid.webrtc.RTCSdpType;
import dev.onvoid.webrtc.RTCSessionDescription;
import dev.onvoid.webrtc.RTCSignalingState;
import dev.onvoid.webrtc.SetSessionDescriptionObserver;
import dev.onvoid.webrtc.internal.Timeouts;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;
import java.util.function.Supplier;

/**
 * The single steps of a negotiation, each completed as a step of the
 * operation chain on the {@code control} executor.
 */
final class NegotiationSteps {

	private final SerialExecutor control;
	private final ScheduledExecutorService timer;
	private final OperationChain chain;

	/** Supplies the Peer Connection. */
	private final Supplier<RTCPeerConnection> connection;

	private final Duration gatheringTimeout;

	/** Tells if a remote offer is being ignored, so failed candidates are dropped. */
	private final BooleanSupplier ignoringOffer;

	/** Informed of held candidates that could not be added. */
	private final Consumer<WebRtcException> candidateRejected;

	/** Run before a description is created or implicitly applied; an
	 *  exception it throws fails that step. */
	private final Runnable beforeDescription;

	/** Candidates that arrive before the remote description. */
	private final List<RTCIceCandidate> heldCandidates = new ArrayList<>();

	/** The operations that await the gathering of the candidates. */
	private final List<CompletableFuture<Void>> gatheringWaiters = new ArrayList<>();

	NegotiationSteps(SerialExecutor control, ScheduledExecutorService timer, OperationChain chain,
			Supplier<RTCPeerConnection> connection, Duration gatheringTimeout,
			BooleanSupplier ignoringOffer, Consumer<WebRtcException> candidateRejected,
			Runnable beforeDescription) {
		this.control = control;
		this.timer = timer;
		this.chain = chain;
		this.connection = connection;
		this.gatheringTimeout = gatheringTimeout;
		this.ignoringOffer = ignoringOffer;
		this.candidateRejected = candidateRejected;
		this.beforeDescription = beforeDescription;
	}

	/**
	 * Applies an implicit description; the check runs first and may fail the step without calling
	 * the connection.
	 */
	CompletableFuture<Void> setLocal() {
		CompletableFuture<Void> ready = ready();
		if (ready != null) {
			return ready;
		}

		CompletableFuture<Void> future = chain.step();
		connection.get().setLocalDescription(descriptionObserver(future, "Applying the local description failed"));
		return future;
	}

	/**
	 * An explicit description, including a rollback, skips the check run before descriptions.
	 */
	CompletableFuture<Void> setLocal(RTCSessionDescription description) {
		CompletableFuture<Void> future = chain.step();
		connection.get().setLocalDescription(description, descriptionObserver(future, "Applying the local description failed"));
		return future;
	}

	CompletableFuture<Void> setRemote(RTCSessionDescription description) {
		CompletableFuture<Void> future = chain.step();
		connection.get().setRemoteDescription(description, descriptionObserver(future,
				"Applying the remote " + description.sdpType.name().toLowerCase() + " failed"));
		return future;
	}

	CompletableFuture<RTCSessionDescription> createOffer() {
		CompletableFuture<RTCSessionDescription> ready = ready();
		if (ready != null) {
			return ready;
		}

		CompletableFuture<RTCSessionDescription> future = chain.step();
		connection.get().createOffer(new RTCOfferOptions(), createObserver(future, "Creating the offer failed"));
		return future;
	}

	CompletableFuture<RTCSessionDescription> createAnswer() {
		CompletableFuture<RTCSessionDescription> ready = ready();
		if (ready != null) {
			return ready;
		}

		CompletableFuture<RTCSessionDescription> future = chain.step();
		connection.get().createAnswer(new RTCAnswerOptions(), createObserver(future, "Creating the answer failed"));
		return future;
	}

	/**
	 * Runs the check that precedes a description step.
	 * 
	 * @return a failed future if the check threw, or null if the step may go ahead
	 */
	private <T> CompletableFuture<T> ready() {
		try {
			beforeDescription.run();
			return null;
		} catch (RuntimeException e) {
			return CompletableFuture.failedFuture(e);
		}
	}

	/**
	 * Rolls back a pending negotiation; does nothing when stable.
	 * 
	 * @return a future completed when the rollback is done
	 */
	CompletableFuture<Void> rollback() {
		RTCSignalingState state = connection.get().getSignalingState();
		if (state == RTCSignalingState.STABLE) {
			return CompletableFuture.completedFuture(null);
		}

		// A pending remote offer is rolled back through the remote
		// description, anything else through the local one.
		RTCSessionDescription description = new RTCSessionDescription(RTCSdpType.ROLLBACK, "");
		// The rollback must go to the side that holds the pending description, or the connection
		// rejects it.
		return state == RTCSignalingState.HAVE_REMOTE_OFFER || state == RTCSignalingState.HAVE_LOCAL_PR_ANSWER
				? setRemote(description) : setLocal(description);
	}

	CompletableFuture<Void> addRemoteCandidate(RTCIceCandidate candidate) {
		// Without a remote description a candidate cannot be added, so it is held and the call
		// completes at once.
		if (connection.get().getRemoteDescription() == null) {
			heldCandidates.add(candidate);
			return CompletableFuture.completedFuture(null);
		}

		CompletableFuture<Void> future = chain.step();
		addCandidate(candidate, future);
		return future;
	}

	/**
	 * Adds the candidates that arrived before the remote description.
	 */
	void releaseHeldCandidates() {
		// Each candidate is added on its own, and a failure is reported
		// rather than swallowed.
		List<RTCIceCandidate> held = new ArrayList<>(heldCandidates);
		heldCandidates.clear();

		for (RTCIceCandidate candidate : held) {
			CompletableFuture<Void> added = new CompletableFuture<>();
			added.whenComplete((value, error) -> {
				if (error != null) {
					candidateRejected.accept(PeerImpl.asWebRtcException(error, "Adding a remote candidate failed"));
				}
			});
			addCandidate(candidate, added);
		}
	}

	/**
	 * Returns a future completed when the gathering of the candidates is
	 * complete or the gathering timeout has passed.
	 */
	CompletableFuture<Void> waitForGathering() {
		if (connection.get().getIceGatheringState() == RTCIceGatheringState.COMPLETE) {
			return CompletableFuture.completedFuture(null);
		}

		// Each waiter is also a chain step, and completes once only, through the timeout, the
		// complete signal or close, whichever comes first.
		CompletableFuture<Void> future = chain.step();
		gatheringWaiters.add(future);

		try {
			timer.schedule(() -> {
				control.execute(() -> {
					// On timeout, goes on with the candidates gathered so far.
					if (gatheringWaiters.remove(future)) {
						future.complete(null);
					}
				});
			}, Timeouts.toMillis(gatheringTimeout), TimeUnit.MILLISECONDS);
		} catch (RejectedExecutionException e) {
			// The timer no longer runs, so it goes on without waiting.
			gatheringWaiters.remove(future);
			future.complete(null);
		}

		return future;
	}

	/**
	 * Informs of when the gathering of the candidates is complete.
	 */
	void gatheringComplete() {
		// Copied and cleared first, as completing a waiter may add new ones.
		List<CompletableFuture<Void>> waiters = new ArrayList<>(gatheringWaiters);
		gatheringWaiters.clear();
		waiters.forEach(waiter -> waiter.complete(null));
	}

	/**
	 * Fails the pending gathering waits, and drops the held candidates.
	 * 
	 * @param error the error the waits fail with
	 */
	void close(PeerClosedException error) {
		for (CompletableFuture<Void> waiter : gatheringWaiters) {
			waiter.completeExceptionally(error);
		}
		gatheringWaiters.clear();
		heldCandidates.clear();
	}

	private void addCandidate(RTCIceCandidate candidate, CompletableFuture<Void> future) {
		connection.get().addIceCandidate(candidate, new AddIceCandidateObserver() {
			@Override
			public void onSuccess() {
				// Observer callbacks come from WebRTC threads, so every completion is moved onto
				// the control executor.
				control.execute(() -> future.complete(null));
			}

			@Override
			public void onFailure(String error) {
				control.execute(() -> {
					// The ignoring flag is read when the failure arrives, not when the candidate
					// was added.
					if (ignoringOffer.getAsBoolean()) {
						// Failures are expected while a remote offer is ignored.
						future.complete(null);
					} else {
						future.completeExceptionally(new NegotiationException("Adding a remote candidate failed: " + error));
					}
				});
			}
		});
	}

	private SetSessionDescriptionObserver descriptionObserver(CompletableFuture<Void> future, String message) {
		return new SetSessionDescriptionObserver() {
			@Override
			public void onSuccess() {
				control.execute(() -> future.complete(null));
			}

			@Override
			public void onFailure(String error) {
				control.execute(() -> future.completeExceptionally(new NegotiationException(message + ": " + error)));
			}
		};
	}

	private CreateSessionDescriptionObserver createObserver(CompletableFuture<RTCSessionDescription> future, String message) {
		return new CreateSessionDescriptionObserver() {
			@Override
			public void onSuccess(RTCSessionDescription description) {
				control.execute(() -> future.complete(description));
			}

			@Override
			public void onFailure(String error) {
				control.execute(() -> future.completeExceptionally(new NegotiationException(message + ": " + error)));
			}
		};
	}
}
