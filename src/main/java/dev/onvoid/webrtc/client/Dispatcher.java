package dev.onvoid.webrtc.client;

import java.util.ArrayDeque;
import java.util.function.Consumer;

/**
 * The handling of the events of a kind, in their order, on a serial executor.
 *
 * <p>
 * A kind holds at most one pending handling on the executor, which hands it back through
 * {@link SerialExecutor#execute(Runnable, Runnable)}: when the executor rejects it, the backlog is emptied rather than left waiting for a handling that will not take place.
 * The queued events are measured by {@link #weight(Object)}, each kind choosing its unit, and bounded by {@code budget};
 * whenever the backlog goes beyond, the oldest events are discarded.
 * Each drop is announced through {@link Workload#dropped(long)}, so a receiver that falls behind shows in the diagnostic statistics.
 * </p>
 *
 * @param <T> the enqueued events type.
 */
abstract class Dispatcher<T> {

    /** Handles the events. */
    private final Consumer<T> handler;

    /** The maximal backlog weight which is kept, beyond which the oldest events are discarded. */
    private final long budget;

    /** Runs the handling. */
    private final SerialExecutor executor;

    /** The diagnosis of the backlog and of the drops. */
    private final Workload workload;

    /** Reports a failure of the handling. */
    private final Consumer<Throwable> errorHandler;

    /** The events waiting for their handling. Guarded by itself. */
    private final ArrayDeque<Entry<T>> queue = new ArrayDeque<>();

    /** The handling task, bound once. */
    private final Runnable next = this::handleNext;

    /** Empties the backlog under the rejection of the executor. */
    private final Runnable dropped = this::dropWaiting;

    /** Measures the backlog for the workload. */
    private final Workload.Backlog backlog = this::count;

    /** The events weight, guarded by the queue. */
    private long queuedWeight;

    /** Whether the kind has a handling pending on the executor. Guarded by the queue. */
    private boolean scheduled;

    /** Whether the kind was closed. Guarded by the queue. */
    private boolean closed;

    Dispatcher(Consumer<T> handler, long budget, SerialExecutor executor, Workload workload,
            Consumer<Throwable> errorHandler) {
        this.handler = handler;
        this.budget = budget;
        this.executor = executor;
        this.workload = workload;
        this.errorHandler = errorHandler;
    }

    /**
     * Provides the weight of an enqueued event.
     *
     * @param item the event.
     *
     * @return its weight, on the unit chosen by the kind.
     */
    abstract long weight(T item);

    /**
     * Reclaims the resources held by an item.
     *
     * <p>
     * Invoked with each item after its handling, with each item dropped over the budget, with each waiting item on
     * {@linkplain #close() closing} or under the rejection of the executor, and with each item offered after closing.
     * The default does nothing.
     * </p>
     *
     * @param item the item.
     */
    void release(T item) {
    }

    /**
     * Enqueues an item, and possibly starts its handling.
     *
     * @param item the item.
     */
    final void offer(T item) {
        boolean schedule = false;
        synchronized (queue) {
            if (closed) {
                // Closed: the item is released without handling.
                release(item);
                return;
            }

            // The backlog is registered with the workload only on the transition from empty to
            // non-empty.
            if (queue.isEmpty()) {
                workload.waiting(backlog);
            }

            Entry<T> entry = new Entry<>(item, weight(item), workload.now());
            queue.add(entry);
            queuedWeight += entry.weight;
            // The size check keeps at least one entry, so a single event heavier than the budget
            // is still handled.
            while (queuedWeight > budget && queue.size() > 1) {
                // The newest event is always kept, even over the budget.
                Entry<T> oldest = queue.poll();
                queuedWeight -= oldest.weight;
                workload.dropped(1);
                release(oldest.item);
            }

            // At most one handling is pending; later offers only add to the queue.
            if (!scheduled) {
                scheduled = true;
                schedule = true;
            }
        }

        if (schedule) {
            // Called outside the lock, so an executor that runs the task inline cannot deadlock on
            // the queue.
            executor.execute(next, dropped);
        }
    }

    /** Releases the waiting items, and refuses the later ones. */
    final void close() {
        synchronized (queue) {
            closed = true;
            for (Entry<T> entry : queue) {
                release(entry.item);
            }

            queue.clear();
            queuedWeight = 0;

            workload.idle(backlog);
        }
    }

    /** Handles the oldest waiting event, and reschedules itself as long as the backlog waits. */
    private void handleNext() {
        Entry<T> entry;
        synchronized (queue) {
            entry = queue.poll();
            if (entry == null) {
                // Reached when close or dropWaiting emptied the queue before this run; clearing
                // the flag lets a later offer schedule again.
                scheduled = false;
                return;
            }

            queuedWeight -= entry.weight;
            if (queue.isEmpty()) {
                workload.idle(backlog);
            }
        }

        workload.started();
        try {
            handler.accept(entry.item);
        }
        catch (Throwable e) {
            errorHandler.accept(e);
        }
        finally {
            workload.finished();
            release(entry.item); // once handled
        }

        boolean more;
        synchronized (queue) {
            more = !queue.isEmpty(); // the close wins over the leftover work
            if (!more) {
                scheduled = false;
            }
        }

        if (more) {
            // Reschedules itself rather than looping, so one event is handled per run and other
            // kinds on the serial executor interleave.
            executor.execute(next, dropped);
        }
    }

    /** Reclaims the waiting items when the executor rejects the handling: they are counted as dropped. */
    private void dropWaiting() {
        synchronized (queue) {
            if (!queue.isEmpty()) {
                // All the waiting events are counted as dropped, so the loss shows in the
                // statistics.
                workload.dropped(queue.size());
                workload.idle(backlog);
            }

            for (Entry<T> entry : queue) {
                release(entry.item);
            }

            queue.clear();
            queuedWeight = 0;
            // Cleared so that a later offer can schedule again.
            scheduled = false;
        }
    }

    /** Reports the size and the oldest queueing time of the backlog. */
    private void count(Workload.Tally tally) {
        synchronized (queue) {
            Entry<T> oldest = queue.peek();
            if (oldest != null) {
                tally.add(queue.size(), oldest.queuedAt);
            }
        }
    }

    private static final class Entry<T> {

        final T item;

        final long weight;

        /** The time of queueing, from {@link Workload#now()}, for the age of the backlog. */
        final long queuedAt;

        Entry(T item, long weight, long queuedAt) {
            this.item = item;
            this.weight = weight;
            this.queuedAt = queuedAt;
        }
    }
}
