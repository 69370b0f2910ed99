package dev.onvoid.webrtc.media.audio;

import dev.onvoid.webrtc.internal.DisposableNativeObject;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.locks.LockSupport;
import java.util.function.Supplier;

/**
 * A {@link CustomAudioSource} that captures the audio of the operating system through a native
 * backend.
 * <p>
 * The capture starts with {@link #start()} and stops with {@link #stop()}. The captured audio is
 * pushed on the capture thread of the source, and only that thread may
 * {@link #pushAudio(byte[], int, int, int, int) push} audio into it. {@link #start()} fails on a
 * platform whose backend cannot establish the capture.
 */
public final class SystemAudioSource extends CustomAudioSource implements AutoCloseable {

    /** The wait between polls of the backend. */
    private static final long POLL_INTERVAL_NANOS = 2_000_000;

    /** Creates the capture backend; replaceable for tests. */
    private final Supplier<Backend> backend;
    /**
     * Ensures the native source is released once, by dispose or by the worker ending, whichever
     * comes last.
     */
    private final AtomicBoolean released = new AtomicBoolean();

    private volatile boolean recording;
    /** The failure of the capture thread. */
    private volatile Throwable failure;
    /**
     * Volatile so calls can detect the capture thread without the lock.
     */
    private volatile Thread worker;
    private volatile boolean disposed;

    public SystemAudioSource() {
        this(Capture::new);
    }

    /**
     * @param backend Creates the capture backend.
     */
    SystemAudioSource(Supplier<Backend> backend) {
        this.backend = backend;
    }

    /** Starts the capture of the system audio. A stopped source may be started again. */
    public void start() {
        // On the capture thread, start would join its own thread and never return.
        if (Thread.currentThread() == worker) {
            throw new IllegalStateException("Start capture outside an audio callback");
        }

        synchronized (this) {
            startLocked();
        }
    }

    /** Stops the capture of the system audio. */
    public void stop() {
        // On the capture thread only the flag is cleared. The loop ends after the current pump,
        // and the worker finishes by itself.
        if (Thread.currentThread() == worker) {
            recording = false;
            return;
        }

        synchronized (this) {
            stopLocked();
        }
    }

    /** Whether the source captures the system audio. */
    public boolean isRecording() {
        return recording;
    }

    /** The failure of the capture since the last start, or null if there was none. */
    public Throwable getFailure() {
        return failure;
    }

    @Override
    public void pushAudio(byte[] audioData, int bits_per_sample, int sampleRate, int channels, int frameCount) {
        requireCaptureThread();
        super.pushAudio(audioData, bits_per_sample, sampleRate, channels, frameCount);
    }

    @Override
    public void pushAudio(byte[] audioData, int bits_per_sample, int sampleRate, int channels, int frameCount,
            long timestampUs) {
        requireCaptureThread();
        super.pushAudio(audioData, bits_per_sample, sampleRate, channels, frameCount, timestampUs);
    }

    @Override
    public void dispose() {
        // On the capture thread, release is left to the worker's finally block after the loop
        // ends.
        if (Thread.currentThread() == worker) {
            disposed = true;
            recording = false;
            return;
        }

        synchronized (this) {
            disposed = true;
            // The worker is joined before releasing, so the native source is never released while
            // it still pushes audio.
            stopLocked();
            releaseSource();
        }
    }

    @Override
    public void close() {
        dispose();
    }

    /** Callers prevent concurrent start/stop/dispose. */
    private void startLocked() {
        if (disposed) {
            throw new IllegalStateException("System audio source is disposed");
        }
        if (recording) {
            return;
        }

        // The previous worker may have cleared recording itself and still be ending. It is joined
        // before a new one starts.
        stopLocked(); // Join a worker that can stop itself asynchronously.
        if (disposed) { // dispose can have begun while stopLocked waited for the worker.
            throw new IllegalStateException("System audio source is disposed");
        }

        var started = new CompletableFuture<Void>();
        failure = null;
        // Set before the thread starts, so the capture loop runs.
        recording = true;
        worker = new Thread(() -> capture(started), "webrtc-system-audio");
        worker.setDaemon(true);

        try {
            worker.start();
            // Returns once initialize succeeds, or throws with its failure.
            started.join();
        }
        catch (CompletionException e) {
            stopLocked(); // Join a worker whose capture cannot be established.
            throw new IllegalStateException("Cannot start system audio capture", e.getCause());
        }
        catch (RuntimeException | Error e) {
            recording = false;
            throw e;
        }
    }

    /** Callers prevent concurrent start/stop/dispose. */
    private void stopLocked() {
        recording = false;

        var thread = worker;
        boolean interrupted = false;
        if (thread != null) {
            // Ends the current parkNanos early, so the join does not wait out the poll interval.
            LockSupport.unpark(thread);
            while (thread.isAlive()) {
                try {
                    thread.join();
                } catch (InterruptedException e) {
                    interrupted = true;
                }
            }
            // Cleared only after the thread has ended.
            worker = null;
        }

        if (interrupted) {
            Thread.currentThread().interrupt();
        }
    }

    private void capture(CompletableFuture<Void> started) {
        // The backend is closed when the loop ends or fails.
        try (Backend capture = backend.get()) {
            capture.initialize(); // Fails if the capture cannot be established.

            started.complete(null);
            while (recording) {
                capture.pump(this); // The native pushes the captured audio.

                // Polls about every 2 ms while recording.
                LockSupport.parkNanos(POLL_INTERVAL_NANOS);
            }
        }
        catch (Throwable e) {
            failure = e; // Before completing, so a joined waiter reads the cause.
            // If start already returned, this has no effect, and the failure is only visible
            // through getFailure.
            started.completeExceptionally(e);
        }
        finally {
            recording = false;
            if (disposed) { // dispose delegated release to this thread, no earlier.
                releaseSource();
            }
        }
    }

    private void requireCaptureThread() {
        // Also rejects every thread while no worker runs.
        if (Thread.currentThread() != worker) {
            throw new IllegalStateException("A SystemAudioSource sends the captured system audio only."
                    + " Push audio into a separate CustomAudioSource.");
        }
    }

    /** Releases the native source once, however often it is called. */
    private void releaseSource() {
        if (released.compareAndSet(false, true)) {
            super.dispose();
        }
    }

    /** The capture backend. */
    interface Backend extends AutoCloseable {

        /** Establishes the capture. Fails if the platform lacks support. */
        void initialize();

        /**
         * Reads and pushes all available captured packets.
         *
         * @param source The source receiving the captured audio.
         */
        void pump(CustomAudioSource source);

        /** Releases the capture. */
        void dispose();

        @Override
        default void close() {
            // Lets try-with-resources dispose the backend.
            dispose();
        }
    }

    private static final class Capture extends DisposableNativeObject implements Backend {

        @Override
        public native void initialize();

        @Override
        public native void pump(CustomAudioSource source);

        @Override
        public native void dispose();
    }
}
