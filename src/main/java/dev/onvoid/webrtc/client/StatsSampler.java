/*
 * Asks the peer's connection for a stats report on the control executor and turns it into
 * PeerStats with a StatsReader, returning a future. One-off reads share the instance reader and
 * its baseline. Each periodic subscription uses its own reader, samples on the shared timer at a
 * fixed rate and hands each result to the handler on the events executor, until it is closed or
 * the peer is closing.
 */
package dev.onvoid.webrtc.client;

import java.time.Duration;
import java.util.Objects;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Consumer;

/**
 * Reads the {@link PeerStats} and schedules the observation of them.
 */
final class StatsSampler {

    private final PeerImpl peer;
    /**
     * Shared by every read call, so two reads measure rates over the time between them.
     */
    private final StatsReader reader = new StatsReader();

    StatsSampler(PeerImpl peer) {
        this.peer = peer;
    }

    CompletableFuture<PeerStats> read() {
        return peer.toPublic(report(reader));
    }

    /**
     * The future fails with the closed error when the peer is closed, and also when getStats
     * throws or reading fails; the callback moves back to the control executor so the reader's
     * baseline is updated there.
     */
    private CompletableFuture<PeerStats> report(StatsReader reader) {
        CompletableFuture<PeerStats> result = new CompletableFuture<>();

        peer.control.execute(() -> {
            if (peer.isClosed()) {
                result.completeExceptionally(peer.closedError());
                return;
            }

            try {
                peer.connection().getStats(report -> {
                    peer.control.execute(() -> {
                        try {
                            result.complete(reader.read(report, peer.pcmObservations()));

                        } catch (Throwable e) {
                            result.completeExceptionally(e);
                        }
                    });
                });
            } catch (Throwable e) {
                result.completeExceptionally(PeerImpl.asWebRtcException(e, "Reading the statistics failed"));
            }
        });
        return result;
    }

    Subscription subscribe(Duration interval, Consumer<PeerStats> handler) {
        Objects.requireNonNull(interval, "interval");
        Objects.requireNonNull(handler, "handler");

        // An interval under one millisecond truncates to 0 and is rejected.
        long millis = interval.toMillis();

        if (millis <= 0) {
            throw new IllegalArgumentException("The interval must be positive, got " + interval);
        }

        AtomicBoolean active = new AtomicBoolean(true);
        AtomicReference<ScheduledFuture<?>> task = new AtomicReference<>();
        // Each subscription keeps its own baseline, so other readings do not split its intervals.
        StatsReader own = new StatsReader();

        // The reading and the calculation run in the control loop, the handler gets the events loop.
        Runnable sample = () -> {
            if (!active.get()) {
                return;
            }
            // A closing peer ends the schedule from inside the sample itself.
            if (peer.isClosing()) {
                active.set(false);
                ScheduledFuture<?> running = task.get();

                if (running != null) {
                    running.cancel(false);
                }
                return;
            }

            report(own).whenComplete((stats, e) -> {
                peer.events.execute(() -> {
                    // Checked again on the events executor, so a result arriving after the
                    // subscription closed is dropped.
                    if (!active.get()) {
                        return;
                    }
                    if (e == null) {
                        peer.call(handler, stats);

                    } else if (!(PeerImpl.unwrap(e) instanceof PeerClosedException)) {
                        // Failures other than the peer closing are reported.
                        peer.deliverError(PeerImpl.asWebRtcException(e, "Reading the statistics failed"));
                    }
                });
            });
        };

        // The first sample runs at once, then one runs every interval.
        ScheduledFuture<?> scheduled = peer.rtc.timer.scheduleAtFixedRate(sample, 0, millis, TimeUnit.MILLISECONDS);

        task.set(scheduled);
        // Covers a sample that marked itself inactive before task was set, when its own cancel
        // found no task.
        if (!active.get()) {
            scheduled.cancel(false);
        }
        return () -> {
            active.set(false);
            // task is set before the subscription is returned, so it is non-null here.
            task.get().cancel(false);
        };
    }
}
