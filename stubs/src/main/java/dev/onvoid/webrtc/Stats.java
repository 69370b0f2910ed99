// Stand-in for the native engine's statistics: reports computed from what the stand-in carried.
// The media pipeline calls the counting methods below as it sends and receives.
package dev.onvoid.webrtc;

import dev.onvoid.webrtc.media.MediaStreamTrack;
import dev.onvoid.webrtc.media.MediaType;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.ArrayDeque;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Builds the statistics reports of a connection, with ids that stay the same across reports.
 */
final class Stats {

	/** The samples of a lost audio packet with nothing decoded before it: 10 ms at 48 kHz. */
	private static final int DEFAULT_FRAMES = 480;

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
				// The round-trip time is a fixed 1 ms here, and the pair is always reported as
				// nominated and succeeded, unlike the native engine, which measures and tracks
				// these through its ICE checks.
				add(stats, timestamp, RTCStatsType.CANDIDATE_PAIR, "CP01", Map.of("localCandidateId", "I01L",
						"remoteCandidateId", "I01R", "currentRoundTripTime", 0.001, "nominated", true,
						"state", "succeeded"));
				add(stats, timestamp, RTCStatsType.LOCAL_CANDIDATE, "I01L", Map.of("candidateType",
						connection.localType));
				add(stats, timestamp, RTCStatsType.REMOTE_CANDIDATE, "I01R", Map.of("candidateType",
						connection.remoteType));
			}

			add(stats, timestamp, RTCStatsType.TRANSPORT, "T01", transport);

			for (Transceiver t : connection.transceivers) {
				if (t.mid != null) {
					outbound(stats, timestamp, t);
					inbound(stats, timestamp, t);
				}
			}
		}

		return new RTCStatsReport(timestamp, stats);
	}

	/** The outbound-rtp entry of a transceiver that sent, with its media source and codec. */
	private static void outbound(Map<String, RTCStats> stats, long timestamp, Transceiver t) {
		if (t.packetsSent == 0) {
			return;
		}

		boolean video = t.kind == MediaType.VIDEO;
		String suffix = (video ? "V" : "A") + t.mid;
		Map<String, Object> m = new LinkedHashMap<>();
		m.put("ssrc", t.ssrc);
		m.put("kind", t.kindName());
		m.put("mid", t.mid);
		m.put("packetsSent", t.packetsSent);
		m.put("bytesSent", t.bytesSent);
		m.put("codecId", codec(stats, timestamp, t.sendMime));
		MediaStreamTrack track = t.tapped != null ? t.tapped : t.track;

		if (track != null) {
			Map<String, Object> source = new LinkedHashMap<>();
			source.put("kind", t.kindName());
			source.put("trackIdentifier", track.getId());

			if (!video) {
				source.put("audioLevel", t.sentAudioLevel);
			}

			add(stats, timestamp, RTCStatsType.MEDIA_SOURCE, "S" + suffix, source);
			m.put("mediaSourceId", "S" + suffix);
		}

		if (video) {
			m.put("framesEncoded", t.framesSent);
			m.put("frameWidth", t.sentWidth);
			m.put("frameHeight", t.sentHeight);
			m.put("framesPerSecond", (double) recent(t.sentFrameTimes));
			// Only cpu or none is reported here, while the native engine can also report bandwidth
			// or other.
			m.put("qualityLimitationReason", EngineControl.cpuLimited ? "cpu" : "none");
		}

		add(stats, timestamp, RTCStatsType.OUTBOUND_RTP, "OT01" + suffix, m);
	}

	/** The inbound-rtp entry of a transceiver that received, with its codec. */
	private static void inbound(Map<String, RTCStats> stats, long timestamp, Transceiver t) {
		if (t.packetsReceived + t.packetsLost == 0) {
			return;
		}

		Map<String, Object> m = new LinkedHashMap<>();
		m.put("ssrc", t.remoteSsrc);
		m.put("kind", t.kindName());
		m.put("mid", t.mid);
		m.put("trackIdentifier", t.receiverTrack.getId());
		m.put("packetsReceived", t.packetsReceived);
		m.put("packetsLost", t.packetsLost);
		m.put("bytesReceived", t.bytesReceived);
		m.put("jitter", t.jitter);

		if (t.receivedMime != null) {
			m.put("codecId", codec(stats, timestamp, t.receivedMime));
		}

		if (t.kind == MediaType.VIDEO) {
			m.put("framesDecoded", t.framesDecoded);
			m.put("framesDropped", t.framesDropped);

			if (t.framesDecoded > 0) {
				m.put("frameWidth", t.frameWidth);
				m.put("frameHeight", t.frameHeight);
				m.put("framesPerSecond", (double) recent(t.frameTimes));
			}
		}
		else {
			m.put("concealedSamples", t.concealedSamples);
			m.put("concealmentEvents", t.concealmentEvents);
			m.put("totalSamplesReceived", t.samplesReceived + t.concealedSamples);
			m.put("audioLevel", t.audioLevel);
		}

		add(stats, timestamp, RTCStatsType.INBOUND_RTP, "IT01" + (t.kind == MediaType.VIDEO ? "V" : "A") + t.mid, m);
	}

	/** Adds the codec entry of a MIME type, and returns its id. */
	private static String codec(Map<String, RTCStats> stats, long timestamp, String mime) {
		String id = "CO" + mime.replace('/', '_');
		add(stats, timestamp, RTCStatsType.CODEC, id, Map.of("mimeType", mime));
		return id;
	}

	private static void add(Map<String, RTCStats> stats, long timestamp, RTCStatsType type, String id,
			Map<String, Object> attributes) {
		stats.put(id, new RTCStats(timestamp, type, id, attributes));
	}

	private static synchronized long timestamp() {
		last = Math.max(last + 1, ChronoUnit.MICROS.between(Instant.EPOCH, Instant.now()));
		return last;
	}

	// === counting, called by the media pipeline under Ice.LOCK ==============================

	/** Counts a video frame encoded at that size. */
	static void videoSent(Transceiver t, int width, int height) {
		t.sentWidth = width;
		t.sentHeight = height;
		frame(t.sentFrameTimes);
	}

	/** Keeps the level of the audio sent. */
	static void audioSent(Transceiver t, byte[] pcm, int length) {
		t.sentAudioLevel = level(pcm, length);
	}

	/** Counts a video frame decoded, for the frame rate. */
	static void frame(ArrayDeque<Long> times) {
		times.add(System.nanoTime());
		recent(times);
	}

	/** Counts decoded audio and keeps its level. */
	static void audioReceived(Transceiver t, byte[] pcm, int frames) {
		t.audioLevel = level(pcm, pcm.length);
		t.lastAudioFrames = frames;
	}

	/** Counts audio that could not be decoded or was lost: the receiver conceals its samples. */
	static void concealed(Transceiver t) {
		if (t.kind == MediaType.AUDIO) {
			t.concealedSamples += t.lastAudioFrames > 0 ? t.lastAudioFrames : DEFAULT_FRAMES;
			t.concealmentEvents++;
		}
	}

	/** Updates the interarrival jitter (RFC 3550) with a frame's capture time and its arrival. */
	static void arrived(Transceiver t, long timestampNs) {
		long transit = System.nanoTime() - timestampNs;

		if (t.lastTransit != Long.MIN_VALUE) {
			double difference = Math.abs(transit - t.lastTransit) / 1e9;
			t.jitter += (difference - t.jitter) / 16;
		}

		t.lastTransit = transit;
	}

	/** The number of frames in the last second, dropping the older times. */
	private static int recent(ArrayDeque<Long> times) {
		long since = System.nanoTime() - 1_000_000_000L;

		while (!times.isEmpty() && times.peekFirst() - since < 0) {
			times.removeFirst();
		}

		return times.size();
	}

	/** The peak of 16 bit samples in the native byte order, from 0 to 1. */
	private static double level(byte[] pcm, int length) {
		ByteBuffer samples = ByteBuffer.wrap(pcm, 0, length - length % 2).order(ByteOrder.nativeOrder());
		int peak = 0;

		while (samples.remaining() >= 2) {
			peak = Math.max(peak, Math.abs(samples.getShort()));
		}

		return Math.min(1, peak / 32767.0);
	}
}
