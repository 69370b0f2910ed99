package dev.onvoid.webrtc.client;

import java.time.Duration;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.LongAdder;
import java.util.function.LongSupplier;

/**
 * The work inside a factory: waiting backlogs, running tasks and dropped
 * messages.
 */
final class Workload {

	/**
	 * A view into a queue's backlog, counted on demand.
	 */
	interface Backlog {

		/**
		 * Adds the backlog's waiting messages to the tally.
		 */
		void count(Tally tally);

	}

	/**
	 * Running sums a snapshot is counted into, several backlogs per tally.
	 */
	static final class Tally {

		private int queued;
		private long oldest;

		/**
		 * Adds a backlog whose oldest waiting message was appended at the
		 * given instant.
		 */
		void add (int waiting, long queuedAt) {
			// Empty backlogs add nothing, so they never move the oldest mark.
			if (waiting <= 0) {
				return;
			}

			// the first backlog sets the mark; later ones only move it back
			oldest = queued == 0 || queuedAt - oldest < 0 ? queuedAt : oldest;
			queued += waiting;
		}

	}

	private final LongSupplier clock;
	/**
	 * A concurrent set lets snapshot() iterate while queues register and deregister. Adding the
	 * same backlog twice counts it once.
	 */
	private final Set<Backlog> backlogs = ConcurrentHashMap.newKeySet();
	private final AtomicInteger active = new AtomicInteger();
	private final LongAdder dropped = new LongAdder();

	Workload(LongSupplier clock) {
		this.clock = clock;
	}

	/**
	 * The clock reading the oldest-item ages are measured against.
	 */
	long now() {
		return clock.getAsLong();
	}

	void waiting(Backlog backlog) {
		backlogs.add(backlog);
	}

	void idle(Backlog backlog) {
		backlogs.remove(backlog);
	}

	void started() {
		active.incrementAndGet();
	}

	void finished() {
		active.decrementAndGet();
	}

	void dropped(long count) {
		dropped.add(count);
	}

	/**
	 * What the backlogs add up to.
	 */
	LoadStats.Work snapshot() {
		Tally tally = new Tally();
		for (Backlog backlog : backlogs) {
			backlog.count(tally);
		}
		Duration oldestWaiting = tally.queued > 0
				? Duration.ofNanos(Math.max(0, now() - tally.oldest))
				: Duration.ZERO;
		// Dropped is a running total that is never reset by a snapshot. The active count is read
		// separately, so the fields are not one atomic view.
		return new LoadStats.Work(tally.queued, oldestWaiting, active.get(), dropped.sum());
	}

}
