/*
 * Checks the JSON from diagnosticReport on a live call. It must carry only numbers and fixed
 * words, and none of the track label, address or identifier values. Two connected peers exchange
 * custom video until a frame is decoded at the far end, and then the sender's report is parsed and
 * checked field by field. A hand-built stats report with unknown or non-finite values then checks
 * how those values are mapped.
 */
package dev.onvoid.webrtc.client;

import dev.onvoid.webrtc.RTCStats;
import dev.onvoid.webrtc.RTCStatsReport;
import dev.onvoid.webrtc.RTCStatsType;
import org.junit.jupiter.api.Test;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class DiagnosticExportTest {

	@Test
	void exportHoldsOnlyNumbersAndFixedWords() throws Exception {
		try (WebRtc rtc = Calls.runtime()) {
			Peer[] peers = Calls.connected(rtc, PeerOptions.builder(), PeerOptions.builder());
			CompletableFuture<RemoteTrack> remote = new CompletableFuture<>();
			peers[1].onTrack(remote::complete);
			CustomVideo video = rtc.media().customVideo("secret-camera");
			peers[0].addTrack(video);
			CompletableFuture<Boolean> arrived = new CompletableFuture<>();
			// Pushes frames until the remote track arrives, then attaches a frame handler to the
			// track that is returned.
			Calls.pushUntil(video, 100, remote).asVideo().onFrame(frame -> arrived.complete(true));
			// Keeps pushing until the far end has decoded a frame.
			Calls.pushUntil(video, 100, arrived);
			// A first stats call is made and discarded, and more frames are pushed before the
			// report that is checked.
			Calls.await(peers[0].stats());
			Calls.push(video, 100);

			String json = Calls.await(peers[0].stats()).diagnosticReport();
			Map<?, ?> export = (Map<?, ?>) Json.parse(json);
			Map<?, ?> transport = (Map<?, ?>) ((List<?>) export.get("transports")).get(0);
			Map<?, ?> sent = (Map<?, ?>) ((List<?>) export.get("video")).get(0);
			assertEquals(1, ((Number) export.get("schemaVersion")).intValue());
			// The operating system is reported only as one of four fixed words.
			assertTrue(List.of("Windows", "macOS", "Linux", "other").contains(export.get("os")));
			assertEquals(List.of("HEALTHY", "host", true, "video/vp8", "none"), List.of(export.get("state"),
					transport.get("candidateType"), sent.get("outbound"), sent.get("codec"), sent.get("qualityLimitation")));
			// The track label "secret-camera", the loopback address and "T01" must not appear
			// anywhere in the JSON.
			assertFalse(json.contains("secret") || json.contains("127.0.0.1") || json.contains("T01"), json);

			// A single outbound video stat with an unlisted codec mime type, a NaN frame rate and
			// the limitation reason "thermal".
			RTCStatsReport odd = new RTCStatsReport(1, Map.of(
					"O", new RTCStats(1, RTCStatsType.OUTBOUND_RTP, "O", Map.of("kind", "video", "codecId", "C",
							"framesPerSecond", Double.NaN, "qualityLimitationReason", "thermal")),
					"C", new RTCStats(1, RTCStatsType.CODEC, "C", Map.of("mimeType", "video/x-secret"))));
			Map<?, ?> oddVideo = (Map<?, ?>) ((List<?>) ((Map<?, ?>) Json.parse(new StatsReader().read(odd)
					.diagnosticReport())).get("video")).get(0);
			// The unknown codec and the unknown reason both become "other", and the NaN frame rate
			// becomes null.
			assertEquals(Arrays.asList("other", null, "other"), Arrays.asList(oddVideo.get("codec"),
					oddVideo.get("framesPerSecond"), oddVideo.get("qualityLimitation")));
		}
	}
}
