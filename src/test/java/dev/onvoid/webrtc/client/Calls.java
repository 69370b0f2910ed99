package dev.onvoid.webrtc.client;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

/**
 * What the tests of a call share: a headless runtime with two peers on a loopback link.
 */
final class Calls {

	private Calls() {
	}

	static WebRtc runtime() {
		return WebRtc.builder().audioMode(AudioMode.HEADLESS).build();
	}

	/** Two automatic peers on one loopback link, the second polite; not yet connected. */
	static Peer[] pair(WebRtc rtc, PeerOptions.Builder first, PeerOptions.Builder second) {
		SignalingPair link = Signaling.loopback();
		Peer a = rtc.createPeer(first.name("a").signaling(link.first()).build());
		Peer b = rtc.createPeer(second.name("b").signaling(link.second()).polite(true).build());
		return new Peer[] { a, b };
	}

	static <T> T await(CompletableFuture<T> future) {
		return future.orTimeout(10, TimeUnit.SECONDS).join();
	}
}
