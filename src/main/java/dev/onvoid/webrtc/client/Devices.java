package dev.onvoid.webrtc.client;

import dev.onvoid.webrtc.media.audio.AudioDevice;
import dev.onvoid.webrtc.media.video.VideoDevice;
import dev.onvoid.webrtc.media.video.desktop.DesktopSource;

import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.function.Consumer;

public interface Devices {

    /** Every camera currently available. */
    List<VideoDevice> cameras();

    /**
     * Every audio input device currently available.
     */
    List<AudioDevice> microphones();

    /**
     * Every audio output device currently available.
     */
    List<AudioDevice> speakers();

    /** Every whole screen available for capture. */
    List<DesktopSource> screens();

    /** Every individual window available for capture. */
    List<DesktopSource> windows();

    /** Switches audio input to the given microphone. */
    CompletableFuture<Void> useMicrophone(AudioDevice microphone);

    /** Switches audio output to the given speaker. */
    CompletableFuture<Void> useSpeaker(AudioDevice speaker);

    /** Reports changes in the available devices. */
    Subscription onChange(Consumer<Devices> handler);
}
