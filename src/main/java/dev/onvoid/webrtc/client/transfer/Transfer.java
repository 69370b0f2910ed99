package dev.onvoid.webrtc.client.transfer;

import dev.onvoid.webrtc.client.Subscription;

import java.nio.file.Path;
import java.util.concurrent.CompletableFuture;
import java.util.function.Consumer;

/**
 * A transfer of a file via a {@link FileTransfers} manager: outgoing or incoming, progress and
 * completion to observe, cancellation to abort.
 * <p>
 * Completion completes the returned {@link #whenDone} future successfully, failure and cancellation
 * fail it. The handlers subscribed are withdrawn when the transfer finishes.
 */
public interface Transfer {

	/**
	 * @return the transfer id in hex.
	 */
	String id();

	/**
	 * @return the file name. PEER TEXT for incoming transfers - to mirror or show it, feed it into
	 * {@link TransferOffer#safeFileName()}!
	 */
	String name();

	/**
	 * @return the file size in bytes.
	 */
	long size();

	/**
	 * @return the local file - of the sender for outgoing transfers, of the target for incoming
	 * ones, as given to the manager!
	 */
	Path file();

	/**
	 * @return the current progress, see {@link #onProgress}.
	 */
	TransferProgress progress();

	/**
	 * Subscribes to progress updates. Cancel the subscription to withdraw the handler!
	 *
	 * @param handler receives current progress.
	 * @return the subscription.
	 */
	Subscription onProgress(Consumer<TransferProgress> handler);

	/**
	 * @return a future completing when the transfer is done, failed when it is cancelled or fails.
	 */
	CompletableFuture<Void> whenDone();

	/**
	 * Cancels the transfer.
	 */
	void cancel();
}
