package dev.onvoid.webrtc.internal;

import dev.onvoid.webrtc.logging.Logging;

import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.function.LongConsumer;

/**
 * Registers the sinks attached to a native media object.
 * <p>
 * Closing waits until all accepted native calls have returned. Changes requested from a sink
 * callback are deferred to a separate thread.
 */
public final class SinkRegistry<S> {

	/**
	 * Callbacks currently executing on this thread.
	 */
	private static final ThreadLocal<int[]> CALLBACK_DEPTH = ThreadLocal.withInitial(() -> new int[1]);

	/**
	 * Guards registrations, running, closed and each registration's handle.
	 */
	private final Object lock = new Object();
	/**
	 * Keyed by identity: the same instance added twice registers once, while equal but distinct
	 * sinks register separately.
	 */
	private final Map<S, Registration> registrations = new IdentityHashMap<>();
	private final LongConsumer nativeRemove;

	/** Native add and remove calls that were accepted but have not returned yet. */
	private int running;
	private boolean closed;

	public SinkRegistry(LongConsumer nativeRemove) {
		this.nativeRemove = Objects.requireNonNull(nativeRemove);
	}

	/**
	 * Adds the sink through the supplied native call.
	 */
	public void add(S sink, NativeAdd<S> nativeAdd) {
		Objects.requireNonNull(sink);
		Objects.requireNonNull(nativeAdd);

		Registration registration = new Registration();

		synchronized (lock) {
			if (closed) {
				throw new IllegalStateException("The track has been disposed");
			}

			if (registrations.containsKey(sink)) {
				return;
			}

			registrations.put(sink, registration);
			// Counted before the native call, so a concurrent close waits for this add to return.
			running++;
		}

		// Inside a callback the native add runs on the deferred thread, so add returns before the
		// sink is registered natively.
		if (inCallback()) {
			Deferred.run(() -> register(sink, registration, nativeAdd));
		}
		else {
			register(sink, registration, nativeAdd);
		}
	}

	/**
	 * Removes the sink: callbacks that enter afterwards return immediately, and its native handle
	 * is released.
	 */
	public void remove(S sink) {
		Objects.requireNonNull(sink);

		Registration registration;

		synchronized (lock) {
			registration = registrations.remove(sink);
			// If the handle is still 0, the native add has not returned. Register then sees
			// removed and releases the sink itself.
			if (registration == null || !take(registration)) {
				return;
			}
		}

		if (inCallback()) {
			Deferred.run(() -> release(registration));
		}
		else {
			release(registration);
		}
	}

	/**
	 * Closes the registry and waits until every accepted native sink call has returned.
	 */
	public void close() {
		// Throws inside any sink callback on this thread, because close waits for native calls to
		// return.
		if (inCallback()) {
			throw new IllegalStateException("A track cannot be disposed on a thread that is handing media "
					+ "to a sink. Remove the sink there, and dispose the track on another thread");
		}

		List<Registration> taken = new ArrayList<>();

		synchronized (lock) {
			closed = true;

			for (Registration registration : registrations.values()) {
				if (take(registration)) {
					taken.add(registration);
				}
			}

			registrations.clear();
		}

		// Releases the remaining sinks after a failure. The first failure is rethrown only after
		// waiting, so every release call has finished.
		RuntimeException failure = null;
		for (Registration registration : taken) {
			try {
				release(registration);
			}
			catch (RuntimeException e) {
				if (failure == null) {
					failure = e;
				}
			}
		}

		awaitNativeCalls();

		if (failure != null) {
			throw failure;
		}
	}

	/**
	 * Waits until callback-mutation tasks queued before this call have been processed.
	 */
	public static void awaitDeferred() throws InterruptedException {
		// The deferred executor runs tasks one at a time in order, so the latch opens only after
		// earlier tasks.
		CountDownLatch done = new CountDownLatch(1);
		Deferred.run(done::countDown);
		done.await();
	}

	public static boolean inCallback() {
		return CALLBACK_DEPTH.get()[0] > 0;
	}

	private void register(S sink, Registration registration, NativeAdd<S> nativeAdd) {
		synchronized (lock) {
			// Removed before the native add ran: skip it, and balance the count taken in add.
			if (registration.removed) {
				finished();
				return;
			}
		}

		long handle;
		try {
			handle = nativeAdd.add(sink, registration);
		}
		catch (RuntimeException | Error e) {
			synchronized (lock) {
				// Removes the mapping only if it still holds this registration.
				registrations.remove(sink, registration);
				registration.removed = true;
				finished();
			}
			throw e;
		}

		boolean removed;
		synchronized (lock) {
			registration.handle = handle;
			removed = registration.removed;
			// If removed meanwhile, take saw handle 0 and counted nothing. The count from add then
			// passes to release, which balances it.
			if (!removed) {
				finished();
			}
		}

		if (removed) {
			release(registration);
		}
	}

	/**
	 * Callers hold the lock.
	 */
	private boolean take(Registration registration) {
		registration.removed = true;

		if (registration.handle == 0) {
			return false;
		}

		running++;
		return true;
	}

	private void release(Registration registration) {
		try {
			nativeRemove.accept(registration.handle);
		}
		finally {
			synchronized (lock) {
				finished();
			}
		}
	}

	private void finished() {
		// Waiters only wait for zero, so they are notified only then.
		if (--running == 0) {
			lock.notifyAll();
		}
	}

	private void awaitNativeCalls() {
		boolean interrupted = false;

		synchronized (lock) {
			while (running > 0) {
				try {
					// An interrupt does not end the wait; it is restored once every call has
					// returned.
					lock.wait();
				}
				catch (InterruptedException e) {
					interrupted = true;
				}
			}
		}

		if (interrupted) {
			Thread.currentThread().interrupt();
		}
	}

	@FunctionalInterface
	public interface NativeAdd<S> {

		long add(S sink, Registration registration);
	}

	/**
	 * The stable identity passed to the native callback.
	 */
	public static final class Registration {

		/**
		 * Guarded by the lock; 0 until the native add returns.
		 */
		private long handle;
		/**
		 * Volatile because enter reads it without the lock on a native thread.
		 */
		private volatile boolean removed;

		private Registration() {
		}

		/**
		 * Marks that a native callback has entered. Returns {@code false} after removal.
		 */
		public boolean enter() {
			if (removed) {
				return false;
			}

			// A mutable per-thread counter avoids boxing, and nested callbacks add up.
			CALLBACK_DEPTH.get()[0]++;
			return true;
		}

		/**
		 * Marks that a native callback has returned.
		 */
		public void exit() {
			CALLBACK_DEPTH.get()[0]--;
		}
	}

	/**
	 * Shared executor for changes requested from native callbacks.
	 */
	private static final class Deferred {

		/**
		 * With no core threads and an unbounded queue, at most one thread runs tasks in submission
		 * order. It ends after 10 seconds idle.
		 */
		private static final ThreadPoolExecutor EXECUTOR = new ThreadPoolExecutor(
				0,
				1,
				10,
				TimeUnit.SECONDS,
				new LinkedBlockingQueue<>(),
				runnable -> {
					Thread thread = new Thread(runnable, "webrtc-java-sink-changes");
					thread.setDaemon(true);
					return thread;
				}
		);

		static void run(Runnable change) {
			EXECUTOR.execute(() -> {
				try {
					change.run();
				}
				catch (Throwable e) {
					// Failures are logged here, because no caller waits for the result.
					Logging.error("A sink change made in a sink callback failed", e);
				}
			});
		}
	}
}
