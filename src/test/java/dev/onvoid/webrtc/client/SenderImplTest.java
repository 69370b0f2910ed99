/*
 * Tests senders on connected peers. Tracks sent under a stream id arrive with their kind and
 * stream, and video reuses the receive-only transceiver the receiver made. A track from another
 * runtime is refused. configure, key frame requests, replaceTrack and remove all have effects seen
 * natively or on the far side. Tones can be sent on audio senders only.
 */
package dev.onvoid.webrtc.client;

import dev.onvoid.webrtc.RTCRtpSender;
import dev.onvoid.webrtc.RTCSignalingState;
import org.junit.jupiter.api.Test;

import java.time.Duration;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.CopyOnWriteArrayList;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class SenderImplTest {

	@Test
	void sentTracksArriveWithTheirKindAndStreams() throws Exception {
		// The second runtime exists only to make a track that the first runtime's peer must
		// refuse.
		try (WebRtc rtc = Calls.runtime(); WebRtc other = Calls.runtime()) {
			Peer[] peers = Calls.connected(rtc, PeerOptions.builder(), PeerOptions.builder().receive(MediaKind.VIDEO));
			List<RemoteTrack> received = new CopyOnWriteArrayList<>();
			CompletableFuture<Void> both = new CompletableFuture<>();
			// both completes when the second track arrives.
			peers[1].onTrack(track -> {
				received.add(track);

				if (received.size() == 2) {
					both.complete(null);
				}
			});

			// The receive-only transceiver is negotiated first, so the video sent takes it over.
			for (int i = 0; i < 300 && !Calls.await(peers[1].withNative(c -> c.getTransceivers()[0].getMid() != null
					&& c.getSignalingState() == RTCSignalingState.STABLE)); i++) {
				Thread.sleep(10);
			}

			CustomVideo video = rtc.media().customVideo("camera");
			Sender sender = peers[0].addTrack(video, "stream");
			peers[0].addTrack(rtc.media().customAudio("voice"), "stream");
			Calls.await(both);

			// The sender returned by addTrack is the first one in senders().
			assertEquals(List.of(sender), peers[0].senders().subList(0, 1));
			assertEquals(2, received.size());
			assertTrue(received.stream().anyMatch(RemoteTrack::isVideo));
			assertTrue(received.stream().allMatch(track -> track.streamIds().equals(List.of("stream"))));
			// remoteTracks holds the same tracks in the same order that onTrack delivered them.
			assertEquals(received, peers[1].remoteTracks());
			// The video came on the receive-only transceiver the second peer made.
			assertEquals(2, (int) Calls.await(peers[1].withNative(c -> c.getTransceivers().length)));
			// A track made by the other runtime's media is refused with IllegalArgumentException.
			assertThrows(IllegalArgumentException.class, () -> peers[0].addTrack(other.media().customVideo("x")));
		}
	}

	@Test
	void senderChangesReachTheOtherSide() throws Exception {
		try (WebRtc rtc = Calls.runtime()) {
			Peer[] peers = Calls.connected(rtc, PeerOptions.builder(), PeerOptions.builder());
			CompletableFuture<RemoteTrack> remote = new CompletableFuture<>();
			peers[1].onTrack(remote::complete);
			CustomVideo video = rtc.media().customVideo("camera");
			Sender sender = peers[0].addTrack(video);
			RemoteTrack track = Calls.pushUntil(video, 100, remote);

			// The bitrate set through configure is read back from the first encoding of the native
			// sender on the first transceiver.
			Calls.await(sender.configure(Encoding.builder().maxBitrate(300_000).build()));
			Calls.await(sender.generateKeyFrame());
			Integer bitrate = Calls.await(peers[0].withNative(c -> {
				RTCRtpSender s = c.getTransceivers()[0].getSender();
				return s.getParameters().encodings.get(0).maxBitrate;
			}));
			assertEquals(300_000, bitrate);

			CompletableFuture<Boolean> muted = new CompletableFuture<>();
			// Only a mute of true completes the future. An unmute is ignored.
			track.onMute(mute -> {
				if (mute) {
					muted.complete(true);
				}
			});
			CompletableFuture<Void> ended = new CompletableFuture<>();
			track.onEnded(() -> ended.complete(null));
			CustomVideo second = rtc.media().customVideo("second");
			// Once the replacement is awaited, sender.track() reports the new track.
			Calls.await(sender.replaceTrack(second));
			assertEquals(second, sender.track());

			// Closing the replacement mutes the remote track, while the ended listener is still
			// left waiting.
			second.close();
			assertTrue(Calls.await(muted));

			// The first video is put back and the sender removed, and the remote track then ends.
			Calls.await(sender.replaceTrack(video));
			Calls.await(sender.remove());
			Calls.await(ended);
		}
	}

	@Test
	void tonesPlayOnAudioSendersOnly() throws Exception {
		try (WebRtc rtc = Calls.runtime()) {
			Peer[] peers = Calls.connected(rtc, PeerOptions.builder(), PeerOptions.builder());
			CompletableFuture<RemoteTrack> remote = new CompletableFuture<>();
			peers[1].onTrack(remote::complete);
			Sender audio = peers[0].addTrack(rtc.media().customAudio("voice"));
			Sender video = peers[0].addTrack(rtc.media().customVideo("camera"));
			Calls.await(remote);

			// Polls for up to about 3 s until peer 0's signaling is STABLE before any tones are
			// sent.
			for (int i = 0; i < 300 && Calls.await(peers[0].withNative(c -> c.getSignalingState()))
					!= RTCSignalingState.STABLE; i++) {
				Thread.sleep(10);
			}

			List<String> tones = new CopyOnWriteArrayList<>();
			audio.onTone(tones::add);

			// A 10 ms tone with a 70 ms gap is refused at once, while 40 ms with a 30 ms gap is
			// accepted.
			assertThrows(IllegalArgumentException.class, () -> audio.sendTones("1", Duration.ofMillis(10),
					Duration.ofMillis(70)));
			Calls.await(audio.sendTones("12#", Duration.ofMillis(40), Duration.ofMillis(30)));

			// onTone gives each tone in order as a one-character string, and the first three are
			// checked.
			assertEquals(List.of("1", "2", "#"), tones.subList(0, 3));
			// On a video sender the failure comes through the future as IllegalStateException, not
			// as an exception thrown by the call.
			CompletionException error = assertThrows(CompletionException.class,
					() -> Calls.await(video.sendTones("1")));
			assertInstanceOf(IllegalStateException.class, error.getCause());
		}
	}
}
