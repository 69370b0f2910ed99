/*
 * Tests PeerStats for a call carrying video, audio and one data message. On the first read, both
 * bitrates are -1. After 150 rounds of pushes, stats show a host candidate, a positive round trip,
 * growing byte counts and bitrates, and no loss. They also show VP8 video at 64×48 at a believable
 * frame rate on both ends, and opus audio with matching track ids and the expected level.
 */
package dev.onvoid.webrtc.client;

import org.junit.jupiter.api.Test;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

class StatsReaderTest {

	@Test
	void statsShowWhatACallCarried() throws Exception {
		try (WebRtc rtc = Calls.runtime()) {
			Peer[] peers = Calls.connected(rtc, PeerOptions.builder(), PeerOptions.builder());
			List<RemoteTrack> remote = new CopyOnWriteArrayList<>();
			peers[1].onTrack(remote::add);
			CustomVideo video = rtc.media().customVideo("camera");
			CustomAudio audio = rtc.media().customAudio("voice");
			peers[0].addTrack(video);
			peers[0].addTrack(audio);
			DataChannel chat = Calls.await(peers[0].createChannel("chat").whenOpen());
			PeerStats first = Calls.await(peers[0].stats());
			// The first stats read, taken before any media is pushed, gives -1 for the outgoing
			// bitrate, and peer 1's incoming bitrate is -1 too.
			assertEquals(-1, first.outgoingBitrate());
			assertEquals(-1, Calls.await(peers[1].stats()).incomingBitrate());

			byte[] tenMillis = Calls.tone(8192);
			// Each of the 150 rounds pushes 10 ms of mono audio at 48000 Hz and one video frame.
			for (int i = 0; i < 150; i++) {
				audio.push(tenMillis, PcmFormat.of(48000, 1));
				Calls.push(video, 100);
			}
			Calls.await(chat.send("hello"));

			PeerStats sent = Calls.await(peers[0].stats());
			PeerStats received = Calls.await(peers[1].stats());
			assertEquals("host", sent.candidateType());
			assertTrue(sent.roundTripTime().toNanos() > 0);
			// The later bytesSent is compared with the first read, so it must have grown since
			// that read.
			assertTrue(sent.bytesSent() > first.bytesSent() && sent.outgoingBitrate() > 0);
			assertTrue(received.bytesReceived() > 0 && received.incomingBitrate() > 0);
			assertEquals(0, received.packetLoss());

			VideoStats out = sent.outboundVideo().get(0);
			VideoStats in = received.inboundVideo().get(0);
			assertEquals(List.of(video.id(), "video/VP8", 64, 48, "none"),
					List.of(out.trackId(), out.codec(), out.width(), out.height(), out.qualityLimitation()));
			// The inbound track id is that of the video track peer 1 received, not the sender's
			// id.
			assertEquals(List.of(Calls.ofKind(remote, MediaKind.VIDEO).id(), "video/VP8", 64, 48),
					List.of(in.trackId(), in.codec(), in.width(), in.height()));
			// A frame every 10 ms or more: at most 100 in the last second.
			assertTrue(out.framesPerSecond() > 10 && out.framesPerSecond() <= 101, "fps " + out.framesPerSecond());
			assertTrue(in.framesPerSecond() > 10 && in.framesPerSecond() <= 101, "fps " + in.framesPerSecond());

			AudioStats voice = received.inboundAudio().get(0);
			assertEquals(List.of(Calls.ofKind(remote, MediaKind.AUDIO).id(), "audio/opus"),
					List.of(voice.trackId(), voice.codec()));
			// More than 50 packets arrived, and there are at least 480 samples (10 ms at 48 kHz)
			// for each packet.
			assertTrue(voice.packetsReceived() > 50 && voice.totalSamplesReceived() >= voice.packetsReceived() * 480);
			// The level must be within 0.01 of 0.25.
			assertEquals(0.25, voice.audioLevel(), 0.01);
			assertEquals(List.of(audio.id(), "audio/opus"), List.of(sent.outboundAudio().get(0).trackId(),
					sent.outboundAudio().get(0).codec()));
		}
	}
}
