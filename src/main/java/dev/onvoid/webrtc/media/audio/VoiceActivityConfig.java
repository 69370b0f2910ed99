package dev.onvoid.webrtc.media.audio;

import java.time.Duration;
import java.util.Objects;

/**
 * The voice-activity parameters of an {@link AudioTrackSource}: the level threshold and the hangover
 * delay.
 */
public final class VoiceActivityConfig {

    /** The default linear amplitude threshold, 0.5. */
    public static final double DEFAULT_THRESHOLD = 0.5;

    /** The default hangover delay, 300 ms. */
    public static final Duration DEFAULT_HANGOVER = Duration.ofMillis(300);

    private final double threshold;
    private final Duration hangover;

    /** The default parameters. */
    public VoiceActivityConfig() {
        this(DEFAULT_THRESHOLD, DEFAULT_HANGOVER);
    }

    /**
     * @param threshold The linear amplitude above which a frame reads as speech, in (0,1].
     * @param hangover The delay to keep the track unmuted after the speech stopped, zero or more, at
     * most {@link Integer#MAX_VALUE} ms.
     */
    public VoiceActivityConfig(double threshold, Duration hangover) {
        Objects.requireNonNull(hangover, "hangover");

        // Written negated so that NaN is rejected too, since every comparison with NaN is false.
        if (!(threshold > 0 && threshold <= 1)) {
            throw new IllegalArgumentException("The threshold must be above 0 and at most 1, got " + threshold);
        }
        // Compared as Durations, so no conversion can overflow. The bound is 2,147,483,647 ms.
        if (hangover.isNegative() || hangover.compareTo(Duration.ofMillis(Integer.MAX_VALUE)) > 0) {
            throw new IllegalArgumentException(
                    "The hangover must be zero or more and fit in an int of milliseconds, got " + hangover);
        }

        this.threshold = threshold;
        // Both fields are immutable, so the config can be shared across threads.
        this.hangover = hangover;
    }

    /** The linear amplitude above which a frame reads as speech, in (0,1]. */
    public double getThreshold() {
        return threshold;
    }

    /** The delay around the speech. */
    public Duration getHangover() {
        return hangover;
    }

    @Override
    public String toString() {
        return "VoiceActivityConfig[threshold=" + threshold + ", hangover=" + hangover + ']';
    }
}
