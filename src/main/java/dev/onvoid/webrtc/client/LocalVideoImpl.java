package dev.onvoid.webrtc.client;

import dev.onvoid.webrtc.media.MediaStreamTrack;
import dev.onvoid.webrtc.media.video.VideoContentHint;
import dev.onvoid.webrtc.media.video.VideoFrame;
import dev.onvoid.webrtc.media.video.VideoTrack;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.function.Consumer;

/**
 * A local video track: a screen, a window or frames from a given source.
 */
class LocalVideoImpl extends LocalTrackImpl implements LocalVideo
{
    /**
     * The sinks registered on the frames of the track.
     */
    private final List<FrameDispatcher> dispatchers;

    private volatile VideoContentHint contentHint;

    LocalVideoImpl(LocalMediaImpl media, VideoTrack track, Runnable releaseSource)
    {
        super(media, track, MediaKind.VIDEO, releaseSource);

        dispatchers = new ArrayList<>();
        contentHint = VideoContentHint.DEFAULT;
    }

    @Override
    public Subscription onFrame(Consumer<VideoFrame> handler)
    {
        Objects.requireNonNull(handler, "handler");

        // Each handler gets its own serial executor, so a slow handler delays only its own frames.
        SerialExecutor executor = new SerialExecutor(rtc.framePool, rtc::reportError, false, null);
        FrameDispatcher dispatcher = new FrameDispatcher(handler, FrameDelivery.LATEST, executor, rtc.videoWork,
                rtc::reportError);
        synchronized (this) {
            // A handler registered on an ended track is never called, and its subscription does
            // nothing.
            if (!isLive()) {
                return () -> {
                };
            }
            dispatchers.add(dispatcher);
            videoTrack().addSink(dispatcher);
        }

        return () -> {
            // The dispatcher is closed first, so that no frame reaches the handler after
            // unsubscribing.
            dispatcher.close();
            synchronized (this) {
                // The sink is detached only if the track has not already detached it.
                if (dispatchers.remove(dispatcher) && isLive()) {
                    videoTrack().removeSink(dispatcher);
                }
            }
        };
    }

    @Override
    public VideoContentHint contentHint()
    {
        return contentHint;
    }

    @Override
    public synchronized void setContentHint(VideoContentHint hint)
    {
        Objects.requireNonNull(hint, "hint");

        // An ended track keeps its last hint.
        if (!isLive()) {
            return;
        }

        videoTrack().setContentHint(hint);

        // The hint is remembered only once applied.
        contentHint = hint;
    }

    @Override
    void adopt(MediaStreamTrack next)
    {
        super.adopt(next);
        ((VideoTrack) next).setContentHint(contentHint);
    }

    @Override
    void beforeRelease()
    {
        List<FrameDispatcher> attached;
        synchronized (this) {
            attached = new ArrayList<>(dispatchers);
            dispatchers.clear();
        }
        for (FrameDispatcher dispatcher : attached) {
            // The sinks are detached outside the lock, on the native track current at release.
            videoTrack().removeSink(dispatcher);
            dispatcher.close();
        }
    }

    /**
     * Moves the frame sinks from the given native track to the current one.
     *
     * @param from The previous native track.
     */
    void moveSinks(VideoTrack from)
    {
        VideoTrack to = videoTrack();
        // The list is read without holding the monitor of this object, so callers must keep it
        // from changing during the move.
        for (FrameDispatcher dispatcher: dispatchers) {
            from.removeSink(dispatcher);
            to.addSink(dispatcher);
        }
    }

    private VideoTrack videoTrack()
    {
        return (VideoTrack) nativeTrack();
    }
}
