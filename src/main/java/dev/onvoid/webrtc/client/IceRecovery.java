/*
 * Drives ICE restarts for one peer from its connection state changes. DISCONNECTED starts an
 * outage with a grace wait, and FAILED starts one at once. Each attempt asks the host for servers,
 * applies them and runs the restart supplier, retrying after a backoff until CONNECTED ends the
 * outage or maxAttempts is used up. Every timer and future callback moves onto the control
 * executor and carries the generation that was current when it began. invalidate bumps that
 * generation, so callbacks from a superseded step do nothing.
 */
package dev.onvoid.webrtc.client;

import dev.onvoid.webrtc.RTCIceServer;
import dev.onvoid.webrtc.internal.Timeouts;

import java.time.Duration;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executor;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.function.Supplier;

final class IceRecovery {

	interface Host {

		CompletableFuture<List<RTCIceServer>> servers(int attempt);

		void useServers(List<RTCIceServer> servers);

		void event(RecoveryEvent event);

	}

	private final RecoveryPolicy policy;

	private final Executor control;

	private final ScheduledExecutorService timer;

	private final BooleanSupplier closing;

	private final Supplier<CompletableFuture<Void>> restart;

	private final Host host;

	/**
	 * Only the most recently scheduled grace, timeout or backoff task is held here, and invalidate
	 * cancels it.
	 */
	private ScheduledFuture<?> wait;

	/**
	 * Token that each attempt and each scheduled task captures; any change to it makes their later
	 * callbacks stale.
	 */
	private long generation;

	private int attempts;

	private boolean outage;

	private boolean exhausted;

	private boolean closed;

	/**
	 * True while a restart future is pending; an attempt asked for meanwhile is deferred until it
	 * completes.
	 */
	private boolean exchanging;

	private boolean deferredAttempt;

	private boolean gracePeriod;

	/**
	 * A timeout that fired while a restart was pending, reported as the failure once that restart
	 * completes.
	 */
	private Throwable timedOut;

	IceRecovery(RecoveryPolicy policy, Executor control, ScheduledExecutorService timer,
			BooleanSupplier closing, Supplier<CompletableFuture<Void>> restart, Host host) {
		this.policy = policy;
		this.control = control;
		this.timer = timer;
		this.closing = closing;
		this.restart = restart;
		this.host = host;
	}

	void stateChanged(PeerState state) {
		if (closed || closing.getAsBoolean()) {
			return;
		}
		if (state == PeerState.CLOSED) {
			close();
		}
		else if (state == PeerState.CONNECTED) {
			if (outage) {
				// Emitted before attempts is reset, so RECOVERED carries the number of attempts
				// the outage took.
				emit(RecoveryEvent.State.RECOVERED, null);
			}
			outage = false;
			exhausted = false;
			attempts = 0;
			invalidate();
		}
		else if (state == PeerState.DISCONNECTED || state == PeerState.FAILED) {
			// Once an outage or exhaustion is under way, only a FAILED during the grace wait gets
			// past this; after EXHAUSTED nothing does until CONNECTED.
			if ((outage || exhausted) && (state != PeerState.FAILED || !gracePeriod
					|| exhausted)) {
				return;
			}
			if (outage || exhausted) {
				// A failure during the grace period ends the wait early.
				invalidate();
				attempt();
				return;
			}
			outage = true;

			if (state == PeerState.DISCONNECTED) {
				gracePeriod = true;
				emit(RecoveryEvent.State.WAITING, null);
				schedule(policy.grace, this::attempt);
			}
			else {
				attempt();
			}
		}
	}

	void close() {
		closed = true;
		invalidate();
	}

	private void invalidate() {
		generation++;
		deferredAttempt = false;
		gracePeriod = false;
		if (wait != null) {
			wait.cancel(false);
		}
		wait = null;
		timedOut = null;
	}

	/**
	 * Stale when a newer generation exists, the outage is over, or the peer is closed or closing.
	 */
	private boolean current(long token) {
		return token == generation && outage && !closed && !closing.getAsBoolean();
	}

	private void attempt() {
		if (closed || closing.getAsBoolean() || !outage || exhausted) {
			return;
		}
		if (exchanging) {
			deferredAttempt = true;
			return;
		}
		gracePeriod = false;
		attempts++;
		long token = ++generation;
		emit(RecoveryEvent.State.ATTEMPTING, null);
		// A successful restart does not end the attempt; only CONNECTED cancels this timer, so
		// without it the attempt still fails when the timeout runs.
		schedule(policy.attemptTimeout, () -> {
			Throwable timeout = new WebRtcException("ICE recovery attempt timed out");
			if (exchanging) {
				timedOut = timeout;
			}
			else {
				failed(token, timeout);
			}
		});
		try {
			host.servers(attempts).whenComplete((servers, error) -> control.execute(() -> {
				if (!current(token)) {
					return;
				}
				if (error != null) {
					failed(token, error);
					return;
				}
				try {
					if (servers != null) {
						host.useServers(servers);
					}
					exchanging = true;
					restart.get().whenComplete((ignored, failure) -> control.execute(() -> {
						exchanging = false;
						// A superseded restart that completes starts the attempt that was deferred
						// while it ran.
						if (!current(token)) {
							if (deferredAttempt && outage && !exhausted && !closed
									&& !closing.getAsBoolean()) {
								deferredAttempt = false;
								attempt();
							}
							return;
						}
						if (failure != null || timedOut != null) {
							failed(token, failure != null ? failure : timedOut);
						}
					}));
				}
				catch (Throwable failure) {
					exchanging = false;
					failed(token, failure);
				}
			}));
		}
		catch (Throwable error) {
			failed(token, error);
		}
	}

	private void failed(long token, Throwable error) {
		if (!current(token)) {
			return;
		}
		invalidate();
		error = PeerImpl.unwrap(error);
		// With maxAttempts 3, failures of attempts 1 and 2 emit RETRYING and wait backoff(1) and
		// backoff(2), and the failure of attempt 3 emits EXHAUSTED.
		if (attempts >= policy.maxAttempts) {
			exhausted = true;
			emit(RecoveryEvent.State.EXHAUSTED, error);
		}
		else {
			emit(RecoveryEvent.State.RETRYING, error);
			// Scheduled after invalidate, so the task captures the new generation and is dropped
			// if anything changes the generation first.
			schedule(policy.backoff(attempts), this::attempt);
		}
	}

	private void emit(RecoveryEvent.State state, Throwable cause) {
		host.event(new RecoveryEvent(state, attempts, cause));
	}

	private void schedule(Duration delay, Runnable task) {
		long token = generation;
		try {
			wait = timer.schedule(() -> {
				control.execute(() -> {
					if (current(token)) {
						wait = null;
						task.run();
					}
				});
			}, Timeouts.toMillis(delay), TimeUnit.MILLISECONDS);
		}
		catch (RejectedExecutionException ignored) {
			// A timer that refuses work ends recovery through close.
			close();
		}
	}

}
