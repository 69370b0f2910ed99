package dev.onvoid.webrtc.client;

import dev.onvoid.webrtc.media.video.VideoContentHint;
import dev.onvoid.webrtc.media.video.VideoFrame;

import java.util.function.Consumer;

/**
 * A local video track.
 */
public interface LocalVideo extends LocalTrack
{
    /**
     * Registers a handler which receives the frames of the track.
     * <p>
     * The frames are delivered so that the most recent one replaces older ones still waiting.
     *
     * @param handler The handler to run.
     * @return A subscription to remove the handler.
     */
    Subscription onFrame(Consumer<VideoFrame> handler);

    /**
     * @return The content hint of the track.
     */
    VideoContentHint contentHint();

    /**
     * Sets the content hint of the track.
     *
     * @param hint The content hint to apply.
     */
    void setContentHint(VideoContentHint hint);
}
