import dev.onvoid.webrtc.client.AudioMode;
import dev.onvoid.webrtc.client.DataChannel;
import dev.onvoid.webrtc.client.Peer;
import dev.onvoid.webrtc.client.PeerOptions;
import dev.onvoid.webrtc.client.SignalingPair;
import dev.onvoid.webrtc.client.Signaling;
import dev.onvoid.webrtc.client.WebRtc;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

/**
 * Two peers of one runtime connect over a loopback signaling link and exchange one message each
 * way over a data channel.
 *
 * <p>Run after the build with
 * {@code java -cp target/classes examples/DataChannelExample.java}.
 */
public class DataChannelExample {

	public static void main(String[] args) throws Exception {
		try (WebRtc rtc = WebRtc.builder().audioMode(AudioMode.HEADLESS).build()) {
			SignalingPair link = Signaling.loopback();
			Peer alice = rtc.createPeer(PeerOptions.builder().name("alice").signaling(link.first()).build());
			// Only bob is marked polite, so the two peers differ in this flag.
			Peer bob = rtc.createPeer(PeerOptions.builder().name("bob").signaling(link.second()).polite(true).build());

			CompletableFuture<String> aliceGot = new CompletableFuture<>();
			CompletableFuture<String> bobGot = new CompletableFuture<>();

			// Registered before alice creates her channel, so bob's handler is in place when the
			// channel arrives.
			bob.onChannel(channel -> {
				channel.onMessage(message -> {
					bobGot.complete(message.text());
					// Bob replies only after receiving, so alice's message has to arrive first.
					channel.send("hello alice");
				});
			});

			DataChannel channel = alice.createChannel("chat");
			channel.onMessage(message -> aliceGot.complete(message.text()));
			channel.whenOpen().thenCompose(open -> open.send("hello bob"));

			// Each get waits at most 10 seconds and throws a TimeoutException otherwise.
			System.out.println("bob received: " + bobGot.get(10, TimeUnit.SECONDS));
			System.out.println("alice received: " + aliceGot.get(10, TimeUnit.SECONDS));
		}
	}
}
