// Stand-in for the native engine's statistics: reports computed from what the stand-in carried.
package dev.onvoid.webrtc;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Builds the statistics reports of a connection.
 */
final class Stats {

	/** The last timestamp given, so that timestamps strictly increase. */
	private static long last;

	private Stats() {
	}

	static RTCStatsReport report(RTCPeerConnection connection) {
		long timestamp = timestamp();
		Map<String, RTCStats> stats = new LinkedHashMap<>();

		synchronized (Ice.LOCK) {
			Map<String, Object> transport = new LinkedHashMap<>();
			transport.put("bytesSent", connection.bytesSent);
			transport.put("bytesReceived", connection.bytesReceived);

			if (connection.peer != null) {
				transport.put("selectedCandidatePairId", "CP01");
				add(stats, timestamp, RTCStatsType.CANDIDATE_PAIR, "CP01", Map.of("localCandidateId", "I01L",
						"remoteCandidateId", "I01R", "currentRoundTripTime", 0.001, "nominated", true,
						"state", "succeeded"));
				add(stats, timestamp, RTCStatsType.LOCAL_CANDIDATE, "I01L", Map.of("candidateType",
						connection.localType));
				add(stats, timestamp, RTCStatsType.REMOTE_CANDIDATE, "I01R", Map.of("candidateType",
						connection.remoteType));
			}

			add(stats, timestamp, RTCStatsType.TRANSPORT, "T01", transport);
		}

		return new RTCStatsReport(timestamp, stats);
	}

	private static void add(Map<String, RTCStats> stats, long timestamp, RTCStatsType type, String id,
			Map<String, Object> attributes) {
		stats.put(id, new RTCStats(timestamp, type, id, attributes));
	}

	private static synchronized long timestamp() {
		last = Math.max(last + 1, System.currentTimeMillis() * 1000);
		return last;
	}
}
