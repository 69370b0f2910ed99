package dev.onvoid.webrtc.client;

import dev.onvoid.webrtc.media.MediaStreamTrack;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.CompletableFuture;

/**
 * The base of every local track: its identity, its state, the senders which carry it, its closing and the dispatching
 * of the ended event.
 * <p>
 * The release of the source is passed as a parameter, so that the same class serves every source.
 */
abstract class LocalTrackImpl implements LocalTrack
{
    /**
     * The {@link WebRtc} runtime which made this track.
     */
    final WebRtc rtc;

    /**
     * The local media subsystem which made and manages the track.
     */
    final LocalMediaImpl media;

    /**
     * The native track. It changes when the track takes over another native track during a replacement.
     */
    private volatile MediaStreamTrack track;

    /**
     * Fixed at creation; a takeover changes the native track but never the kind.
     */
    private final MediaKind kind;

    /**
     * Taken from the first native track and kept across takeovers, so the identity stays stable.
     */
    private final String id;

    /**
     * The release of the source, run when the track is released. It changes along with the native track.
     */
    private Runnable releaseSource;

    /**
     * Completed once by release(); every closing call returns this same future.
     */
    private final CompletableFuture<Void> closedInternal = new CompletableFuture<>();

    private volatile boolean enabled = true;

    private final Set<SenderImpl> senders;

    private final List<Runnable> endedHandlers;

    /**
     * Guarded by the monitor of this object; set once, when the closing starts, and never cleared.
     */
    private boolean ended;

    /**
     * Set just before the ended handlers are collected; from then on new handlers are run at once
     * instead of being stored.
     */
    private boolean endFired;

    LocalTrackImpl(LocalMediaImpl media, MediaStreamTrack track, MediaKind kind, Runnable releaseSource)
    {
        senders = new LinkedHashSet<>();
        endedHandlers = new ArrayList<>();
        rtc = media.rtc;
        this.media = media;
        this.track = track;
        this.kind = kind;
        // Read from the first native track only; a replacement keeps this id.
        id = track.getId();
        this.releaseSource = releaseSource;
    }

    @Override
    public String id()
    {
        return id;
    }

    @Override
    public MediaKind kind()
    {
        return kind;
    }

    @Override
    public boolean isEnabled()
    {
        return enabled;
    }

    @Override
    public synchronized void setEnabled(boolean enabled)
    {
        // An ended track is not re-enabled.
        if (ended) {
            return;
        }

        // The native track is set first, so the remembered state changes only when the call
        // succeeds.
        track.setEnabled(enabled);
        this.enabled = enabled;
    }

    @Override
    public Subscription onEnded(Runnable handler)
    {
        Objects.requireNonNull(handler, "handler");
        synchronized (this) {
            if (!endFired) {
                endedHandlers.add(handler);
                // Removing a handler after the event has fired does nothing, as the list has been
                // cleared.
                return () -> {
                    synchronized (this) {
                        endedHandlers.remove(handler);
                    }
                };
            }
        }

        // The ended event has already been dispatched: the handler is still delivered on the event subsystem.
        media.events.execute(handler);
        return () -> {
        };
    }

    @Override
    public synchronized boolean isEnded()
    {
        return ended;
    }

    @Override
    public CompletableFuture<Void> closeAsync()
    {
        // The internal future is not returned directly, so that callers are completed on the event
        // subsystem.
        return media.toPublic(closeInternal());
    }

    @Override
    public void close()
    {
        closeInternal();
    }

    @Override
    public String toString()
    {
        // Gives for example "LocalVideo[screen-...]" for a LocalVideoImpl.
        return getClass().getSimpleName().replace("Impl", "") + "[" + id + "]";
    }

    /**
     * @return The current native track.
     */
    MediaStreamTrack nativeTrack()
    {
        return track;
    }

    /**
     * Applies the state of this track to a native track which takes it over.
     *
     * @param next The native track taking over.
     */
    void adopt(MediaStreamTrack next)
    {
        // Subclasses extend this to carry over their own state, such as the video content hint.
        next.setEnabled(enabled);
    }

    /**
     * Sets up the given native track, which takes over for the current one.
     * <p>
     * The takeover and the termination of the track are mutually exclusive: once the track has ended, nothing is
     * taken over and null is returned.
     *
     * @param next A new native track.
     * @param nextRelease The release of the source of the given track.
     * @return The replaced configuration: the previous native track, the release of its source and the senders
     * carrying the track, or null if the track has ended.
     */
    synchronized Replaced replaceNative(MediaStreamTrack next, Runnable nextRelease)
    {
        if (ended) {
            return null;
        }

        // The previous state is captured before being overwritten, so that the caller can detach
        // and release it.
        Replaced replaced = new Replaced(track, releaseSource, new ArrayList<>(senders));

        // The new native track is configured before it becomes current, so that it is never seen
        // with a stale state.
        adopt(next);
        track = next;
        releaseSource = nextRelease;

        return replaced;
    }

    /**
     * Takes the responsibility of releasing the current source away from the track.
     *
     * @return The release taken over.
     */
    synchronized Runnable takeRelease()
    {
        Runnable taken = releaseSource;

        // The track is no longer responsible for this source: it must not be released twice.
        releaseSource = () -> {
        };

        return taken;
    }

    /**
     * Registers the given sender of the track.
     *
     * @param sender A sender which carries, or will carry, the track.
     * @return true if the registration took place, false if the track has ended.
     */
    synchronized boolean register(SenderImpl sender)
    {
        if (ended) {
            return false;
        }
        senders.add(sender);
        return true;
    }

    /**
     * Forgets the given sender of the track.
     *
     * @param sender A sender which no longer carries the track.
     */
    synchronized void unregister(SenderImpl sender)
    {
        senders.remove(sender);
    }

    /**
     * @return A snapshot of the senders carrying the track.
     */
    synchronized List<SenderImpl> registeredSenders()
    {
        return new ArrayList<>(senders);
    }

    /**
     * @return true if the closing of the track has not started.
     */
    boolean isLive()
    {
        return !ended;
    }

    /**
     * Starts the closing of the track: it detaches it from the senders which were carrying it, then releases the
     * track and its source on the local media subsystem.
     *
     * @return A future which completes once the track is released, exceptionally if the release failed.
     */
    CompletableFuture<Void> closeInternal()
    {
        List<SenderImpl> using;
        synchronized (this) {
            if (ended) {
                return closedInternal;
            }

            // From now on, no sender can register on the track.
            ended = true;

            using = new ArrayList<>(senders);
            senders.clear();
        }

        List<CompletableFuture<Void>> detached = new ArrayList<>();
        for (SenderImpl sender : using) {
            // Senders are notified outside the lock, since detaching may call back into the track,
            // for example through unregister().
            detached.add(sender.trackClosed(this));
        }
        CompletableFuture.allOf(detached.toArray(new CompletableFuture[0]))
                // Whatever the outcome of the detachment, the track is released.
                .whenComplete((ignored, error) -> media.executor.execute(this::release));

        return closedInternal;
    }

    /**
     * Runs the operations to be carried out before the release of the track. Nothing by default.
     */
    void beforeRelease()
    {
    }

    /**
     * Releases the track and its source, then dispatches the ended event on the event subsystem and completes the
     * closing.
     */
    private void release()
    {
        MediaStreamTrack last;
        Runnable lastRelease;
        synchronized (this) {
            // The native track and its release are read together, as a takeover changes them together.
            last = track;
            lastRelease = releaseSource;
        }

        // Each step runs even if an earlier one failed, so that a failure cannot leak the native
        // track or its source.
        Throwable failure = attempt(null, this::beforeRelease);
        failure = attempt(failure, last::dispose);
        failure = attempt(failure, lastRelease);

        if (failure == null) {
            // A track whose release failed stays registered with the media subsystem.
            media.forget(this);
        }
        else {
            failure = new WebRtcException("Releasing " + this + " failed", failure);

            rtc.reportError(failure);
        }

        List<Runnable> handlers;
        synchronized (this) {
            // The ended flag and the snapshot of the handlers are taken together with onEnded(),
            // so that no handler is lost or run twice.
            endFired = true;
            handlers = new ArrayList<>(endedHandlers);
            endedHandlers.clear();
        }
        // The ended event is dispatched whether the release succeeded or failed.
        media.events.execute(() -> {
            // One failing handler must not prevent another.
            for (Runnable handler : handlers) {
                try {
                    handler.run();
                }
                catch (Throwable e) {
                    rtc.reportError(e);
                }
            }
        });

        if (failure == null) {
            closedInternal.complete(null);
        }
        else {
            closedInternal.completeExceptionally(failure);
        }
    }

    /**
     * Runs the given operation and accumulates its failure with the previous ones.
     *
     * @param failure The previous failures.
     * @param step The operation to run.
     * @return The current failures.
     */
    static Throwable attempt(Throwable failure, Runnable step)
    {
        try {
            step.run();
            return failure;
        }
        catch (Throwable e) {
            if (failure == null) {
                return e;
            }
            // The first failure stays the main one; later ones are attached to it as suppressed.
            failure.addSuppressed(e);
            return failure;
        }
    }

    /**
     * The configuration replaced by a takeover: the previous native track, the release of its source and the senders
     * carrying the track.
     */
    static final class Replaced
    {
        final MediaStreamTrack track;

        final Runnable release;

        final List<SenderImpl> senders;

        Replaced(MediaStreamTrack track, Runnable release, List<SenderImpl> senders)
        {
            this.track = track;
            this.release = release;
            this.senders = senders;
        }
    }
}
