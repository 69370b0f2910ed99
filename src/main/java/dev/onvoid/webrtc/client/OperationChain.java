package dev.onvoid.webrtc.client;

import dev.onvoid.webrtc.internal.Timeouts;

import java.time.Duration;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.function.BiConsumer;
import java.util.function.Supplier;

/**
 * The serialized chain of remote commands. One operation has to finish before the next one can
 * change or read the remote peer state.
 * <p>
 * Native work is fixed inside the active operation. Its internal steps may continue after the
 * caller timed out, but a later operation has to wait until it settled.
 */
final class OperationChain {

	/** Callback target for the adapter state in front of the remote commands. */
	interface Host {

		/**
		 * @return {@code true}, if a close started
		 */
		boolean isClosed();

		/**
		 * @return the cause shown by commands that reach the host after closing
		 */
		PeerClosedException closedError();

		/**
		 * Rolls an expired command back once its native work has settled.
		 *
		 * @return a step that completes after the rollback
		 */
		CompletableFuture<Void> rollback();

		/**
		 * Stops the remote work once it cannot be brought back to a stable state.
		 */
		void abandon();
	}

	private static final class Operation {

		/** The created step futures; the caller's timeout fails these futures. */
		final Set<CompletableFuture<?>> steps = new HashSet<>();

		/** {@code true}, when the caller timed out. */
		boolean expired;

		/** The scheduled abandon of the host, if the native work does not settle after the timeout. */
		ScheduledFuture<?> cleanupTimeout;
	}

	private final SerialExecutor control;

	private final ScheduledExecutorService timer;

	private final Duration timeout;

	private final String owner;

	private final Host host;

	private final ArrayDeque<Runnable> queued = new ArrayDeque<>();

	private boolean running;

	/**
	 * The native future of the active operation.
	 */
	private CompletableFuture<?> runningOperation;

	private Operation activeOperation;

	OperationChain(SerialExecutor control, ScheduledExecutorService timer, Duration timeout, String owner, Host host) {
		this.control = control;
		this.timer = timer;
		this.timeout = timeout;
		this.owner = owner;
		this.host = host;
	}

	/**
	 * Queues a remote command without a result callback.
	 *
	 * @param operation creates the native call once the queue reached the command
	 * @param <T> the native result kind
	 * @return a future holding the native result
	 */
	<T> CompletableFuture<T> enqueue(Supplier<CompletableFuture<T>> operation) {
		return enqueue(operation, (value, error) -> { // ignore settlement
		});
	}

	/**
	 * Queues a remote command. The callback runs while its queue slot is still held, so the
	 * next command sees the effects before it changes the remote state.
	 *
	 * @param operation creates the native call once the queue reached the command
	 * @param finished runs once the native work has settled
	 * @param <T> the native result kind
	 * @return a future holding the native result
	 */
	<T> CompletableFuture<T> enqueue(Supplier<CompletableFuture<T>> operation,
			BiConsumer<T, Throwable> finished) {
		var result = new CompletableFuture<T>();
		queued.add(() -> start(operation, finished, result));
		runNext();
		return result;
	}

	/**
	 * Creates an internal step of the active operation. When the caller times out, exactly
	 * these futures are failed. A later operation waits for all of them to settle instead.
	 * Outside an operation the future is not registered.
	 *
	 * @param <T> the expected result kind
	 * @return the step future
	 */
	<T> CompletableFuture<T> step() {
		var future = new CompletableFuture<T>();
		var scope = activeOperation;
		if (scope != null) {
			scope.steps.add(future);
			// The future removes itself on settlement, so the set only holds steps that are still
			// open.
			future.whenComplete((value, error) -> scope.steps.remove(future));
		}
		return future;
	}

	/**
	 * Closes the queue. The active operation is failed immediately; the queued ones do not
	 * start their native call once close was requested.
	 *
	 * @param error the queued error
	 */
	void close(PeerClosedException error) {
		if (activeOperation != null) {
			// A copy is needed because completing a step removes it from the set.
			for (var step : new ArrayList<>(activeOperation.steps)) {
				step.completeExceptionally(error);
			}
		}
		if (runningOperation != null) {
			runningOperation.completeExceptionally(error);
		}
	}

	private <T> void start(Supplier<CompletableFuture<T>> operation, BiConsumer<T, Throwable> finished,
			CompletableFuture<T> result) {
		var scope = new Operation();
		activeOperation = scope;
		CompletableFuture<T> current;
		// After close, queued commands still pass through the chain but fail without creating the
		// native call.
		if (host.isClosed()) {
			current = CompletableFuture.failedFuture(host.closedError());
		} else {
			try {
				current = operation.get();
			} catch (Throwable e) {
				current = CompletableFuture.failedFuture(e);
			}
		}
		runningOperation = current;
		// An operation that is already settled needs no timer; a null timeout also results when
		// the timer rejects the task.
		var timeout = current.isDone() ? null : timeOut(current, scope);
		// Every continuation is moved back onto the control executor, so the chain's fields are
		// only touched there and never from the native completion thread.
		current.whenComplete((value, error) -> control.execute(() -> {
			if (timeout != null) {
				timeout.cancel(false);
			}

			// An expired operation is rolled back once its native work has settled; a failed
			// rollback replaces the operation's own error.
			CompletableFuture<Void> stable = scope.expired && !host.isClosed() ? host.rollback()
					: CompletableFuture.<Void>completedFuture(null);
			stable.whenComplete((ignored, cleanupError) -> control.execute(() -> finish(scope, value,
					cleanupError == null ? error : cleanupError, cleanupError != null, finished, result)));
		}));
	}

	/**
	 * Finishes the operation after its native state has settled. A failed rollback abandons
	 * the host, so following commands see the incomplete state instead of working on top of it.
	 */
	private <T> void finish(Operation scope, T value, Throwable error, boolean unrecoverable,
			BiConsumer<T, Throwable> finished, CompletableFuture<T> result) {
		if (unrecoverable && !host.isClosed()) {
			host.abandon();
		}

		if (scope.cleanupTimeout != null) {
			scope.cleanupTimeout.cancel(false);
		}
		// The slot is cleared before the callback runs, so steps created inside it are not
		// registered with the finished operation.
		activeOperation = null;
		runningOperation = null;

		Throwable failure = error;
		try {
			finished.accept(value, failure);
		} catch (Throwable e) {
			failure = e;
		}

		PeerImpl.complete(result, value, failure);
		// The slot is freed and the next command started only after the result completes, so a
		// command queued by the callback or the result waits, and commands stay strictly one at a
		// time.
		running = false;
		runNext();
	}

	private ScheduledFuture<?> timeOut(CompletableFuture<?> operation, Operation scope) {
		try {
			return timer.schedule(() -> {
				control.execute(() -> expire(operation, scope));
			}, Timeouts.toMillis(timeout), TimeUnit.MILLISECONDS);
		} catch (RejectedExecutionException e) {
			// The timer no longer accepts tasks.
			return null;
		}
	}

	private void expire(CompletableFuture<?> operation, Operation scope) {
		if (operation.isDone()) {
			return;
		}

		scope.expired = true;
		try {
			// A second timeout bounds how long the chain waits for settling after expiry; if the
			// operation is still active then, the host is abandoned.
			scope.cleanupTimeout = timer.schedule(() -> {
				control.execute(() -> {
					// The scope check ignores a cleanup timer that fires after this operation
					// already finished and another one took its slot.
					if (activeOperation == scope && !host.isClosed()) {
						host.abandon();
					}
				});
			}, Timeouts.toMillis(timeout), TimeUnit.MILLISECONDS);
		} catch (RejectedExecutionException e) {
			// The timer no longer accepts tasks.
		}

		var error = new TimeoutException(
				"WebRTC did not finish an operation of " + owner + " within " + timeout);
		// The set is copied because each completed step removes itself from it while the loop
		// runs.
		var steps = new ArrayList<CompletableFuture<?>>(scope.steps);
		for (var step : steps) {
			step.completeExceptionally(error);
		}

		// With open steps, failing them lets the native future settle through its own chain; only
		// a bare native future is failed directly here.
		if (steps.isEmpty()) {
			operation.completeExceptionally(error);
		}
	}

	private void runNext() {
		// Re-entrant calls from inside a running command only queue; the slot is freed in finish.
		if (running) {
			return;
		}
		var next = queued.poll();
		if (next != null) {
			running = true;
			next.run();
		}
	}
}
