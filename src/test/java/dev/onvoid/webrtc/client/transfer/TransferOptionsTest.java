/*
 * Checks that the options builder refuses a chunk size of 100, below 1024.
 */
package dev.onvoid.webrtc.client.transfer;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertThrows;

class TransferOptionsTest {

	@Test
	void aChunkSizeBelow1024IsRefused() {
		assertThrows(IllegalArgumentException.class, () -> TransferOptions.builder().chunkSize(100));
	}
}
