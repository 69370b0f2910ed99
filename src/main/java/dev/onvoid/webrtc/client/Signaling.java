package dev.onvoid.webrtc.client;

import java.util.function.Consumer;

/**
 * The link through which one Peer exchanges its descriptions and candidates with the other.
 *
 * Only {@link #send} is required; an adapter that also delivers the remote messages overrides {@link #attach}.
 */
@FunctionalInterface
public interface Signaling {

    /**
     * Delivers a message from the local Peer to the remote end.
     *
     * A failure thrown from here is reported as an error of the Peer.
     *
     * @param message the message.
     */
    void send(SignalMessage message);

    /**
     * Delivers the messages from the remote end.
     *
     * The default does nothing and returns a subscription that does nothing.
     *
     * @param inbound receives the messages.
     *
     * @return the subscription.
     */
    default Subscription attach(Consumer<SignalMessage> inbound) {
        // This subscription has nothing to release, so closing it has no effect.
        return () -> {
        };
    }

    /**
     * Returns a pair of in-process signaling ends that deliver to each other.
     *
     * @return a fresh pair.
     */
    static SignalingPair loopback() {
        return new SignalingPair();
    }
}
