package dev.onvoid.webrtc.client;

import java.util.concurrent.atomic.AtomicReference;

/**
 * Routes the {@link SignalMessage messages} of a {@link PeerImpl} through its {@link Signaling} end.
 *
 * The outgoing messages are sent on the Peer's event executor.
 */
final class SignalingLink {

    private static final Subscription DETACHED = () -> {
    };

    private final PeerImpl peer;
    private final Signaling signaling;
    private final AtomicReference<Subscription> subscription = new AtomicReference<>();

    SignalingLink(PeerImpl peer, Signaling signaling) {
        this.peer = peer;
        this.signaling = signaling;
    }

    /** Subscribes to the remote messages. */
    void attach() {
        // Without a signaling end, or when the Peer is closing, nothing is subscribed, and the
        // subscription slot stays empty.
        if (signaling == null || peer.isClosing()) {
            return;
        }

        Subscription attached = signaling.attach(peer::signal);

        // Only the first subscription is kept. A later one, or one that arrives after detach has
        // stored DETACHED, is closed right away so it cannot leak.
        if (attached != null && !subscription.compareAndSet(null, attached)) {
            // Already attached or detached.
            close(attached);
        }
    }

    /**
     * Delivers one message to the remote Peer, on the Peer's event executor.
     *
     * @param message the message.
     */
    void send(SignalMessage message) {
        if (signaling == null) {
            return;
        }

        // The send is queued, so a failing or slow Signaling never runs on the caller's thread,
        // and sends keep the order of the executor.
        peer.events.execute(() -> {
            // Do not deliver into a closed link.
            if (subscription.get() == DETACHED) {
                return;
            }

            try {
                signaling.send(message);
            } catch (Throwable e) {
                // A send failure is handed to the Peer as an error and never reaches the caller of
                // send.
                peer.deliverError(new WebRtcException("The signaling failed to send " + message.type(), e));
            }
        });
    }

    /** Stops the routing, no further message is exchanged with the {@link Signaling}. */
    void detach() {
        // DETACHED stays in place for good, so a later attach closes its new subscription, and
        // queued sends are skipped.
        Subscription attached = subscription.getAndSet(DETACHED);

        if (attached != null && attached != DETACHED) {
            close(attached);
        }
    }

    private void close(Subscription subscription) {
        try {
            subscription.close();
        } catch (Throwable e) {
            // A close failure goes to the rtc error reporter and not to the Peer.
            peer.rtc.reportError(new WebRtcException("Detaching " + peer.name + " from its signaling failed", e));
        }
    }
}
