/*
 * Tests file transfers over data channel pairs that Link opens between two loopback peers. Each
 * test writes a one-megabyte random file and lets the receiving side accept offers into the folder
 * in. The tests check that a file arrives equal with full progress, that a closed progress
 * subscription gets no later reports, and that a rejection carries its reason. They also check
 * that cancelling from either end removes both files, that resume continues after a channel closes
 * midway, and that a folder or an overlong name is refused.
 */
package dev.onvoid.webrtc.client.transfer;

import dev.onvoid.webrtc.client.DataChannel;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

import java.nio.file.FileSystemException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadLocalRandom;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Consumer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class FileTransfersTest {

	/**
	 * 1024 * 1024 is 1,048,576 bytes, exactly four windows of OPTIONS.
	 */
	private static final int SIZE = 1024 * 1024;

	// A window of a quarter of the file, so the sender waits for acknowledgements
	private static final TransferOptions OPTIONS = TransferOptions.builder().window(256 * 1024).resumable(true).build();

	@TempDir
	Path dir;

	@Test
	void aFileArrivesEqualWithFullProgress() throws Exception {
		try (Link link = new Link()) {
			DataChannel[] channel = link.channel("files");
			Path source = randomFile();
			CompletableFuture<IncomingTransfer> incoming = new CompletableFuture<>();
			// The receiver's offer handler is set before send, so the offer finds it.
			acceptAll(FileTransfers.over(channel[1], OPTIONS), incoming::complete);

			OutgoingTransfer sent = FileTransfers.over(channel[0], OPTIONS).send(source);
			AtomicLong reported = new AtomicLong();
			sent.onProgress(progress -> reported.set(progress.bytes()));
			// The sender's completion, the receiver's arrival and the receiver's completion are
			// awaited in turn, each within Link's five-second limit.
			Link.await(sent.whenDone());
			IncomingTransfer received = Link.await(incoming);
			Link.await(received.whenDone());

			assertEquals(SIZE, reported.get());
			assertEquals(SIZE, received.progress().bytes());
			// Files.mismatch returns -1 only when both files are equal byte for byte.
			assertEquals(-1, Files.mismatch(source, received.file()));
		}
	}

	@Test
	void aProgressHandlerClosedAtOnceGetsNoLaterReports() throws Exception {
		// A single-thread executor is held busy on the latch, so progress reports queued on it
		// cannot run until held is released, and that happens only after the subscription is
		// closed.
		ExecutorService executor = Executors.newSingleThreadExecutor();
		CountDownLatch held = new CountDownLatch(1);
		// The executor is busy until the subscription is closed
		executor.execute(() -> {
			try {
				held.await();
			}
			catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
		});
		try (Link link = new Link()) {
			DataChannel[] channel = link.channel("files");
			acceptAll(FileTransfers.over(channel[1], OPTIONS), transfer -> {});
			OutgoingTransfer sent = FileTransfers.over(channel[0], OPTIONS, executor).send(randomFile());
			List<Long> reported = new CopyOnWriteArrayList<>();
			// The subscription is closed at once; only the report of 0 bytes is expected, and none
			// of the reports queued on the blocked executor may reach it.
			sent.onProgress(progress -> reported.add(progress.bytes())).close();
			held.countDown();
			Link.await(sent.whenDone());

			assertEquals(List.of(0L), reported);
		}
		finally {
			executor.shutdownNow();
		}
	}

	@Test
	void aRejectedOfferFailsTheSenderWithTheReason() throws Exception {
		try (Link link = new Link()) {
			DataChannel[] channel = link.channel("files");
			// The receiver rejects with a reason, and the sender's failure message must end with
			// that reason after a colon.
			FileTransfers.over(channel[1]).onOffer(offer -> offer.reject("no room"));

			OutgoingTransfer sent = FileTransfers.over(channel[0]).send(randomFile());

			CompletionException error = assertThrows(CompletionException.class, () -> Link.await(sent.whenDone()));
			assertInstanceOf(TransferException.class, error.getCause());
			assertTrue(error.getCause().getMessage().endsWith(": no room"), error.getCause().getMessage());
		}
	}

	@ParameterizedTest
	@ValueSource(booleans = { true, false })
	void eitherSideCancelsMidway(boolean bySender) throws Exception {
		try (Link link = new Link()) {
			DataChannel[] channel = link.channel("files");
			CompletableFuture<IncomingTransfer> incoming = new CompletableFuture<>();
			acceptAll(FileTransfers.over(channel[1], OPTIONS), transfer -> {
				if (!bySender) {
					// The cancelling handler is attached before the transfer is handed to the
					// test.
					cancelOnFirstBytes(transfer);
				}
				incoming.complete(transfer);
			});

			OutgoingTransfer sent = FileTransfers.over(channel[0], OPTIONS).send(randomFile());
			if (bySender) {
				cancelOnFirstBytes(sent);
			}
			IncomingTransfer received = Link.await(incoming);

			// Both ends must fail with TransferCancelledException, whichever side cancelled.
			for (Transfer transfer : List.of(sent, received)) {
				CompletionException error = assertThrows(CompletionException.class, () -> Link.await(transfer.whenDone()));
				assertInstanceOf(TransferCancelledException.class, error.getCause());
			}
			// A cancelled transfer leaves neither the part file nor the final file behind.
			assertFalse(Files.exists(received.partialFile()));
			assertFalse(Files.exists(received.file()));
		}
	}

	@Test
	void aClosedChannelLeavesAPartThatResumeContinues() throws Exception {
		try (Link link = new Link()) {
			Path source = randomFile();
			DataChannel[] channel = link.channel("files");
			CompletableFuture<IncomingTransfer> interrupted = new CompletableFuture<>();
			acceptAll(FileTransfers.over(channel[1], OPTIONS), transfer -> {
				transfer.onProgress(progress -> {
					if (progress.bytes() > 0) {
						// Closing the sender's end once bytes have arrived interrupts the transfer
						// partway.
						channel[0].close();
					}
				});
				interrupted.complete(transfer);
			});
			OutgoingTransfer sent = FileTransfers.over(channel[0], OPTIONS).send(source);

			CompletionException error = assertThrows(CompletionException.class, () -> Link.await(sent.whenDone()));
			// The sender's failure is a TransferException marked as resumable.
			assertTrue(assertInstanceOf(TransferException.class, error.getCause()).isResumable());
			IncomingTransfer partial = Link.await(interrupted);
			assertThrows(CompletionException.class, () -> Link.await(partial.whenDone()));
			// The part file keeps what arrived: more than zero bytes and fewer than the full
			// megabyte.
			long kept = Files.size(partial.partialFile());
			assertTrue(kept > 0 && kept < SIZE, kept + " bytes kept");

			// A new channel pair with a new receiver carries the resumed transfer.
			DataChannel[] again = link.channel("files again");
			CompletableFuture<IncomingTransfer> continued = new CompletableFuture<>();
			acceptAll(FileTransfers.over(again[1], OPTIONS), continued::complete);
			// resume takes the failed outgoing transfer and continues it over the new channel.
			OutgoingTransfer resumed = FileTransfers.over(again[0], OPTIONS).resume(sent);
			// The first report is the progress before the offer, the second the receiver's offset
			List<Long> reported = new CopyOnWriteArrayList<>();
			resumed.onProgress(progress -> reported.add(progress.bytes()));
			Link.await(resumed.whenDone());
			Link.await(Link.await(continued).whenDone());

			// Progress reads 0 and then the kept bytes, and the finished file must equal the
			// source.
			assertEquals(List.of(0L, kept), reported.subList(0, 2));
			assertEquals(-1, Files.mismatch(source, partial.file()));
		}
	}

	@Test
	void sendRefusesAFolderAndANameOver1024Bytes() throws Exception {
		try (Link link = new Link()) {
			FileTransfers transfers = FileTransfers.over(link.channel("files")[0]);

			FileSystemException folder = assertThrows(FileSystemException.class, () -> transfers.send(dir));
			// A directory is refused with a FileSystemException whose reason is Not a regular
			// file.
			assertEquals("Not a regular file", folder.getReason());
			// 513 chars, but 1026 bytes of UTF-8
			assertThrows(IllegalArgumentException.class, () -> transfers.send(randomFile(), "\u00e9".repeat(513)));
		}
	}

	private Path randomFile() throws Exception {
		byte[] bytes = new byte[SIZE];
		ThreadLocalRandom.current().nextBytes(bytes);
		// Every call writes the same sent.bin, so a second call overwrites the first file.
		return Files.write(dir.resolve("sent.bin"), bytes);
	}

	/** Accepts every offer into the folder "in" under its safe name. */
	private void acceptAll(FileTransfers receiver, Consumer<IncomingTransfer> accepted) throws Exception {
		// createDirectories does not fail if the folder already exists, so acceptAll can run twice
		// in one test, as the resume test does.
		Path folder = Files.createDirectories(dir.resolve("in"));
		// Each offer is accepted to its safe file name inside the folder, and the resulting
		// IncomingTransfer is passed to the consumer.
		receiver.onOffer(offer -> accepted.accept(offer.accept(folder.resolve(offer.safeFileName()))));
	}

	private static void cancelOnFirstBytes(Transfer transfer) {
		// Cancels as soon as a progress report shows any bytes moved, so the transfer stops
		// midway.
		transfer.onProgress(progress -> {
			if (progress.bytes() > 0) {
				transfer.cancel();
			}
		});
	}
}
