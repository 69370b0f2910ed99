package dev.onvoid.webrtc.client.transfer;

import dev.onvoid.webrtc.client.Subscription;

import java.io.IOException;
import java.nio.channels.FileChannel;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

/**
 * State and behavior shared by the {@link Outgoing} and {@link Incoming} transfers.
 * <p>
 * The progress handlers are withdrawn when the transfer finishes.
 */
abstract class TransferImpl implements Transfer {

	/** The manager the transfer is cancelled with. */
	final FileTransfers owner;

	final String id;
	final String name;
	final long size;
	final Path path;

	/** Completes upon success, fails upon cancellation and upon error. */
	final CompletableFuture<Void> done = new CompletableFuture<>();

	/** The handlers of {@link #onProgress}. */
	final List<Consumer<TransferProgress>> progressHandlers = new CopyOnWriteArrayList<>();

	/** The latest progress, read by {@link #progress()} concurrently. */
	volatile TransferProgress progress;

	/** The lifecycle state. */
	State state = State.WAITING;

	/** The open file under transfer, if any. */
	FileChannel file;

	/** The SHA-256 digest of the file content. */
	final MessageDigest digest;


	enum State { WAITING, OFFERED, HASHING, TRANSFERRING }


	TransferImpl(FileTransfers owner, String id, String name, long size, Path path) {
		this.owner = owner;
		this.id = id;
		this.name = name;
		this.size = size;
		this.path = path;
		// Starts at 0 of the offered size, so progress() never returns null.
		progress = new TransferProgress(0, size);

		try {
			digest = MessageDigest.getInstance("SHA-256");
		}
		catch (NoSuchAlgorithmException e) {
			// Every Java platform must support SHA-256, so this is not expected to happen.
			throw new IllegalStateException(e);
		}
	}

	@Override
	public String id() {
		return id;
	}

	@Override
	public String name() {
		return name;
	}

	@Override
	public long size() {
		return size;
	}

	@Override
	public Path file() {
		return path;
	}

	@Override
	public TransferProgress progress() {
		return progress;
	}

	@Override
	public Subscription onProgress(Consumer<TransferProgress> handler) {
		Objects.requireNonNull(handler, "handler");
		return owner.subscribe(this, handler);
	}

	@Override
	public CompletableFuture<Void> whenDone() {
		// A copy, so a caller completing or cancelling its future cannot complete the transfer
		// itself.
		return done.copy();
	}

	@Override
	public void cancel() {
		owner.cancel(this);
	}

	/**
	 * @return if the transfer is completed, successfully or not.
	 */
	boolean isDone() {
		return done.isDone();
	}

	/**
	 * Completes the transfer and cleans up: closes the file, withdraws the progress handlers.
	 *
	 * @param failure {@code null} on success, the cause otherwise.
	 */
	void finish(TransferException failure) {
		closeFile();
		// Cleared before done completes, so no handler runs after the dependents of done see the
		// outcome.
		progressHandlers.clear();

		if (failure == null) {
			done.complete(null);
		}
		else {
			done.completeExceptionally(failure);
		}
	}

	/**
	 * Closes the file under transfer if open, idempotent.
	 */
	void closeFile() {
		// The field stays set, so later calls close the same channel again, which is a no-op for a
		// closed channel.
		FileChannel open = file;

		if (open != null) {
			try {
				open.close();
			}
			catch (IOException e) {
				// A failing close is ignored.
			}
		}
	}


	@Override
	public String toString() {
		return getClass().getSimpleName() + "[" + id + ", " + progress + "]";
	}
}
