/*
 * Tests a file offer as the receiving side sees it: a helper sends a one-byte file over a linked
 * pair of data channels and waits for the resulting offer. The tests then check the name the offer
 * proposes for saving and the rules of accepting. Each test owns its Link through
 * try-with-resources, so both channels close when it ends.
 */
package dev.onvoid.webrtc.client.transfer;

import dev.onvoid.webrtc.client.DataChannel;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.CompletableFuture;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

class TransferOfferTest {

	@TempDir
	Path dir;

	@Test
	void safeFileNameStaysInTheFolderAndVisible() throws Exception {
		try (Link link = new Link()) {
			// Leading spaces stripped after the leading dot was checked would give ".bashrc"
			assertEquals("_bashrc", offer(link, "..\\../ .bashrc").safeFileName());
		}
	}

	@Test
	void acceptRefusesTheRootAndASecondDecision() throws Exception {
		try (Link link = new Link()) {
			TransferOffer offer = offer(link, "a.bin");

			// Accepting the filesystem root as the target fails with IllegalArgumentException
			// before any decision is recorded.
			assertThrows(IllegalArgumentException.class, () -> offer.accept(Path.of("/")));
			// The refused target left the offer open
			offer.accept(dir.resolve("a.bin"));
			IllegalStateException twice = assertThrows(IllegalStateException.class, () -> offer.accept(dir.resolve("b.bin")));
			// The message names the offer's id, so the id stays part of this contract.
			assertEquals("The offer " + offer.id() + " was already accepted or rejected", twice.getMessage());
		}
	}

	/**
	 * The listener is registered on one end before the other end sends, and the offer returned is
	 * whichever one that listener completed the future with.
	 */
	private TransferOffer offer(Link link, String name) throws Exception {
		DataChannel[] channel = link.channel("files");
		CompletableFuture<TransferOffer> offered = new CompletableFuture<>();
		FileTransfers.over(channel[1]).onOffer(offered::complete);
		// The file on disk is named "sent" but is offered under the given name, so only the
		// offered name reaches safeFileName.
		FileTransfers.over(channel[0]).send(Files.write(dir.resolve("sent"), new byte[] { 1 }), name);
		return Link.await(offered);
	}
}
