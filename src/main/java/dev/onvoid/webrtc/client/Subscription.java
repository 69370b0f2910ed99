package dev.onvoid.webrtc.client;

/**
 * Cancels an event subscription on {@link #close()}.
 */
@FunctionalInterface
public interface Subscription extends AutoCloseable {

    /** Stops the subscribed callback. */
    @Override
    void close();
}
