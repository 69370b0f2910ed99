package dev.onvoid.webrtc.client;

import java.util.concurrent.CompletableFuture;

/**
 * A local media track, which can be carried by senders.
 */
public interface LocalTrack extends AutoCloseable
{
    /**
     * @return The identifier of the track.
     */
    String id();

    /**
     * @return The kind of the track.
     */
    MediaKind kind();

    /**
     * @return true if the track is enabled, false if it is muted.
     */
    boolean isEnabled();

    /**
     * Enables or mutes the track. Has no effect once the track has ended.
     *
     * @param enabled true to enable the track, false to mute it.
     */
    void setEnabled(boolean enabled);

    /**
     * Registers the handler of the ended event, dispatched once the track has been closed and released.
     * <p>
     * If the ended event has already occurred, the handler is dispatched right away.
     *
     * @param handler The handler to run.
     * @return A subscription to remove the handler.
     */
    Subscription onEnded(Runnable handler);

    /**
     * @return true if the closing of the track has started.
     */
    boolean isEnded();

    /**
     * Closes the track: it is detached from the senders which were carrying it, then the native track and its source
     * are released.
     * <p>
     * A closing already in progress returns its completion.
     *
     * @return A future which completes when the track is closed.
     */
    CompletableFuture<Void> closeAsync();

    /**
     * Starts the closing of the track without waiting for it to complete.
     */
    @Override
    void close();
}
