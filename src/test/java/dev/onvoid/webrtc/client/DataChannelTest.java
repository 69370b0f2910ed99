/*
 * Exercises data channels between two peers made by Calls.pair in one runtime. Text and binary
 * messages must cross in both directions and keep their kind. Closing one peer must move the far
 * end of the channel to CLOSED. A send above the peer's configured channel limit must fail. The
 * far end of a channel reaches the second peer through onChannel, so that handler is registered
 * before any waiting starts.
 */
package dev.onvoid.webrtc.client;

import org.junit.jupiter.api.Test;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class DataChannelTest {

	@Test
	void messagesCrossBothWaysAndCloseReachesTheOtherSide() throws Exception {
		try (WebRtc rtc = Calls.runtime()) {
			Peer[] peers = Calls.pair(rtc, PeerOptions.builder(), PeerOptions.builder());
			CompletableFuture<DataChannel> remote = new CompletableFuture<>();
			// Registered before the connection is awaited, so the channel's announcement cannot
			// arrive before the handler exists.
			peers[1].onChannel(remote::complete);
			LinkedBlockingQueue<Message> atA = new LinkedBlockingQueue<>();
			LinkedBlockingQueue<Message> atB = new LinkedBlockingQueue<>();

			DataChannel local = peers[0].createChannel("chat");
			local.onMessage(atA::add);
			// Both connections and the local channel are open before anything is sent.
			Calls.await(peers[0].whenConnected());
			Calls.await(peers[1].whenConnected());
			Calls.await(local.whenOpen());
			DataChannel other = Calls.await(remote);
			// The far end's message handler is set before any send, so no message reaches it
			// unheard.
			other.onMessage(atB::add);

			// Each send is awaited before the next, and the polls below expect the messages in
			// this order.
			Calls.await(local.send("hi"));
			Calls.await(local.send(new byte[] { 1, 2, 3 }));
			Calls.await(other.send("ho"));
			Calls.await(other.send(new byte[] { 4 }));

			Message text = atB.poll(5, TimeUnit.SECONDS);
			Message binary = atB.poll(5, TimeUnit.SECONDS);
			// isText tells a string message from a byte message; the second poll must carry the
			// bytes.
			assertTrue(text.isText());
			assertEquals("hi", text.text());
			assertArrayEquals(new byte[] { 1, 2, 3 }, binary.bytes());
			assertEquals("ho", atA.poll(5, TimeUnit.SECONDS).text());
			assertArrayEquals(new byte[] { 4 }, atA.poll(5, TimeUnit.SECONDS).bytes());

			CompletableFuture<ChannelState> closed = new CompletableFuture<>();
			// The listener is in place before the first peer closes, so the CLOSED transition is
			// seen.
			other.onStateChange(state -> {
				if (state == ChannelState.CLOSED) {
					closed.complete(state);
				}
			});
			peers[0].close();
			assertEquals(ChannelState.CLOSED, Calls.await(closed));
		}
	}

	@Test
	void sendOverTheLimitFails() {
		try (WebRtc rtc = Calls.runtime()) {
			// Only the sending peer has the 10-byte limit, and the 11-byte payload below is one
			// byte over it.
			Peer[] peers = Calls.pair(rtc, PeerOptions.builder().channelSendLimit(10), PeerOptions.builder());
			DataChannel channel = peers[0].createChannel("limited");

			// No connection is awaited here; the oversized send fails through its future, which
			// await rethrows wrapped in a CompletionException.
			CompletionException error = assertThrows(CompletionException.class,
					() -> Calls.await(channel.send(new byte[11])));
			// The cause of that failure names the reason: ChannelFullException.
			assertInstanceOf(ChannelFullException.class, error.getCause());
		}
	}
}
