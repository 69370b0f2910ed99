package dev.onvoid.webrtc.client;

/**
 * A condition derived from the sampled statistics.
 * <p>
 * {@code TURN_IN_USE} is an observation rather than a problem.
 */
public enum QualityCondition {

    VIDEO_CPU_LIMITED("Video is limited by CPU", true),
    HIGH_PACKET_LOSS("High packet loss over several measurements", true),
    /**
     * The only condition that is not a problem.
     */
    TURN_IN_USE("The connection uses TURN", false),
    AUDIO_PACKETS_WITHOUT_PCM("Audio receives packets but no PCM reaches subscribed sinks", true);

    private final String reason;
    private final boolean problem;

    QualityCondition(String reason, boolean problem) {
        this.reason = reason;
        this.problem = problem;
    }

    /**
     * A human readable description of the condition.
     *
     * @return the reason text
     */
    public String reason() {
        return reason;
    }

    /**
     * Whether the condition points at degraded experience, as opposed to a plain observation like {@code TURN_IN_USE}.
     *
     * @return {@code true} for a genuine quality problem
     */
    public boolean isProblem() {
        return problem;
    }
}
