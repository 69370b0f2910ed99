/*
 * Fans received remote PCM out to per-subscription dispatchers. Each onAudio call wraps the
 * handler in an AudioDispatcher with its own serial executor, then registers it as a track sink on
 * the control thread. Every add or remove bumps pcmGeneration, and pcmObservation pairs that
 * generation with the summed callback counts.
 */
package dev.onvoid.webrtc.client;

import dev.onvoid.webrtc.RTCRtpReceiver;
import dev.onvoid.webrtc.internal.Timeouts;
import dev.onvoid.webrtc.media.audio.AudioDataAccess;
import dev.onvoid.webrtc.media.audio.AudioTrack;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.function.Consumer;

final class RemoteAudioImpl extends RemoteTrackImpl implements RemoteAudio {

    private final AudioTrack track;
    private final List<AudioDispatcher> dispatchers = new ArrayList<>();
    private long pcmGeneration;

    /**
     * Returns null when nothing is subscribed, otherwise {generation, total callbacks}. For
     * example, generation 3 with dispatchers at 40 and 60 callbacks gives {3, 100}. Two
     * observations' callback counts are only comparable when their generations match, since a
     * changed sink set changes the sum.
     */
    long[] pcmObservation() {
        if (dispatchers.isEmpty()) {
            return null;
        }

        long callbacks = 0;

        for (AudioDispatcher dispatcher : dispatchers) {
            callbacks = callbacks + dispatcher.pcmCallbacks();
        }

        return new long[] {pcmGeneration, callbacks};
    }

    RemoteAudioImpl(PeerImpl peer, RTCRtpReceiver receiver, AudioTrack track,
            String id, List<String> streamIds) {

        super(peer, receiver, track, MediaKind.AUDIO, id, streamIds);
        this.track = track;
    }

    @Override
    public RemoteAudio asAudio() {
        return this;
    }

    @Override
    public Subscription onAudio(Consumer<AudioChunk> handler) {
        return onAudio(peer.rtc.audioBuffer, handler);
    }

    @Override
    public Subscription onAudio(Duration buffer, Consumer<AudioChunk> handler) {
        Timeouts.requirePositive(buffer, "buffer");
        Objects.requireNonNull(handler, "handler");

        SerialExecutor executor = new SerialExecutor(peer.rtc.framePool, peer.rtc::reportError, false, null);

        AudioDispatcher dispatcher = new AudioDispatcher(
                handler, buffer, executor, peer.rtc.audioWork, peer.rtc::reportError);

        onControl(() -> {
            dispatchers.add(dispatcher);
            pcmGeneration = pcmGeneration + 1;
            track.addSink(dispatcher, AudioDataAccess.REUSED);
        });

        // Closing stops the dispatcher at once; the sink itself is removed on the control thread.
        return () -> {
            dispatcher.close();
            onControl(() -> {
                // Removal returns false after detachSinks or a repeated close, so the generation
                // is not bumped and the sink is not removed twice.
                if (dispatchers.remove(dispatcher)) {
                    pcmGeneration = pcmGeneration + 1;
                    track.removeSink(dispatcher);
                }
            });
        };
    }

    @Override
    public void setVolume(double volume) {
        if (volume < 0 || volume > 10) {
            throw new IllegalArgumentException("The volume must be between 0 and 10, got " + volume);
        }

        onControl(() -> track.setVolume(volume));
    }

    @Override
    void detachSinks() {
        // Removes each sink and stops its dispatcher, then clears the list so that later
        // subscription closes find nothing left to remove.
        for (AudioDispatcher dispatcher : dispatchers) {
            track.removeSink(dispatcher);
            dispatcher.close();
        }

        dispatchers.clear();
    }

}
