package dev.onvoid.webrtc.client;

import java.time.Duration;
import java.util.function.Consumer;

/**
 * Remote audio. {@link #onAudio(Consumer)} hands received PCM to a serial work queue, so the handler does not run on
 * a thread of libwebrtc.
 */
public interface RemoteAudio extends RemoteTrack {

    /**
     * Forwards received audio with the client's default dispatch buffer. See {@link #onAudio(Duration, Consumer)} for
     * the callback rules.
     *
     * @return a token for removing this sink from libwebrtc and stopping dispatch
     * @throws NullPointerException if the consumer is {@code null}
     */
    Subscription onAudio(Consumer<AudioChunk> consumer);

    /**
     * Adds an audio sink whose dispatch queue buffers up to {@code bufferingSize} of audio.
     * <p>
     * The {@link AudioChunk} and its data buffer are reused after the callback returns. The registration takes
     * effect on this peer's control thread.
     *
     * @param bufferingSize duration of the dispatch buffer
     * @param consumer      a work queue handler, which isn't executed on a thread of libwebrtc
     * @return a token for removing this sink from libwebrtc and stopping dispatch
     * @throws IllegalArgumentException if {@code bufferingSize} is not positive
     * @throws NullPointerException     if the consumer is {@code null}
     */
    Subscription onAudio(Duration bufferingSize, Consumer<AudioChunk> consumer);

    /**
     * Changes the playback volume of this track.
     *
     * @param volume {@code 0} to {@code 10}
     * @throws IllegalArgumentException if the volume is outside the interval
     */
    void setVolume(double volume);

}
