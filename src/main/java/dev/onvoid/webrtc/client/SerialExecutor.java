package dev.onvoid.webrtc.client;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.function.Consumer;

/**
 * Runs tasks one after another as short turns on a shared underlying executor,
 * so one peer occupies at most one worker per turn.
 *
 * <p>The {@link #inExecutor()} flag tells whether the current thread is running
 * a turn of this executor.
 */
final class SerialExecutor implements Executor {

    /** A turn ends - handing over the shared worker - after at most this many
        tasks. */
    static final int BATCH_SIZE = 64;

    /** A turn also ends once it has run this long, checked after its first
        task. */
    static final long TURN_NANOS = 10_000_000;

    /**
     * A depth rather than a flag, so nested event turns on one thread keep it raised until the
     * outermost ends.
     */
    private static final ThreadLocal<int[]> EVENT_DEPTH = new ThreadLocal<>() {
        protected int[] initialValue() {
            return new int[1];
        }
    };

    private final Executor executor;
    private final Workload workload;
    private final Consumer<Throwable> errorHandler;
    private final boolean eventThread;
    private final String threadName;

    private final ArrayDeque<Task> tasks = new ArrayDeque<>();

    /** Reports the queued tasks to the workload. One instance, so the
        registrations stay stable. */
    private final Workload.Backlog backlog = this::count;

    /** A turn is running or has been handed to the executor.
        Guarded by {@code tasks}. */
    private boolean scheduled;

    /** Set on the thread while it runs a turn; may be shared with other
        executors. */
    private final ThreadLocal<Boolean> running;

    /** @param eventThread whether the turns raise the {@link #onEventThread} depth */
    SerialExecutor(Executor executor, Consumer<Throwable> errorHandler,
            boolean eventThread, String threadName) {
        this(executor, new Workload(System::nanoTime), errorHandler, eventThread, threadName);
    }

    SerialExecutor(Executor executor, Workload workload, Consumer<Throwable> errorHandler,
            boolean eventThread, String threadName) {
        this(executor, workload, errorHandler, eventThread, threadName, new ThreadLocal<>());
    }

    /** Takes the running flag, which may be shared with other executors. */
    SerialExecutor(Executor executor, Workload workload, Consumer<Throwable> errorHandler,
            boolean eventThread, String threadName, ThreadLocal<Boolean> running) {
        this.executor = executor;
        this.workload = workload;
        this.errorHandler = errorHandler;
        this.eventThread = eventThread;
        this.threadName = threadName;
        this.running = running;
    }

    /** True while the current thread runs a turn of an event executor. */
    static boolean onEventThread() {
        return EVENT_DEPTH.get()[0] > 0;
    }

    /** Runs {@code dropped} instead of the task if the executor rejects it. */
    void execute(Runnable task, Runnable dropped) {
        submit(new Task(task, dropped, workload.now()));
    }

    @Override
    public void execute(Runnable task) {
        submit(new Task(task, null, workload.now()));
    }

    private void submit(Task task) {
        synchronized (tasks) {
            // The first queued task registers the backlog; the drain that empties the queue
            // unregisters it, so registrations stay paired.
            if (tasks.isEmpty()) {
                workload.waiting(backlog);
            }

            tasks.add(task);

            // Only one turn is ever queued or running, which keeps the tasks in order and on one
            // worker at a time.
            if (scheduled) {
                return;
            }

            scheduled = true;
        }

        schedule();
    }

    /** True while the current thread runs a turn of this executor, or of one
        sharing its running flag. */
    boolean inExecutor() {
        return Boolean.TRUE.equals(running.get());
    }

    private void schedule() {
        try {
            // Scheduling runs outside the lock, so a same-thread executor running drain at once
            // cannot deadlock on tasks.
            executor.execute(this::drain);
        } catch (Throwable e) {
            // The queued tasks are dropped, and their drop handlers run.
            List<Task> dropped;

            // Clearing the flag lets a later submit try the executor again instead of queueing
            // forever.
            synchronized (tasks) {
                scheduled = false;
                dropped = new ArrayList<>(tasks);
                tasks.clear();
                workload.idle(backlog);
            }

            // A shut down executor dropping tasks is ordinary teardown - only a
            // still-open executor rejecting work is reported.
            if (!(executor instanceof ExecutorService service) || !service.isShutdown()) {
                workload.dropped(dropped.size());
                report(new WebRtcException("The executor rejected " + dropped.size()
                        + " tasks, which were dropped", e));
            }

            for (Task task : dropped) {
                if (task.dropped != null) {
                    try {
                        task.dropped.run();
                    }
                    catch (Throwable error) {
                        report(error);
                    }
                }
            }
        }
    }

    private void drain() {
        Thread thread = Thread.currentThread();
        String previousName = null;
        boolean more = true;

        try {
            if (threadName != null) {
                previousName = thread.getName();
                thread.setName(threadName);
            }

            if (eventThread) {
                EVENT_DEPTH.get()[0]++;
            }

            // A turn can run inside another turn sharing the flag; the previous value is kept to
            // put back.
            Boolean previous = running.get();
            running.set(Boolean.TRUE);

            try {
                long start = workload.now();

                // The time limit applies only from the second task on, so every turn runs at least
                // one task even past the limit.
                for (int count = 0; count < BATCH_SIZE
                        && (count == 0 || workload.now() - start < TURN_NANOS); count++) {
                    Task task;

                    synchronized (tasks) {
                        task = tasks.poll();

                        if (task == null) {
                            // Deciding and clearing under one lock: an enqueue
                            // right here sees the cleared flag and schedules the
                            // turn itself - the queue never idles with work.
                            scheduled = false;
                            more = false;
                            break;
                        }

                        // The backlog is unregistered as the last task is taken, before it runs; a
                        // submit during it registers again.
                        if (tasks.isEmpty()) {
                            workload.idle(backlog);
                        }
                    }

                    run(task);
                }
            }
            finally {
                // Restored rather than removed, for a turn run inside another.
                if (previous == null) {
                    running.remove();
                }
                else {
                    running.set(previous);
                }

                if (eventThread) {
                    EVENT_DEPTH.get()[0]--;
                }

                if (previousName != null) {
                    thread.setName(previousName);
                }
            }
        }
        catch (Throwable e) {
            // A failure outside a task, such as a refused rename, is reported
            // so the queue keeps draining.
            report(e);
        }

        // Set only when the loop stopped with tasks still possibly queued; scheduled stays true,
        // so this turn must hand over itself.
        if (more) {
            // The turn yielded with tasks left.
            schedule();
        }
    }

    private void run(Task task) {
        workload.started();

        try {
            task.task.run();
        }
        catch (Throwable e) {
            // A failing task is reported and the turn goes on.
            report(e);
        }
        finally {
            workload.finished();
        }
    }

    private void report(Throwable error) {
        try {
            errorHandler.accept(error);
        }
        catch (Throwable e) {
            // The handler failing too is passed on rather than thrown into the worker, which would
            // end the turn.
            WebRtc.uncaught(e);
        }
    }

    private void count(Workload.Tally tally) {
        synchronized (tasks) {
            Task oldest = tasks.peek();

            if (oldest != null) {
                // The size and the oldest submit time are read under one lock so they agree.
                tally.add(tasks.size(), oldest.queuedAt);
            }
        }
    }

    private static final class Task {

        final Runnable task;

        /** Run when the task is dropped - or null. */
        final Runnable dropped;

        /** The workload clock when the task was submitted. */
        final long queuedAt;

        Task(Runnable task, Runnable dropped, long queuedAt) {
            this.task = task;
            this.dropped = dropped;
            this.queuedAt = queuedAt;
        }

    }

}
