package dev.onvoid.webrtc.client.transfer;

import dev.onvoid.webrtc.client.AudioMode;
import dev.onvoid.webrtc.client.DataChannel;
import dev.onvoid.webrtc.client.Peer;
import dev.onvoid.webrtc.client.PeerOptions;
import dev.onvoid.webrtc.client.Signaling;
import dev.onvoid.webrtc.client.SignalingPair;
import dev.onvoid.webrtc.client.WebRtc;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import static org.junit.jupiter.api.Assertions.assertNotNull;

/**
 * What the transfer tests share: a headless runtime with two peers on a loopback link, and open
 * channels between them.
 */
final class Link implements AutoCloseable {

	/**
	 * Headless audio, so the tests need no audio devices.
	 */
	private final WebRtc rtc = WebRtc.builder().audioMode(AudioMode.HEADLESS).build();
	private final Peer first;
	private final LinkedBlockingQueue<DataChannel> arrived = new LinkedBlockingQueue<>();

	Link() {
		SignalingPair link = Signaling.loopback();
		first = rtc.createPeer(PeerOptions.builder().name("a").signaling(link.first()).build());
		// Only the second peer is polite, so the two take opposite roles.
		Peer second = rtc.createPeer(PeerOptions.builder().name("b").signaling(link.second()).polite(true).build());
		// Channels opened by the first peer queue up here in the order they arrive.
		second.onChannel(arrived::add);
	}

	/** Opens a channel from the first peer; gives its two ends, the first peer's end first. */
	DataChannel[] channel(String label) throws InterruptedException {
		DataChannel local = await(first.createChannel(label).whenOpen());
		// Waits five seconds at most; poll gives null on timeout.
		DataChannel remote = arrived.poll(5, TimeUnit.SECONDS);
		assertNotNull(remote, "no channel arrived at the second peer");
		return new DataChannel[] { local, await(remote.whenOpen()) };
	}

	static <T> T await(CompletableFuture<T> future) {
		// Five seconds at most; join wraps a failure or timeout in a CompletionException, which
		// the tests assert on.
		return future.orTimeout(5, TimeUnit.SECONDS).join();
	}

	@Override
	public void close() {
		// Closing the runtime also closes both peers and their channels.
		rtc.close();
	}
}
