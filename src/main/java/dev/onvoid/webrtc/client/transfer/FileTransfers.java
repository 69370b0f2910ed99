package dev.onvoid.webrtc.client.transfer;

import dev.onvoid.webrtc.client.ChannelState;
import dev.onvoid.webrtc.client.DataChannel;
import dev.onvoid.webrtc.client.Message;
import dev.onvoid.webrtc.client.PeerClosedException;
import dev.onvoid.webrtc.client.Subscription;

import java.io.EOFException;
import java.io.IOException;
import java.net.ProtocolException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.FileSystemException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Consumer;

/**
 * Transfers files over a {@link DataChannel}.
 *
 * <p>Over that channel it provides:</p>
 *
 * <ul>
 *   <li>a coordination protocol with an offer, windowed chunks, acknowledgement, an end-to-end
 *   SHA-256 check and cancellation,</li>
 *   <li>a bounded window of <i>window</i> bytes in flight,</li>
 *   <li>resumable transfers: the part already received can be kept when the data channel goes
 *   away.</li>
 * </ul>
 *
 * <p>Each direction moves one file at a time and further transfers are queued. A transfer can
 * be cancelled and it can be confirmed, and the received file only appears under its name when
 * it is all there and its SHA-256 checks out. A protocol error cancels the running transfers in
 * both directions and shuts down the manager.</p>
 *
 * <p>The protocol state is only touched by tasks posted to the manager's executor.</p>
 */
public final class FileTransfers implements AutoCloseable {

	private static final System.Logger LOGGER = System.getLogger (FileTransfers.class.getName ());

	private static final SecureRandom RANDOM = new SecureRandom ();

	// The file is hashed in pieces this big, so a huge file is not read into memory at once and
	// hashing it does not stall the rest of the executor's work
	private static final int HASH_STEP = 1024 * 1024;

	private final DataChannel channel;
	private final TransferOptions options;
	private final Executor executor;
	// The manager owns the executor when it was not given one, and only then shuts it down
	private final ExecutorService ownExecutor;
	// More inbound than this many bytes waiting for the executor can only mean a sender that does
	// not respect the window, which must not grow the heap without end
	private final long inboundLimit;
	private final AtomicLong inbound = new AtomicLong ();
	private final AtomicBoolean overflowed = new AtomicBoolean ();
	private final CompletableFuture<Void> closed = new CompletableFuture<> ();

	// An acknowledgement goes out at least every quarter of the window
	private final long ackInterval;
	// Bytes of data chunks handed to the channel whose sends have not completed yet are kept
	// below this
	private final long unsentLimit;

	// The executor and only the executor reads and writes everything below
	private boolean shut;
	private TransferException closeError;
	private Subscription messageSubscription;
	private Subscription stateSubscription;

	private final ArrayDeque<Outgoing> queue = new ArrayDeque<> ();
	private Outgoing sending;
	private long unsent;

	// The offer that nobody accepted and that was not rejected yet
	private TransferOffer offer;
	private Incoming receiving;

	private final List<Consumer<TransferOffer>> offerHandlers = new ArrayList<> ();

	private FileTransfers (DataChannel channel, TransferOptions options, Executor executor) {
		this.channel = channel;
		this.options = options;
		if (executor == null) {
			// A daemon thread; shutting down the transfers shuts it down
			String name = "webrtc-transfer-" + channel.label ();
			ownExecutor = Executors.newSingleThreadExecutor (task -> {
				Thread thread = new Thread (task, name);
				thread.setDaemon (true);
				return thread;
			});
			this.executor = ownExecutor;
		}
		else {
			ownExecutor = null;
			this.executor = executor;
		}
		// At least 1024 bytes, so a tiny window still gets acknowledgements in reasonable steps;
		// with a window of 1 MiB an acknowledgement goes out every 256 KiB.
		ackInterval = Math.max (1024, options.window / 4);
		// Four chunks may wait in the channel at once; with 16 KiB chunks that is 64 KiB of frames
		// handed to the channel and not yet sent.
		unsentLimit = 4L * options.chunkSize;
		// One window plus an eighth of it plus 64 KiB of slack for headers and control frames;
		// with a window of 1 MiB the limit is 1,245,184 bytes.
		inboundLimit = options.window + options.window / 8 + 65_536;
	}

	/**
	 * Creates new file transfers over the channel, with the default {@link TransferOptions}.
	 *
	 * <p>All the transfers run on a single daemon thread owned by the returned object, so the
	 * state of a transfer is handled without any locking.</p>
	 *
	 * @param channel the data channel.
	 *
	 * @return the file transfers over the channel. Close it to free the channel and the thread.
	 *
	 * @throws NullPointerException if the channel is {@code null}.
	 */
	public static FileTransfers over (DataChannel channel) {
		return over (channel, TransferOptions.defaults ());
	}

	/**
	 * Creates new file transfers over the channel, with the given options.
	 *
	 * @param channel the data channel.
	 * @param options the options of the transfers.
	 *
	 * @return the file transfers over the channel. Close it to free the channel and the thread.
	 *
	 * @throws NullPointerException if the channel or the options are {@code null}.
	 */
	public static FileTransfers over (DataChannel channel, TransferOptions options) {
		return over (channel, options, null);
	}

	static FileTransfers over (DataChannel channel, TransferOptions options, Executor executor) {
		Objects.requireNonNull (channel, "channel");
		Objects.requireNonNull (options, "options");
		FileTransfers transfers = new FileTransfers (channel, options, executor);
		// Subscribing happens on the executor, which owns the subscription fields
		transfers.post (transfers::subscribe, () -> {});
		return transfers;
	}

	/**
	 * Sends the file, under its name on the sending system.
	 *
	 * @param file the file to send.
	 *
	 * @return the transfer. Further transfers are queued behind it.
	 *
	 * @throws IOException if the file cannot be read.
	 */
	public OutgoingTransfer send (Path file) throws IOException {
		Objects.requireNonNull (file, "file");
		if (file.getFileName () == null) {
			throw new IllegalArgumentException ("The path " + file + " names no file");
		}
		return send (file, file.getFileName ().toString ());
	}

	/**
	 * Sends the file under an own name.
	 *
	 * @param file the file to send.
	 * @param name the name of the file at the receiver.
	 *
	 * @return the transfer. Further transfers are queued behind it.
	 *
	 * @throws IOException if the file cannot be read.
	 */
	public OutgoingTransfer send (Path file, String name) throws IOException {
		Objects.requireNonNull (file, "file");
		Objects.requireNonNull (name, "name");
		// Checked up front, so a name that cannot be encoded fails here and not on the executor
		Frames.utf8 (name);
		return start (file, name, newId ());
	}

	/**
	 * Sends the file again as a new transfer, if the previous one failed in a way it can resume
	 * from.
	 *
	 * <p>The receiver continues from the part it kept, if its transfers are resumable.</p>
	 *
	 * @param previous the failed transfer.
	 *
	 * @return the new transfer, with the same file, name and id.
	 *
	 * @throws IllegalArgumentException if the transfer is not one of FileTransfers.
	 * @throws IllegalStateException if the transfer did not fail in a way it can resume from.
	 * @throws IOException if the file cannot be read.
	 */
	public OutgoingTransfer resume (OutgoingTransfer previous) throws IOException {
		Objects.requireNonNull (previous, "previous");
		if ( !(previous instanceof Outgoing)) {
			throw new IllegalArgumentException ("Not a transfer of FileTransfers: " + previous);
		}
		Outgoing failed = (Outgoing) previous;
		TransferException failure = failed.failure;
		if (failure == null || !failure.isResumable ()) {
			throw new IllegalStateException ("The transfer " + failed.id + " did not fail in a way that can be resumed");
		}
		return start (failed.path, failed.name, failed.id);
	}

	/**
	 * Adds a handler for the transfers the remote peer offers.
	 *
	 * <p>The decision is made in the handler. The handler runs for the pending offer, if it was
	 * not decided yet, and for every offer that comes in afterwards until one handler decides
	 * it.</p>
	 *
	 * @param handler the handler. Should not block.
	 *
	 * @return the cancellation of the handler.
	 *
	 * @throws NullPointerException if the handler is {@code null}.
	 */
	public Subscription onOffer (Consumer<TransferOffer> handler) {
		Objects.requireNonNull (handler, "handler");
		// Added on the executor, which owns the handler list and the pending offer
		post (() -> {
			if (shut) {
				return;
			}
			offerHandlers.add (handler);
			if (offer != null && !offer.isDecided ()) {
				call (handler, offer);
			}
		}, () -> {});
		return () -> post (() -> offerHandlers.remove (handler), () -> {});
	}

	/**
	 * Completes when the transfers shut down: normally when the error that shut them down can be
	 * resumed from, and exceptionally with that error otherwise.
	 *
	 * @return a copy.
	 */
	public CompletableFuture<Void> whenClosed () {
		return closed.copy ();
	}

	/**
	 * Ends the ongoing transfers with an error they can resume from and closes the channel.
	 */
	@Override
	public void close () {
		post (() -> shutDown (new TransferException (
				"The file transfers over the data channel " + channel.label () + " were closed", true
		)), () -> {});
	}

	// Called by the transfers

	Subscription subscribe (TransferImpl transfer, Consumer<TransferProgress> handler) {
		post (() -> {
			// Done or not, the handler gets the current progress
			if ( !transfer.isDone ()) {
				transfer.progressHandlers.add (handler);
			}
			call (handler, transfer.progress);
		}, () -> {});
		// Removed at once and again on the executor, so a handler is never added back after its removal
		return () -> {
			transfer.progressHandlers.remove (handler);
			post (() -> transfer.progressHandlers.remove (handler), () -> {});
		};
	}

	void cancel (TransferImpl transfer) {
		post (() -> cancelHere (transfer), () -> {});
	}

	// Called by an offer when it is accepted or rejected

	IncomingTransfer accept (TransferOffer accepted, Path target) {
		Incoming transfer = new Incoming (this, accepted, target);
		post (() -> begin (transfer), () -> transfer.finish (closedError ()));
		return transfer;
	}

	void reject (TransferOffer rejected, String reason) {
		post (() -> {
			// Only while the offer is still pending
			if (offer == rejected) {
				offer = null;
				sendControl (Frames.reject (rejected.id (), reason));
			}
		}, () -> {});
	}

	// The executor

	// Runs the task on the executor, or the fallback when the executor no longer takes tasks
	private void post (Runnable task, Runnable dropped) {
		try {
			executor.execute (task);
		}
		catch (RejectedExecutionException e) {
			dropped.run ();
		}
	}

	private void subscribe () {
		if (shut) {
			return;
		}
		messageSubscription = channel.onMessage (this::received);
		stateSubscription = channel.onStateChange (state -> {
			// A closing channel shuts the transfers down without waiting for a send to fail
			if (state == ChannelState.CLOSING || state == ChannelState.CLOSED) {
				post (
						() -> shutDown (new TransferException (
								"The data channel " + channel.label () + " closed",
								true
						)), () -> {}
				);
			}
		});
	}

	private void received (Message message) {
		if (overflowed.get ()) {
			return;
		}
		// Counted here, on the channel's thread, and released when the executor took the message
		int size = message.size ();
		// The count is raised before the check, so concurrent callers never both slip under the
		// limit; an overflowing message is taken back out at once.
		if (inbound.addAndGet (size) > inboundLimit) {
			inbound.addAndGet (-size);
			// The first overflow reports a protocol error; from then on messages are dropped
			if (overflowed.compareAndSet (false, true)) {
				post (
						() -> protocolError ("it sent more than the window of " + options.window + " bytes allows"),
						() -> {}
				);
			}
			return;
		}
		// Taken out of the message before it is handed to the executor
		boolean text = message.isText ();
		byte[] data = message.bytes ();
		post (() -> {
			// Released when the task runs, or by the fallback when the executor refuses it, so the
			// count never leaks.
			inbound.addAndGet (-size);
			handle (text, data);
		}, () -> inbound.addAndGet (-size));
	}

	private void handle (boolean text, byte[] message) {
		// Messages still queued when the manager shut down are not allowed to act on transfers
		// that were ended already
		if (shut) {
			return;
		}
		if (text) {
			// The protocol is binary only
			protocolError ("it sent a text message");
			return;
		}
		Frames.Frame frame;
		try {
			frame = Frames.decode (message);
		}
		catch (ProtocolException e) {
			protocolError (e.getMessage ());
			return;
		}
		switch (frame.type) {
			case Frames.OFFER: offered (frame); break;
			case Frames.ACCEPT: accepted (frame); break;
			case Frames.REJECT: rejected (frame); break;
			case Frames.DATA: data (frame); break;
			case Frames.ACK: acknowledged (frame); break;
			case Frames.END: ended (frame); break;
			case Frames.DONE: confirmed (frame); break;
			case Frames.CANCEL: cancelled (frame); break;
			default: protocolError ("unknown frame type " + frame.type);
		}
	}

	private Outgoing start (Path file, String name, String id) throws IOException {
		if ( !Files.isRegularFile (file)) {
			throw new FileSystemException (file.toString (), null, "Not a regular file");
		}
		FileChannel source = FileChannel.open (file, StandardOpenOption.READ);
		// Built on the calling thread; the file is closed again if that fails
		Outgoing transfer;
		try {
			transfer = new Outgoing (this, id, name, source.size (), file, source);
		}
		catch (IOException | RuntimeException e) {
			source.close ();
			throw e;
		}
		post (() -> {
			if (shut) {
				transfer.finish (closedError ());
				return;
			}
			queue.add (transfer);
			next ();
		}, () -> transfer.finish (closedError ()));
		return transfer;
	}

	private void next () {
		while (sending == null && !shut && !queue.isEmpty ()) {
			Outgoing transfer = queue.poll ();
			if (transfer.isDone ()) {
				// Cancelled while queued
				continue;
			}
			sending = transfer;
			transfer.state = TransferImpl.State.OFFERED;
			sendControl (Frames.offer (transfer.id, transfer.size, transfer.name));
		}
	}

	private void accepted (Frames.Frame frame) {
		Outgoing transfer = sending (frame);
		if (transfer == null) {
			return;
		}
		if (transfer.state != TransferImpl.State.OFFERED) {
			protocolError ("it accepted " + frame.id + " twice");
			return;
		}
		// The offset may equal the size, in which case the receiver already holds the whole file
		// and only the end frame is sent.
		if (frame.value < 0 || frame.value > transfer.size || frame.window <= 0) {
			protocolError ("it accepted " + frame.id + " from offset " + frame.value + " with a window of " + frame.window);
			return;
		}
		// Both sent and acknowledged start at the receiver's offset, so the window counts from
		// there.
		transfer.next = frame.value;
		transfer.acked = frame.value;
		transfer.window = frame.window;
		// The bytes before the offset are hashed before the first chunk goes, so the digest
		// covers the whole file
		transfer.state = TransferImpl.State.HASHING;
		progress (transfer, frame.value);
		hash (transfer,
				frame.value,
				() -> {
					transfer.state = TransferImpl.State.TRANSFERRING;
					pump ();
				},
				error -> abort (transfer, "Reading " + transfer.path + " failed", error)
		);
	}

	// Sends data of the running transfer as long as the window and the unsent limit allow. It
	// runs again whenever a chunk was sent or an acknowledgement arrived
	private void pump () {
		Outgoing transfer = sending;
		if (shut || transfer == null || transfer.state != TransferImpl.State.TRANSFERRING) {
			return;
		}
		// Three limits: the end of the file, the bytes sent but not acknowledged against the
		// peer's window, and the frames still waiting in the channel.
		while (transfer.next < transfer.size && transfer.next - transfer.acked < transfer.window && unsent < unsentLimit) {
			// Bytes the window still allows; with acked 100, window 1000 and next 600 a chunk may
			// be at most 400 bytes.
			long room = transfer.acked + transfer.window - transfer.next;
			// The cast is safe because the result is at most the chunk size, which is an int.
			int length = (int) Math.min (options.chunkSize, Math.min (transfer.size - transfer.next, room));
			// The file is read straight into the frame, after its 25 byte header
			byte[] frame = Frames.data (transfer.id, transfer.next, length);
			try {
				readFully (transfer.file, ByteBuffer.wrap (frame, Frames.DATA_HEADER, length), transfer.next);
			}
			catch (EOFException e) {
				abort (
						transfer,
						transfer.path + " got shorter than the " + transfer.size + " bytes offered",
						e
				);
				return;
			}
			catch (IOException e) {
				abort (transfer, "Reading " + transfer.path + " failed", e);
				return;
			}
			// The digest is updated in the same order the bytes go out, continuing from the prefix
			// hashed before the first chunk.
			transfer.digest.update (frame, Frames.DATA_HEADER, length);
			transfer.next += length;
			unsent += frame.length;
			int size = frame.length;
			// The chunk counts as unsent until the channel completes its send
			channel.send (frame).whenComplete ((result, error) -> post (
					() -> {
						// Released on the executor, which owns this count, and then the pump runs
						// again to fill the freed room.
						unsent -= size;
						if (error != null) {
							sendFailed (error);
						}
						else {
							pump ();
						}
					}, () -> {}
			));
		}
		// The end frame goes out once, only after every byte was handed to the channel; the send
		// of that last chunk may still be in flight.
		if (transfer.next == transfer.size && !transfer.endSent) {
			transfer.endSent = true;
			sendControl (Frames.end (transfer.id, transfer.digest.digest ()));
		}
	}

	private void acknowledged (Frames.Frame frame) {
		Outgoing transfer = sending (frame);
		if (transfer == null) {
			return;
		}
		// An acknowledgement may only move forward and never past what was sent.
		if (transfer.state != TransferImpl.State.TRANSFERRING || frame.value < transfer.acked || frame.value > transfer.next) {
			protocolError ("it acknowledged " + frame.value + " bytes of " + frame.id + ", of which " + transfer.next + " were sent");
			return;
		}
		transfer.acked = frame.value;
		progress (transfer, frame.value);
		pump ();
	}

	private void confirmed (Frames.Frame frame) {
		Outgoing transfer = sending (frame);
		if (transfer == null) {
			return;
		}
		// A confirmation is only valid after the end was sent
		if ( !transfer.endSent) {
			protocolError ("it confirmed " + frame.id + " before it got all of it");
			return;
		}
		// The last acknowledgement may have been skipped, so the progress is raised to the full
		// size before the transfer finishes.
		if (transfer.progress.bytes () != transfer.size) {
			progress (transfer, transfer.size);
		}
		transfer.finish (null);
		endSending (transfer);
	}

	private void rejected (Frames.Frame frame) {
		Outgoing transfer = sending (frame);
		if (transfer == null) {
			return;
		}
		if (transfer.state != TransferImpl.State.OFFERED) {
			protocolError ("it rejected " + frame.id + " after it accepted it");
			return;
		}
		transfer.finish (new TransferException (
				"The remote peer rejected " + transfer.name + ": " + Frames.printable (frame.text),
				false
		));
		endSending (transfer);
	}

	// Our side gives up on the running transfer and cancels it remotely: the remote peer is told
	// why
	private void abort (Outgoing transfer, String reason, Throwable cause) {
		sendControl (Frames.cancel (transfer.id, true, reason));
		transfer.finish (new TransferException (reason, cause, false));
		endSending (transfer);
	}

	private void endSending (Outgoing transfer) {
		if (sending == transfer) {
			sending = null;
			next ();
		}
		else {
			// Cancelled while still queued: no word goes to the remote peer
			queue.remove (transfer);
		}
	}

	private Outgoing sending (Frames.Frame frame) {
		return sending != null && sending.id.equals (frame.id) ? sending : null;
	}

	private void offered (Frames.Frame frame) {
		// An offer of another protocol version is rejected, not treated as a protocol error
		if (frame.version != Frames.VERSION) {
			sendControl (Frames.reject (frame.id, "Version " + frame.version + " of the protocol is not supported"));
			return;
		}
		// One transfer at a time per direction
		if (offer != null || receiving != null) {
			protocolError ("it offered " + frame.id + " while another transfer was not done");
			return;
		}
		if (frame.value < 0) {
			protocolError ("it offered " + frame.id + " with a size of " + frame.value);
			return;
		}
		offer = new TransferOffer (this, frame.id, frame.text, frame.value);
		// Iterates over a copy of the handlers and stops once the offer was decided
		for (Consumer<TransferOffer> handler : new ArrayList<> (offerHandlers)) {
			// A handler may decide the offer, or the offer may be cleared, so the remaining
			// handlers are skipped.
			if (offer == null || offer.isDecided ()) {
				break;
			}
			call (handler, offer);
		}
	}

	// Starts receiving an accepted offer: the part file is opened and what it already holds is
	// hashed before the acceptance goes out
	private void begin (Incoming transfer) {
		if (shut) {
			transfer.finish (closedError ());
			return;
		}
		// The offer may have been cancelled, rejected or shut down between the accept call and
		// this task.
		if (offer != transfer.offer) {
			// The offer is no longer pending, so there is nothing to accept
			transfer.finish (new TransferCancelledException (
					"The remote peer cancelled the transfer of " + transfer.id + " before it was accepted"
			));
			return;
		}
		offer = null;
		// Cleared before the cancelled check, so a cancelled accept still frees the slot for the
		// next offer.
		if (transfer.isDone ()) {
			// Accepted and cancelled before it began: the remote peer gets a rejection
			sendControl (Frames.reject (transfer.id, "Cancelled"));
			return;
		}
		receiving = transfer;
		transfer.state = TransferImpl.State.HASHING;
		long offset = 0;
		try {
			// An existing part is continued only when transfers are resumable, and only if it is
			// not larger than the offered file
			if (options.resumable && Files.isRegularFile (transfer.part)) {
				offset = Files.size (transfer.part);
				// A part larger than the offered file cannot belong to it and is started again
				// from zero.
				if (offset > transfer.size) {
					offset = 0;
				}
			}
			// Opened for reading, to hash what it holds, and for writing
			transfer.file = FileChannel.open (
					transfer.part,
					StandardOpenOption.CREATE,
					StandardOpenOption.READ,
					StandardOpenOption.WRITE
			);
			// Cuts away anything beyond the offset, so a part that was reset to zero starts empty.
			transfer.file.truncate (offset);
		}
		catch (IOException e) {
			refuse (transfer, e);
			return;
		}
		long start = offset;
		hash (transfer,
				start,
				() -> {
					transfer.state = TransferImpl.State.TRANSFERRING;
					// Set only once the prefix is hashed, so no data frame is accepted before the
					// acceptance goes out.
					transfer.written = start;
					transfer.acked = start;
					progress (transfer, start);
					sendControl (Frames.accept (transfer.id, start, options.window));
				},
				error -> refuse (transfer, error)
		);
	}

	private void refuse (Incoming transfer, IOException cause) {
		String reason = "The receiver cannot write the file";
		sendControl (Frames.reject (transfer.id, reason));
		receiving = null;
		transfer.closeFile ();
		delete (transfer.part);
		transfer.finish (new TransferException (reason + " " + transfer.part, cause, false));
	}

	private void data (Frames.Frame frame) {
		Incoming transfer = receiving (frame);
		if (transfer == null) {
			return;
		}
		long end = frame.value + frame.payloadLength;
		if (transfer.state != TransferImpl.State.TRANSFERRING) {
			protocolError ("it sent data of " + frame.id + " before it was accepted");
			return;
		}
		// Every chunk has to continue where the previous one ended
		if (frame.value != transfer.written || frame.payloadLength == 0) {
			protocolError ("it sent " + frame.payloadLength + " bytes of " + frame.id + " at offset " + frame.value + " where " + transfer.written + " were expected");
			return;
		}
		if (end > transfer.size) {
			protocolError ("it sent more of " + frame.id + " than the " + transfer.size + " bytes offered");
			return;
		}
		// The sender may only run ahead of the last acknowledgement by one window.
		if (end > transfer.acked + options.window) {
			protocolError ("it sent more of " + frame.id + " than the window of " + options.window + " bytes allows");
			return;
		}
		// A write may take less than it was given, so it is repeated until the payload is out
		try {
			ByteBuffer payload = ByteBuffer.wrap (frame.payload, frame.payloadOffset, frame.payloadLength);
			long position = transfer.written;
			while (payload.hasRemaining ()) {
				position += transfer.file.write (payload, position);
			}
		}
		catch (IOException e) {
			failReceiving (transfer, "Writing " + transfer.part + " failed", e);
			return;
		}
		// The digest covers the bytes as they arrived
		transfer.digest.update (frame.payload, frame.payloadOffset, frame.payloadLength);
		transfer.written = end;
		// The last chunk is always acknowledged, so the sender's progress reaches the full size.
		if (transfer.written - transfer.acked >= ackInterval || transfer.written == transfer.size) {
			transfer.acked = transfer.written;
			sendControl (Frames.ack (transfer.id, transfer.acked));
			progress (transfer, transfer.acked);
		}
	}

	private void ended (Frames.Frame frame) {
		Incoming transfer = receiving (frame);
		if (transfer == null) {
			return;
		}
		if (transfer.state != TransferImpl.State.TRANSFERRING || transfer.written != transfer.size) {
			protocolError ("it ended " + frame.id + " after " + transfer.written + " of " + transfer.size + " bytes");
			return;
		}
		// A file whose digest differs from the sender's is not saved under its name
		if ( !MessageDigest.isEqual (transfer.digest.digest (), frame.digest)) {
			failReceiving (transfer, "The SHA-256 of the received file " + transfer.path + " does not match the sender's", null);
			return;
		}
		try {
			// Durable before it exists under its name, or a crash can leave a file that got its
			// name and lost its bytes on the device
			transfer.file.force (true);
			// Closed before the move, as some file systems refuse to move a file that is still
			// open.
			transfer.file.close ();
			move (transfer.part, transfer.path);
		}
		catch (IOException e) {
			failReceiving (transfer, "Moving the received file to " + transfer.path + " failed", e);
			return;
		}
		receiving = null;
		sendControl (Frames.done (transfer.id));
		transfer.finish (null);
	}

	private void failReceiving (Incoming transfer, String reason, Throwable cause) {
		sendControl (Frames.cancel (transfer.id, true, reason));
		receiving = null;
		transfer.closeFile ();
		delete (transfer.part);
		transfer.finish (new TransferException (reason, cause, false));
	}

	private Incoming receiving (Frames.Frame frame) {
		return receiving != null && receiving.id.equals (frame.id) ? receiving : null;
	}

	private void cancelled (Frames.Frame frame) {
		// An empty remark adds nothing to the message; otherwise it is appended after a colon.
		String reason = frame.text.isEmpty () ? "" : ": " + Frames.printable (frame.text);
		Outgoing outgoing = sending (frame);
		if (outgoing != null) {
			outgoing.finish (remoteEnd (frame, outgoing.name, reason));
			endSending (outgoing);
			return;
		}
		Incoming incoming = receiving (frame);
		if (incoming != null) {
			receiving = null;
			incoming.closeFile ();
			delete (incoming.part);
			incoming.finish (remoteEnd (frame, incoming.path.toString (), reason));
			return;
		}
		// A cancelled offer that nobody decided yet is simply forgotten.
		if (offer != null && offer.id ().equals (frame.id)) {
			offer = null;
		}
	}

	/**
	 * The exception of a transfer which the remote peer ended: a failure it reports becomes a
	 * {@link TransferException}, a cancellation a {@link TransferCancelledException}.
	 *
	 * @param frame  the cancellation.
	 * @param name   the name or path of the file of the transfer, as written in the message.
	 * @param reason the remark of the message, or an empty string.
	 *
	 * @return the exception.
	 */
	private static TransferException remoteEnd (Frames.Frame frame, String name, String reason) {
		return frame.failed
				? new TransferException ("The remote peer stopped the transfer of " + name + reason, false)
				: new TransferCancelledException ("The remote peer cancelled the transfer of " + name + reason);
	}

	private void cancelHere (TransferImpl transfer) {
		if (transfer.isDone ()) {
			// Already finished: nothing to cancel
			return;
		}
		TransferCancelledException cancelled = new TransferCancelledException ("The transfer " + transfer.id + " was cancelled");
		if (transfer instanceof Outgoing) {
			Outgoing outgoing = (Outgoing) transfer;
			// Only the running transfer was offered to the remote peer, so only it is cancelled
			// remotely.
			if (sending == outgoing) {
				// A queued one stays quiet, as the remote peer never heard of it
				sendControl (Frames.cancel (outgoing.id, false, ""));
			}
			outgoing.finish (cancelled);
			endSending (outgoing);
			return;
		}
		Incoming incoming = (Incoming) transfer;
		if (receiving == incoming) {
			sendControl (Frames.cancel (incoming.id, false, ""));
			receiving = null;
		}
		// The part file is closed and deleted
		incoming.closeFile ();
		delete (incoming.part);
		incoming.finish (cancelled);
	}

	// Hashing of the bytes before the offset a transfer starts from: the file is read in pieces
	// and digested, so the SHA-256 still covers the whole file

	private void hash (TransferImpl transfer, long end, Runnable then, Consumer<IOException> failed) {
		// The buffer is no bigger than the hashed part, and at most one step
		ByteBuffer buffer = ByteBuffer.allocate ((int) Math.max (1, Math.min (HASH_STEP, end)));
		hashStep (transfer, 0, end, buffer, then, failed);
	}

	// One step per task, so other work on the executor runs in between
	private void hashStep (TransferImpl transfer, long position, long end, ByteBuffer buffer, Runnable then, Consumer<IOException> failed) {
		// A shutdown or cancellation between steps stops the hashing without calling either
		// continuation.
		if (shut || transfer.isDone ()) {
			return;
		}
		if (position == end) {
			then.run ();
			return;
		}
		buffer.clear ();
		buffer.limit ((int) Math.min (buffer.capacity (), end - position));
		try {
			readFully (transfer.file, buffer, position);
		}
		catch (IOException e) {
			failed.accept (e);
			return;
		}
		transfer.digest.update (buffer.array (), 0, buffer.limit ());
		long next = position + buffer.limit ();
		// If the executor no longer takes tasks the hashing just stops; the shutdown has ended the
		// transfer already.
		post (() -> hashStep (transfer, next, end, buffer, then, failed), () -> {});
	}

	private void progress (TransferImpl transfer, long bytes) {
		TransferProgress progress = new TransferProgress (bytes, transfer.size);
		transfer.progress = progress;
		for (Consumer<TransferProgress> handler : transfer.progressHandlers) {
			call (handler, progress);
		}
	}

	private void sendControl (byte[] frame) {
		channel.send (frame).whenComplete ((result, error) -> {
			if (error != null) {
				post (() -> sendFailed (error), () -> {});
			}
		});
	}

	private void sendFailed (Throwable error) {
		// A future may wrap the real failure in a CompletionException, which is unwrapped so the
		// resumable check sees the cause.
		Throwable cause = error instanceof CompletionException && error.getCause () != null ? error.getCause () : error;
		shutDown (new TransferException (
				"Sending on the data channel " + channel.label () + " failed",
				cause,
				cause instanceof PeerClosedException
		));
	}

	// A message that breaks the protocol ends the transfers for both sides, and the remote peer
	// is told why. The channel closes once those cancellations were handed over
	private void protocolError (String what) {
		if (shut) {
			return;
		}
		String reason = "The remote peer broke the file transfer protocol: " + what;
		List<CompletableFuture<Void>> told = new ArrayList<> ();
		if (sending != null) {
			// Sent directly rather than through sendControl, so their futures can delay closing
			// the channel.
			told.add (channel.send (Frames.cancel (sending.id, true, reason)));
		}
		if (receiving != null) {
			told.add (channel.send (Frames.cancel (receiving.id, true, reason)));
		}
		shutDown (
				new TransferException (reason, false),
				CompletableFuture.allOf (told.toArray (new CompletableFuture[0]))
		);
	}

	private void shutDown (TransferException error) {
		shutDown (error, CompletableFuture.completedFuture (null));
	}

	private void shutDown (TransferException error, CompletableFuture<?> beforeClose) {
		// Runs once; later errors do not replace the first one.
		if (shut) {
			return;
		}
		shut = true;
		closeError = error;
		// Every transfer ends with the same error, which decides whether it can be resumed
		if (sending != null) {
			sending.finish (error);
			sending = null;
		}
		for (Outgoing transfer : queue) {
			transfer.finish (error);
		}
		queue.clear ();
		if (receiving != null) {
			receiving.closeFile ();
			// The part is kept only when the error can be resumed from and the transfers are
			// resumable, so a later offer can continue it.
			if ( !error.isResumable () || !options.resumable) {
				delete (receiving.part);
			}
			receiving.finish (error);
			receiving = null;
		}
		offer = null;
		offerHandlers.clear ();
		// Both subscriptions are set together by subscribe, so checking one covers the other.
		if (messageSubscription != null) {
			messageSubscription.close ();
			stateSubscription.close ();
		}
		// Closed only after the last messages were handed over
		beforeClose.whenComplete ((result, failure) -> channel.close ());
		if (ownExecutor != null) {
			// The tasks already queued still run but see the shut flag and return.
			ownExecutor.shutdown ();
		}
		if (error.isResumable ()) {
			closed.complete (null);
		}
		else {
			closed.completeExceptionally (error);
		}
	}

	private TransferException closedError () {
		TransferException error = closeError;
		// Before any shutdown, a generic resumable error stands in for the shutdown that made the
		// executor refuse a task.
		return error != null
				? error
				: new TransferException (
						"The file transfers over the data channel " + channel.label () + " are closed",
						true
				);
	}

	private static <T> void call (Consumer<T> handler, T value) {
		try {
			handler.accept (value);
		}
		catch (Throwable e) {
			// A failing handler is logged and does not affect the transfers
			LOGGER.log (System.Logger.Level.WARNING, "A file transfer handler failed", e);
		}
	}

	private static void readFully (FileChannel file, ByteBuffer buffer, long position) throws IOException {
		while (buffer.hasRemaining ()) {
			int read = file.read (buffer, position);
			if (read < 0) {
				throw new EOFException ("The file ends at " + position);
			}
			position += read;
		}
	}

	private static void move (Path from, Path to) throws IOException {
		try {
			Files.move (from, to, StandardCopyOption.ATOMIC_MOVE, StandardCopyOption.REPLACE_EXISTING);
		}
		catch (AtomicMoveNotSupportedException e) {
			// Falls back to a plain move where the file system cannot move atomically.
			Files.move (from, to, StandardCopyOption.REPLACE_EXISTING);
		}
	}

	// A failed deletion is only logged, as this runs while a transfer is already ending
	private static void delete (Path file) {
		try {
			Files.deleteIfExists (file);
		}
		catch (IOException e) {
			LOGGER.log (System.Logger.Level.WARNING, "Deleting " + file + " failed", e);
		}
	}

	private static String newId () {
		byte[] id = new byte[Frames.ID_LENGTH];
		RANDOM.nextBytes (id);
		return Frames.hex (id);
	}
}
