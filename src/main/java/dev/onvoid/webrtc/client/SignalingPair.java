package dev.onvoid.webrtc.client;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.function.Consumer;

/**
 * Two signaling {@link Signaling ends} that deliver to each other, in order.
 *
 * A message sent to an end that is not attached yet is held until that end attaches.
 */
public final class SignalingPair {

    private final End first = new End();
    private final End second = new End();

    SignalingPair() {
        // The two ends point at each other, so what one end sends, the other end delivers.
        first.remote = second;
        second.remote = first;
    }

    /** @return one end. */
    public Signaling first() {
        return first;
    }

    /** @return the other end. */
    public Signaling second() {
        return second;
    }

    private static final class End implements Signaling {

        private final List<SignalMessage> held = new ArrayList<>();

        private End remote;
        private Consumer<SignalMessage> inbound;

        @Override
        public void send(SignalMessage message) {
            // This runs under the remote end's lock and not this end's own, so the handler is
            // called on the sender's thread.
            remote.deliver(message);
        }

        @Override
        public synchronized Subscription attach(Consumer<SignalMessage> attached) {
            Objects.requireNonNull(attached, "inbound");
            if (this.inbound != null) {
                throw new IllegalStateException("This end of the loopback is already attached to a peer");
            }
            this.inbound = attached;
            // Messages held so far are replayed in arrival order before any new one. Both run
            // under the lock, so no new message can pass them.
            held.forEach(attached);
            held.clear();
            return () -> detach(attached);
        }

        private synchronized void detach(Consumer<SignalMessage> attached) {
            // Only the consumer that made this subscription is removed, so closing a stale
            // subscription leaves a later attachment in place.
            if (this.inbound == attached) {
                this.inbound = null;
            }
        }

        private synchronized void deliver(SignalMessage message) {
            // With no peer attached, each message is kept in the buffer; it is never dropped.
            if (inbound == null) {
                held.add(message);
            } else {
                inbound.accept(message);
            }
        }
    }
}
