package dev.onvoid.webrtc.client;

/**
 * One state observation of a connection under {@linkplain PeerOptions.Builder#recovery automatic recovery}.
 * <p>
 * {@code WAITING} means a grace period has started; {@code ATTEMPTING} one re-setup; {@code RETRYING} announces the
 * next, backed-off attempt; {@code RECOVERED} ends a disruption; {@code EXHAUSTED} a recovery which had to be
 * abandoned.
 */
public final class RecoveryEvent {

    public enum State {
        WAITING,
        ATTEMPTING,
        RETRYING,
        RECOVERED,
        EXHAUSTED
    }

    private final State state;
    /**
     * Its numbering is whatever the recovery process passes in.
     */
    private final int attempt;
    private final Throwable cause;

    RecoveryEvent(State state, int attempt, Throwable cause) {
        this.state = state;
        this.attempt = attempt;
        this.cause = cause;
    }

    /**
     * What the recovery process is doing now.
     *
     * @return the state
     */
    public State state() {
        return state;
    }

    /**
     * The number of the current attempt.
     *
     * @return the attempt number
     */
    public int attempt() {
        return attempt;
    }

    /**
     * The failure related to this event.
     *
     * @return the cause, or {@code null}
     */
    public Throwable cause() {
        return cause;
    }
}
