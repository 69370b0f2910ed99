/*
 * Turns one WebRTC stats report into a PeerStats snapshot by walking every stat once. Transport
 * entries add up the byte totals and give each transport's round-trip time and relay flag. Inbound
 * RTP entries add packet counts and per-stream records, and RTP entries of kind video or audio
 * become VideoStats or AudioStats. Rates and recent loss come from the difference with the
 * previous distinct report, whose timestamp, byte totals and per-stream counts stay in fields, so
 * one instance holds a baseline and the order of its calls matters. The same DiagnosticsReader,
 * kept across calls, adds a diagnosis to each result.
 */
package dev.onvoid.webrtc.client;

import dev.onvoid.webrtc.RTCStats;
import dev.onvoid.webrtc.RTCStatsReport;
import dev.onvoid.webrtc.RTCStatsType;

import java.time.Duration;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Reads a Peer's {@link PeerStats} from an {@link RTCStatsReport}.
 *
 * It keeps the previous report to calculate the rates and the recent packet loss.
 */
final class StatsReader {

    /**
     * Fed with each report's timestamp, recent loss, sorted transports, raw stats and sorted
     * inbound audio.
     */
    private final DiagnosticsReader diagnostics = new DiagnosticsReader();

    /**
     * -1 means no report has been read yet, so the first report only sets the baseline and leaves
     * the rates and the recent loss at -1.
     */
    private long lastMicros = -1;
    private long lastBytesSent;
    private long lastBytesReceived;
    /**
     * Keyed by inbound RTP stat id, with the counts taken from the baseline report.
     */
    private Map<String, long[]> lastStreams = Collections.emptyMap(); // received, lost
    /**
     * The values last returned, given back unchanged when a report with the same timestamp is read
     * again; -1 means not known.
     */
    private long lastOutgoingBitrate = -1;
    private long lastIncomingBitrate = -1;
    private double lastRecentPacketLoss = -1;

    /**
     * Without pcm observations every AudioStats gets null and -1 for its last two fields.
     */
    PeerStats read(RTCStatsReport report) {
        return read(report, Collections.emptyMap());
    }

    /**
     * A report with a new timestamp moves the baseline; an older timestamp also moves it but
     * yields -1 rates and -1 recent loss.
     */
    PeerStats read(RTCStatsReport report, Map<String, long[]> pcm) {
        Map<String, RTCStats> stats = report.getStats();

        long bytesSent = 0;
        long bytesReceived = 0;
        long packetsReceived = 0;
        long packetsLost = 0;
        List<TransportStats> transports = new ArrayList<>();
        Map<String, long[]> streams = new HashMap<>();
        List<VideoStats> outbound = new ArrayList<>();
        List<VideoStats> inbound = new ArrayList<>();
        List<AudioStats> inboundAudio = new ArrayList<>();
        List<AudioStats> outboundAudio = new ArrayList<>();

        for (RTCStats stat : stats.values()) {
            Map<String, Object> m = stat.getAttributes();

            if (stat.getType() == RTCStatsType.TRANSPORT) {
                TransportStats transport = transport(stats, stat);

                bytesSent += transport.bytesSent();
                bytesReceived += transport.bytesReceived();
                transports.add(transport);

            } else if (stat.getType() == RTCStatsType.INBOUND_RTP) {
                long received = longValue(m.get("packetsReceived"));
                // A negative loss count is clamped to zero, so it never lowers the totals.
                long lost = Math.max(0, longValue(m.get("packetsLost")));

                packetsReceived += received;
                packetsLost += lost;
                // Kept by stat id so the next report can subtract this stream's counts.
                streams.put(stat.getId(), new long[] { received, lost });

                if ("video".equals(m.get("kind"))) {
                    // Inbound video takes its track id from its own stat and has no quality
                    // limitation reason.
                    inbound.add(video(stats, m, string(m.get("trackIdentifier")), null));

                } else if ("audio".equals(m.get("kind"))) {
                    inboundAudio.add(audio(stats, stat, m, pcm));
                }

            } else if (stat.getType() == RTCStatsType.OUTBOUND_RTP) {
                if ("video".equals(m.get("kind"))) {
                    // Outbound video finds its track id through the media source stat named by
                    // mediaSourceId; without that source the id is null.
                    RTCStats source = lookup(stats, m.get("mediaSourceId"));
                    String trackId = source == null ? null
                            : string(source.getAttributes().get("trackIdentifier"));

                    outbound.add(video(stats, m, trackId,
                            string(m.get("qualityLimitationReason"))));

                } else if ("audio".equals(m.get("kind"))) {
                    RTCStats source = lookup(stats, m.get("mediaSourceId"));
                    Map<String, Object> sourceAttributes = new HashMap<>();

                    if (source != null) {
                        sourceAttributes.putAll(source.getAttributes());
                    }
                    sourceAttributes.putAll(m);
                    // The media source's attributes, overridden by the stream's own.
                    outboundAudio.add(audio(stats, stat, sourceAttributes, Collections.emptyMap()));
                }
            }
        }

        // Sorted by id, null ids first, so the order does not depend on the map's iteration order
        // and inUse breaks ties the same way each time.
        transports.sort(Comparator.comparing(TransportStats::id, Comparator.nullsFirst(Comparator.naturalOrder())));

        long micros = report.getTimestamp();
        long outgoing = -1;
        long incoming = -1;
        double recentPacketLoss = -1;

        if (lastMicros >= 0 && micros == lastMicros) {
            // The same report read again, report what was calculated before.
            outgoing = lastOutgoingBitrate;
            incoming = lastIncomingBitrate;
            recentPacketLoss = lastRecentPacketLoss;

        } else {
            if (lastMicros >= 0 && micros > lastMicros) {
                // Example: timestamps 1_000_000 and 3_000_000 microseconds give 2.0 seconds, and
                // 500_000 more bytes sent give 500_000 * 8 / 2 = 2_000_000 bits per second.
                double seconds = (micros - lastMicros) / 1_000_000.0;

                outgoing = bitrate(bytesSent, lastBytesSent, seconds);
                incoming = bitrate(bytesReceived, lastBytesReceived, seconds);
                recentPacketLoss = recentPacketLoss(streams);
            }

            // This report becomes the baseline for the next rates.
            lastMicros = micros;
            lastBytesSent = bytesSent;
            lastBytesReceived = bytesReceived;
            lastStreams = streams;
            lastOutgoingBitrate = outgoing;
            lastIncomingBitrate = incoming;
            lastRecentPacketLoss = recentPacketLoss;
        }

        // Sorted by stat id for a stable order.
        inboundAudio.sort(Comparator.comparing(AudioStats::id));
        outboundAudio.sort(Comparator.comparing(AudioStats::id));

        // The report timestamp counts microseconds since the epoch.
        Instant timestamp = Instant.EPOCH.plus(micros, ChronoUnit.MICROS);
        PeerDiagnostics diagnosis = diagnostics.read(timestamp, recentPacketLoss, transports, stats, inboundAudio);

        return new PeerStats(
                timestamp,
                inUse(transports),
                Collections.unmodifiableList(transports),
                bytesSent,
                bytesReceived,
                outgoing,
                incoming,
                lossRate(packetsLost, packetsReceived),
                recentPacketLoss,
                Collections.unmodifiableList(outbound),
                Collections.unmodifiableList(inbound),
                report,
                Collections.unmodifiableList(inboundAudio),
                Collections.unmodifiableList(outboundAudio),
                diagnosis);
    }

    private static TransportStats transport(Map<String, RTCStats> stats, RTCStats stat) {
        Map<String, Object> m = stat.getAttributes();
        // With no selected pair id nothing is looked up, so round-trip time and local candidate
        // type stay null and the transport is not relayed.
        String pairId = string(m.get("selectedCandidatePairId"));
        RTCStats pair = lookup(stats, pairId);
        Duration roundTripTime = null;
        String localCandidateType = null;
        boolean relayed = false;

        if (pair != null) {
            Object rtt = pair.getAttributes().get("currentRoundTripTime");

            if (rtt instanceof Number) {
                // currentRoundTripTime is in seconds; 0.025 becomes 25_000_000 nanoseconds.
                roundTripTime = Duration.ofNanos((long) (((Number) rtt).doubleValue() * 1e9));
            }

            RTCStats local = lookup(stats, pair.getAttributes().get("localCandidateId"));
            RTCStats remote = lookup(stats, pair.getAttributes().get("remoteCandidateId"));

            relayed = remote != null && "relay".equals(remote.getAttributes().get("candidateType"));
            if (local != null) {
                localCandidateType = string(local.getAttributes().get("candidateType"));
            }
        }

        return new TransportStats(
                stat.getId(),
                pairId,
                localCandidateType,
                roundTripTime,
                longValue(m.get("bytesSent")),
                longValue(m.get("bytesReceived")),
                relayed || "relay".equals(localCandidateType));
    }

    /**
     * Picks, among transports with a selected pair, the one with the most bytes sent plus
     * received; a tie keeps the earlier one in sorted order, and the result is null when no
     * transport has a pair.
     */
    private static TransportStats inUse(List<TransportStats> transports) {
        TransportStats result = null;

        for (TransportStats transport : transports) {
            // Skips the transports without a selected candidate pair.
            if (transport.selectedCandidatePairId() == null) {
                continue;
            }
            if (result == null || bytes(transport) > bytes(result)) {
                result = transport;
            }
        }
        return result;
    }

    private static long bytes(TransportStats transport) {
        return transport.bytesSent() + transport.bytesReceived();
    }

    private double recentPacketLoss(Map<String, long[]> streams) {
        long packets = 0;
        long lost = 0;

        for (Map.Entry<String, long[]> stream : streams.entrySet()) {
            long[] now = stream.getValue();
            long[] before = lastStreams.get(stream.getKey());

            // A stream new since the baseline, or whose received count went down, counts in full
            // instead of as a difference.
            if (before == null || now[0] < before[0]) {
                packets += now[0];
                lost += now[1];

            } else {
                // Example: before {100, 2} and now {150, 5} add 50 packets and 3 lost.
                packets += now[0] - before[0];
                lost += Math.max(0, now[1] - before[1]);
            }
        }
        // With the example above this gives 3 / (50 + 3), about 0.057.
        return lossRate(lost, packets);
    }

    /**
     * Loss is a share of all packets, received plus lost, and 0 when there are none, so no
     * division by zero occurs.
     */
    private static double lossRate(long lost, long received) {
        long total = received + lost;

        return total == 0 ? 0 : (double) lost / total;
    }

    private static long bitrate(long bytes, long lastBytes, double seconds) {
        // A byte count that went down gives -1 instead of a negative rate.
        return bytes < lastBytes ? -1 : (long) (((bytes - lastBytes) * 8) / seconds);
    }

    private static VideoStats video(Map<String, RTCStats> stats, Map<String, Object> m, String trackId,
            String qualityLimitation) {
        RTCStats codec = lookup(stats, m.get("codecId"));

        // A missing width, height or frame rate reads as 0.
        return new VideoStats(
                trackId,
                codec == null ? null : string(codec.getAttributes().get("mimeType")),
                (int) longValue(m.get("frameWidth")),
                (int) longValue(m.get("frameHeight")),
                doubleValue(m.get("framesPerSecond")),
                qualityLimitation);
    }

    private static AudioStats audio(Map<String, RTCStats> stats, RTCStats stat, Map<String, Object> m,
            Map<String, long[]> pcm) {
        RTCStats codec = lookup(stats, m.get("codecId"));
        String trackId = string(m.get("trackIdentifier"));
        Double jitterSeconds = optionalDouble(m.get("jitter"));
        // A level above 1 is out of range and dropped.
        Double audioLevel = optionalDouble(m.get("audioLevel"));

        if (audioLevel != null && audioLevel > 1) {
            audioLevel = null;
        }

        // The pcm entry is keyed by track id, as {generation, callbacks}, and becomes the last two
        // AudioStats fields. A missing entry gives null and -1.
        long[] observed = pcm.get(trackId);

        return new AudioStats(
                stat.getId(),
                trackId,
                codec == null ? null : string(codec.getAttributes().get("mimeType")),
                optionalLong(m.get("packetsReceived")),
                jitterSeconds == null ? null : Duration.ofNanos((long) (jitterSeconds * 1e9)),
                optionalLong(m.get("concealedSamples")),
                optionalLong(m.get("concealmentEvents")),
                audioLevel,
                optionalLong(m.get("totalSamplesReceived")),
                observed == null ? null : observed[1],
                observed == null ? -1 : observed[0]);
    }

    /**
     * Non-numbers and negative values both become null, so an absent count and an invalid one look
     * the same.
     */
    private static Long optionalLong(Object value) {
        return value instanceof Number && ((Number) value).longValue() >= 0
                ? ((Number) value).longValue()
                : null;
    }

    private static Double optionalDouble(Object value) {
        if (!(value instanceof Number)) {
            return null;
        }

        double d = ((Number) value).doubleValue();
        // NaN, infinities and negative values become null.
        return Double.isFinite(d) && d >= 0 ? d : null;
    }

    /**
     * Ids are matched through toString, so any non-null id object works as a key; a null id gives
     * null.
     */
    private static RTCStats lookup(Map<String, RTCStats> stats, Object id) {
        return id == null ? null : stats.get(id.toString());
    }

    /**
     * Non-numbers, null included, read as 0.
     */
    private static long longValue(Object value) {
        return value instanceof Number ? ((Number) value).longValue() : 0;
    }

    private static double doubleValue(Object value) {
        return value instanceof Number ? ((Number) value).doubleValue() : 0;
    }

    private static String string(Object value) {
        return value == null ? null : value.toString();
    }
}
