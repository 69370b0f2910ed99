package dev.onvoid.webrtc.client.transfer;

import java.nio.channels.FileChannel;
import java.nio.file.Path;

/**
 * An outgoing transfer of a local file, its size fixed.
 */
final class Outgoing extends TransferImpl implements OutgoingTransfer {

	/** The failure aborting the transfer, set by the first {@link #finish}. */
	volatile TransferException failure;

	/** The next byte to read from the file. */
	long next;

	/** The last acknowledged byte total. */
	long acked;

	/** The window, set with the accept frame. */
	int window;

	/** If the end frame was sent. */
	boolean endSent;


	Outgoing(FileTransfers owner, String id, String name, long size, Path path, FileChannel file) {
		super(owner, id, name, size, path);
		this.file = file;
	}

	@Override
	void finish(TransferException failure) {
		// Checked before super.finish completes done, otherwise the first finish would never set
		// the failure.
		if (!isDone()) {
			// Only the first finish sets the failure.
			this.failure = failure;
		}

		// Later calls close the file again and find done already completed, so its result stays
		// that of the first.
		super.finish(failure);
	}
}
