package dev.onvoid.webrtc.client;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/**
 * A future that cannot be waited on from the runtime's event thread while it is incomplete.
 *
 * <p>{@link #join()}, {@link #get()} and {@link #get(long, TimeUnit)} throw a
 * {@link BlockingCallException} when called on the event thread before the future is done.</p>
 */
final class ClientFuture<T> extends CompletableFuture<T> {

    /**
     * A future that is already failed.
     */
    static <T> ClientFuture<T> failed(Throwable exception) {
        ClientFuture<T> future = new ClientFuture<>();
        future.completeExceptionally(exception);
        return future;
    }

    /**
     * A future that is already completed.
     */
    static <T> ClientFuture<T> completed(T value) {
        ClientFuture<T> future = new ClientFuture<>();
        future.complete(value);
        return future;
    }

    /**
     * A future that completes when and how {@code future} does.
     */
    static <T> ClientFuture<T> copyOf(CompletableFuture<T> future) {
        ClientFuture<T> copy = new ClientFuture<>();
        // Completes the copy on the source's thread; a failure of the source fails the copy.
        future.whenComplete((value, error) -> PeerImpl.complete(copy, value, error));
        return copy;
    }

    @Override
    public T get() throws InterruptedException, ExecutionException {
        checkBlocking();
        return super.get();
    }

    @Override
    public T get(long timeout, TimeUnit unit) throws InterruptedException, ExecutionException, TimeoutException {
        checkBlocking();
        return super.get(timeout, unit);
    }

    @Override
    public T join() {
        checkBlocking();
        return super.join();
    }

    /**
     * Dependent stages are of this type too, so waiting on them is checked as well.
     */
    @Override
    public <U> CompletableFuture<U> newIncompleteFuture() {
        // CompletableFuture builds its derived stages through this, so thenApply and the like
        // return checked futures as well.
        return new ClientFuture<>();
    }

    private void checkBlocking() {
        // A completed future never blocks, so waiting on it is allowed even on the event thread.
        if (!isDone() && SerialExecutor.onEventThread()) {
            throw new BlockingCallException("A future was waited on from the event thread "
                    + Thread.currentThread().getName()
                    + ", which is the thread that completes it. Chain the next step with"
                    + " thenAccept or thenCompose instead of calling join() or get().");
        }
    }
}
