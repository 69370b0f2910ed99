package dev.onvoid.webrtc.client.transfer;

import java.nio.file.Path;

/**
 * An incoming transfer: accepted, receiving its data into a .part sibling of the target file.
 */
final class Incoming extends TransferImpl implements IncomingTransfer {

	/** The offer the transfer stems from. */
	final TransferOffer offer;

	/** The .part sibling the data is received into. */
	final Path part;

	/** The received byte total. */
	long written;

	/** The last acknowledged byte total. */
	long acked;


	Incoming(FileTransfers owner, TransferOffer offer, Path path) {
		super(owner, offer.id(), offer.name(), offer.size(), path);
		this.offer = offer;
		// The first 16 hex chars of the ID tell apart parts of different transfers to the same
		// target, e.g. "a.txt.0123456789abcdef.part"; the ID must hold at least 16 chars.
		part = path.resolveSibling(path.getFileName() + "." + offer.id().substring(0, 16) + ".part");
	}

	@Override
	public Path partialFile() {
		return part;
	}
}
