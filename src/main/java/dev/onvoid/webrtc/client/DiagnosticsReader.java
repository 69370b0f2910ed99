package dev.onvoid.webrtc.client;

import dev.onvoid.webrtc.RTCStats;
import dev.onvoid.webrtc.RTCStatsType;

import java.time.Duration;
import java.time.Instant;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

/**
 * Interprets successive statistics readings and returns a deterministic diagnosis.
 *
 * <p>
 * A condition changes state only after at least three measurements spanning at least three seconds, with no more than
 * five seconds between consecutive reports. High packet loss starts at a loss rate of at least 5% and ends at 2% or
 * below; a rate between the two keeps the current state. A CPU-limited outbound video stream is tracked per stream
 * from its quality limitation reason. Inbound audio streams whose packets grow while their PCM callbacks do not are
 * tracked per stream, and reset whenever the track identifier or the PCM generation changes. Evidence that cannot be
 * determined clears the condition immediately.
 * </p>
 *
 * <p>
 * If the reports stop, go back in time, or leave a gap longer than five seconds, all pending evidence and retained
 * audio counters are reset. A relayed transport produces a TURN warning immediately.
 * </p>
 *
 * <p>
 * The state is not thread-safe; an instance must be used by one thread at a time. No logging is performed.
 * </p>
 */
final class DiagnosticsReader {

    static final Duration WINDOW = Duration.ofSeconds(3);

    static final Duration MAX_GAP = Duration.ofSeconds(5);

    static final int MIN_SAMPLES = 3;

    static final double LOSS_ENTER = 0.05;

    static final double LOSS_EXIT = 0.02;

    /**
     * Tracks one condition: its confirmed state, plus the start time and count of the evidence
     * that contradicts it.
     */
    private static final class Gate {

        boolean active;

        Instant since;

        int count;
    }

    private final Map<String, Gate> gates = new HashMap<>();

    private Map<String, AudioStats> lastAudio = new HashMap<>();

    private Instant lastTime;

    private PeerDiagnostics last;

    /**
     * Extracts the conditions from a statistics snapshot.
     *
     * <p>
     * A timestamp equal to the previous one returns the previous diagnosis without advancing the windows. An older
     * timestamp resets the evidence like a gap.
     * </p>
     *
     * @param time the timestamp of the report.
     * @param packetLoss the packet loss rate.
     * @param transports the transport path diagnostic fields.
     * @param stats the complete report of WebRTC Stats.
     * @param audio the inbound audio diagnostic fields.
     *
     * @return the conditions extracted from the successive reports.
     *
     * @throws NullPointerException when the timestamp is missing.
     */
    PeerDiagnostics read(Instant time, double packetLoss, List<TransportStats> transports,
            Map<String, RTCStats> stats, List<AudioStats> audio) {
        // A repeated timestamp would add a sample with no elapsed time, so the cached diagnosis is
        // returned instead.
        if (time.equals(lastTime)) {
            return last;
        }

        // Continuous only when time moves forward by at most MAX_GAP; the first report, a step
        // back in time or a longer gap clears all evidence.
        boolean continuous = lastTime != null && time.isAfter(lastTime) && Duration.between(lastTime, time).compareTo(MAX_GAP) <= 0;
        if (!continuous) {
            gates.clear();
            lastAudio.clear();
        }
        Set<String> seen = new HashSet<>();
        Set<QualityCondition> conditions = EnumSet.noneOf(QualityCondition.class);
        // For example, 0.03 lies between LOSS_EXIT and LOSS_ENTER and gives null evidence; the
        // deadband flag then keeps the state instead of clearing it.
        Boolean lossEvidence = !continuous || !Double.isFinite(packetLoss) || packetLoss < 0 ? null :
                packetLoss >= LOSS_ENTER ? Boolean.TRUE : packetLoss <= LOSS_EXIT ? Boolean.FALSE : null;
        update("loss", QualityCondition.HIGH_PACKET_LOSS, lossEvidence, time, seen, conditions,
                packetLoss > LOSS_EXIT && packetLoss < LOSS_ENTER && continuous);
        for (RTCStats entry : stats.values()) {
            Map<String, Object> values = entry.getAttributes();
            if (entry.getType() == RTCStatsType.OUTBOUND_RTP && "video".equals(values.get("kind"))) {
                Object reason = values.get("qualityLimitationReason");
                // The gate key holds the stats id, so each outbound video stream is confirmed
                // separately.
                update("cpu:" + entry.getId(), QualityCondition.VIDEO_CPU_LIMITED,
                        "cpu".equals(reason) ? Boolean.TRUE : "none".equals(reason) || "bandwidth".equals(reason) || "other".equals(reason) ?
                                Boolean.FALSE : null, time, seen, conditions, false);
            }
        }
        Map<String, AudioStats> nextAudio = new HashMap<>();
        for (AudioStats now : audio) {
            AudioStats before = lastAudio.get(now.id());
            Boolean stalled = null;
            // Stall evidence needs the same track and PCM generation and counters that did not go
            // backwards; otherwise it is null, which clears the gate.
            if (before != null && now.packetsReceived() != null && before.packetsReceived() != null
                    && now.pcmCallbacks() != null && before.pcmCallbacks() != null && now.pcmGeneration == before.pcmGeneration
                    && Objects.equals(now.trackId(), before.trackId())
                    && now.packetsReceived() >= before.packetsReceived() && now.pcmCallbacks() >= before.pcmCallbacks()) {
                // For example, packets rising from 100 to 150 while PCM callbacks stay at 40
                // counts as stalled.
                stalled = now.packetsReceived() > before.packetsReceived() && now.pcmCallbacks().equals(before.pcmCallbacks());
            }
            update("pcm:" + now.id(), QualityCondition.AUDIO_PACKETS_WITHOUT_PCM, stalled, time, seen, conditions, false);
            nextAudio.put(now.id(), now);
        }
        // Gates of streams absent from this report are dropped, so a returning stream starts over.
        gates.keySet().retainAll(seen);
        if (transports.stream().anyMatch(TransportStats::relayed)) {
            conditions.add(QualityCondition.TURN_IN_USE);
        }
        lastAudio = nextAudio;
        lastTime = time;
        // A diagnosis is marked valid only when continuous and the report is not empty.
        last = new PeerDiagnostics(time, continuous && !stats.isEmpty(), conditions);
        return last;
    }

    private void update(String key, QualityCondition condition, Boolean evidence, Instant time, Set<String> seen,
            Set<QualityCondition> conditions, boolean deadband) {
        seen.add(key);
        Gate gate = gates.computeIfAbsent(key, ignored -> new Gate());
        // In the deadband the pending count restarts but the active state is kept.
        if (deadband) {
            gate.since = null;
            gate.count = 0;
        }
        else if (evidence == null) {
            gate.active = false;
            gate.since = null;
            gate.count = 0;
        }
        else if (evidence == gate.active) {
            gate.since = null;
            gate.count = 0;
        }
        else {
            if (gate.since == null) {
                gate.since = time;
            }
            gate.count++;
            // Both conditions are needed: at least three samples and at least three seconds since
            // the first contradicting sample.
            if (gate.count >= MIN_SAMPLES && Duration.between(gate.since, time).compareTo(WINDOW) >= 0) {
                gate.active = evidence;
                gate.since = null;
                gate.count = 0;
            }
        }
        if (gate.active) {
            conditions.add(condition);
        }
    }
}
