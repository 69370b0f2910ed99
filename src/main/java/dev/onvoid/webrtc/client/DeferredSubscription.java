package dev.onvoid.webrtc.client;

/** Holds a subscription that may arrive after this was closed, closing it at once in that case. */
final class DeferredSubscription implements Subscription {

    private Subscription registered;
    private boolean closed;

    /**
     * If close came first, the late subscription is closed immediately so it never stays
     * registered.
     */
    synchronized void set(Subscription subscription) {
        if (closed) {
            subscription.close();
        } else {
            registered = subscription;
        }
    }

    @Override
    public void close() {
        Subscription subscription;
        synchronized (this) {
            if (closed) {
                return;
            }
            closed = true;
            subscription = registered;
            registered = null;
        }
        // Closed outside the lock so the subscription's close cannot block or re-enter while this
        // monitor is held.
        if (subscription != null) {
            subscription.close();
        }
    }
}
