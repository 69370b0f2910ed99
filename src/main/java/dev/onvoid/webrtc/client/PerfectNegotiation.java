package dev.onvoid.webrtc.client;

import dev.onvoid.webrtc.RTCSdpType;
import dev.onvoid.webrtc.RTCSessionDescription;
import dev.onvoid.webrtc.RTCSignalingState;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

/**
 * Both sides of the W3C Perfect Negotiation pattern on the control thread: the collision-aware application of incoming
 * offers/answers/candidates, and the serialized queue of outgoing offers.
 */
final class PerfectNegotiation {

    /**
     * How long an impolite side that ignored a colliding remote offer waits for an answer to its own offer before
     * reporting the deadlock: with neither side polite, neither side ever rolls back.
     */
    static final long COLLISION_TIMEOUT_MS = 5000;

    private final PeerImpl peer;
    private final PeerOptions options;
    private final OperationChain chain;
    private final NegotiationSteps steps;

    /**
     * Coalesces negotiation-needed events until the queued step starts.
     */
    private boolean negotiationQueued;
    private boolean ignoreOffer;
    /**
     * Counts remote answers applied, so a collision watcher sees whether one arrived after it
     * began.
     */
    private int remoteAnswers;
    private ScheduledFuture<?> collisionCheck;

    PerfectNegotiation(PeerImpl peer, PeerOptions options, OperationChain chain, NegotiationSteps steps) {
        this.peer = peer;
        this.options = options;
        this.chain = chain;
        this.steps = steps;
    }

    boolean ignoresOffer() {
        return ignoreOffer;
    }

    void negotiationNeeded() {
        // Manual peers never start negotiation here; the application drives it through the
        // negotiator.
        if (peer.isClosed() || options.negotiation != Negotiation.AUTOMATIC || negotiationQueued) {
            // A negotiation already queued covers this one as well.
            return;
        }

        negotiationQueued = true;

        chain.enqueue(() -> {
            // Cleared when the step starts, not when it ends, so an event arriving during this
            // negotiation queues another.
            negotiationQueued = false;

            // An offer is already outstanding: nothing is left to do.
            if (peer.connection().getSignalingState() != RTCSignalingState.STABLE) {
                return CompletableFuture.completedFuture(null);
            }

            return steps.setLocal()
                    .thenRun(peer::sendLocalDescription);

        }).whenComplete(this::reportFailure);
    }

    void signal(SignalMessage message) {
        if (peer.isClosed()) {
            return;
        }

        switch (message.type()) {
            case OFFER, ANSWER -> {
                if (options.negotiation == Negotiation.MANUAL) {
                    peer.deliverError(new NegotiationException("The peer " + peer.name
                            + " negotiates by hand. Apply descriptions through Peer.negotiator(), not Peer.signal()"));
                    return;
                }

                chain.enqueue(() -> applyRemoteDescription(message.description()))
                        .whenComplete(this::reportFailure);
            }

            // Candidates go through the same chain, so they are never applied ahead of the
            // description sent before them.
            case CANDIDATE -> chain.enqueue(() -> {
                // A candidate of an offer we ignore belongs to that offer, not to any state of ours.
                if (ignoreOffer) {
                    return CompletableFuture.completedFuture(null);
                }

                return steps.addRemoteCandidate(message.candidate());

            }).whenComplete(this::reportFailure);
        }
    }

    /**
     * Cancels a pending collision watcher, so it does not keep the shared timer referencing the peer.
     */
    void close() {
        if (collisionCheck != null) {
            collisionCheck.cancel(false);
            collisionCheck = null;
        }
    }

    private CompletableFuture<Void> applyRemoteDescription(RTCSessionDescription description) {
        boolean offer = description.sdpType == RTCSdpType.OFFER;
        // An offer arriving while we are not STABLE collides with our own outstanding offer.
        boolean collision = offer && peer.connection().getSignalingState() != RTCSignalingState.STABLE;

        // Reset on every description, so an offer or answer that is accepted clears the flag and
        // lets later candidates through.
        ignoreOffer = !options.polite && collision;

        if (ignoreOffer) {
            watchCollision();
            return CompletableFuture.completedFuture(null);
        }

        return steps.setRemote(description)
                .thenCompose(unused -> {
                    // The remote description exists now: candidates held back for it may be added.
                    steps.releaseHeldCandidates();

                    if (!offer) {
                        // Counted, so a pending collision check sees that an answer arrived.
                        remoteAnswers++;
                        return CompletableFuture.completedFuture(null);
                    }

                    return steps.setLocal()
                            .thenRun(peer::sendLocalDescription);
                });
    }

    private void watchCollision() {
        // Only one watcher at a time; later ignored offers are covered by the first.
        if (collisionCheck != null) {
            return;
        }

        // Snapshot taken now; the check fires only if no answer was applied in the 5000 ms since.
        int answers = remoteAnswers;

        try {
            // The timer thread only hops back to the control thread, where the negotiation state
            // is read and changed.
            collisionCheck = peer.rtc.timer.schedule(() -> peer.control.execute(() -> {
                collisionCheck = null;

                if (!peer.isClosed()
                        && remoteAnswers == answers
                        && peer.connection().getSignalingState() == RTCSignalingState.HAVE_LOCAL_OFFER) {
                    peer.deliverError(new NegotiationException("Both peers sent an offer at once, and both "
                            + "are impolite, so neither gives way. Build exactly one of them with "
                            + "PeerOptions.Builder.polite(true)"));
                }
            }), COLLISION_TIMEOUT_MS, TimeUnit.MILLISECONDS);

        } catch (RejectedExecutionException ignored) {
            // The timer no longer accepts tasks: nothing left to watch.
        }
    }

    private void reportFailure(Object result, Throwable error) {
        // Failures caused by closing the peer are expected and are not reported.
        if (error == null || PeerImpl.unwrap(error) instanceof PeerClosedException) {
            return;
        }

        peer.deliverError(PeerImpl.asWebRtcException(error, "Negotiation of " + peer.name + " failed"));
    }
}
