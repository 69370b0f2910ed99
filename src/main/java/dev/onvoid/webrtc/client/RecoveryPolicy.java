package dev.onvoid.webrtc.client;

import dev.onvoid.webrtc.RTCIceServer;
import dev.onvoid.webrtc.internal.Timeouts;

import java.time.Duration;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.CompletionStage;
import java.util.function.Consumer;
import java.util.function.Function;

/**
 * Lets a connection survive disruptions without the application rebuilding its peers by hand, by repeating the setup
 * process on the same peer object.
 * <p>
 * After a disruption lasting at least {@linkplain Builder#grace(java.time.Duration) grace}, the setup is repeated up to
 * {@linkplain Builder#maxAttempts(int) maximum attempts} times with exponentially
 * {@linkplain Builder#backoff(java.time.Duration, java.time.Duration) growing} waiting times, each attempt bounded by
 * {@linkplain Builder#attemptTimeout(java.time.Duration) attempt timeout};
 * {@linkplain Builder#iceServers(java.util.function.Function) iceServers} can supply fresh transport parameters, such as
 * newly provisioned TURN credentials. Recovery requires automatic negotiation.
 */
public final class RecoveryPolicy {

    final Duration grace;
    final Duration initialBackoff;
    final Duration maxBackoff;
    final Duration attemptTimeout;
    final int maxAttempts;
    /**
     * Given the attempt number; null keeps the ICE servers already configured.
     */
    final Function<Integer, ? extends CompletionStage<List<RTCIceServer>>> iceServers;
    final Consumer<RecoveryEvent> listener;

    private RecoveryPolicy(Builder b) {
        this.grace = b.grace;
        this.initialBackoff = b.initialBackoff;
        this.maxBackoff = b.maxBackoff;
        this.attemptTimeout = b.attemptTimeout;
        this.maxAttempts = b.maxAttempts;
        this.iceServers = b.iceServers;
        this.listener = b.listener;
    }

    public static Builder builder() {
        return new Builder();
    }

    /**
     * The backoff before the given attempt: doubled from the initial waiting time per attempt, capped at the maximum
     * waiting time.
     */
    Duration backoff(int attempt) {
        // Example, defaults 1 s and 30 s: attempt 1 waits 1000 ms, 2 waits 2000, 5 waits 16000, 6
        // and later wait 30000.
        long backoff = Timeouts.toMillis(initialBackoff);
        long max = Timeouts.toMillis(maxBackoff);

        for (int i = 1; i < attempt && backoff < max; i++) {
            // Comparing with max / 2 before doubling caps the value at max and keeps backoff * 2
            // from overflowing a long.
            backoff = backoff > max / 2 ? max : backoff * 2;
        }

        // The min also covers attempt values of 1 or lower, where the loop never runs.
        return Duration.ofMillis(Math.min(backoff, max));
    }

    public static final class Builder {

        private Duration grace = Duration.ofSeconds(2);
        private Duration initialBackoff = Duration.ofSeconds(1);
        private Duration maxBackoff = Duration.ofSeconds(30);
        private Duration attemptTimeout = Duration.ofSeconds(15);
        private int maxAttempts = 3;
        private Function<Integer, ? extends CompletionStage<List<RTCIceServer>>> iceServers;
        private Consumer<RecoveryEvent> listener = event -> {
        };

        private Builder() {
        }

        /**
         * How long a disruption may last before recovery starts. The default is two seconds.
         *
         * @return this
         */
        public Builder grace(Duration value) {
            // Zero is allowed and starts recovery without waiting.
            this.grace = Timeouts.requireNonNegative(value, "grace");
            return this;
        }

        /**
         * The waiting time before the first retry and the upper limit to which it grows with every further retry.
         * The defaults wait one second, then 2, 4, 8, … seconds, capped at 30 seconds.
         *
         * @return this
         */
        public Builder backoff(Duration initial, Duration maximum) {
            Timeouts.requirePositive(initial, "initial backoff");
            Timeouts.requirePositive(maximum, "maximum backoff");

            // Equal values are allowed and give a constant backoff.
            if (initial.compareTo(maximum) > 0) {
                throw new IllegalArgumentException("Initial backoff exceeds maximum");
            }

            this.initialBackoff = initial;
            this.maxBackoff = maximum;
            return this;
        }

        /**
         * How often the setup is repeated before the recovery is given up. The default is 3.
         *
         * @return this
         */
        public Builder maxAttempts(int value) {
            if (value < 1) {
                throw new IllegalArgumentException("At least one attempt is required");
            }

            this.maxAttempts = value;
            return this;
        }

        /**
         * How long one re-setup may take before it counts as failed. The default is 15 seconds.
         *
         * @return this
         */
        public Builder attemptTimeout(Duration value) {
            this.attemptTimeout = Timeouts.requirePositive(value, "attempt timeout");
            return this;
        }

        /**
         * Hands the peer fresh ICE servers for a re-setup, given the attempt number. This is where newly
         * provisioned credentials, e.g. fresh TURN credentials, come in.
         *
         * @return this
         */
        public Builder iceServers(Function<Integer, ? extends CompletionStage<List<RTCIceServer>>> provider) {
            this.iceServers = Objects.requireNonNull(provider, "provider");
            return this;
        }

        /**
         * Observes the recovery states ({@link RecoveryEvent.State}).
         *
         * @return this
         */
        public Builder onEvent(Consumer<RecoveryEvent> handler) {
            this.listener = Objects.requireNonNull(handler, "handler");
            return this;
        }

        public RecoveryPolicy build() {
            return new RecoveryPolicy(this);
        }
    }
}
