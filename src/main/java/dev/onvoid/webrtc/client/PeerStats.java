package dev.onvoid.webrtc.client;

import dev.onvoid.webrtc.RTCStatsReport;

import java.time.Duration;
import java.time.Instant;
import java.util.List;

/**
 * One statistics observation of a {@link Peer}, with the numbers most applications want extracted from the
 * report. The whole report is kept, so every stat without a typed accessor here is available through
 * {@link #report()}.
 */
public final class PeerStats {

    private final Instant timestamp;
    private final TransportStats transport;
    private final List<TransportStats> transports;
    private final long bytesSent;
    private final long bytesReceived;
    private final long outgoingBitrate;
    private final long incomingBitrate;
    private final double packetLoss;
    private final double recentPacketLoss;
    private final List<VideoStats> outboundVideo;
    private final List<VideoStats> inboundVideo;
    private final List<AudioStats> inboundAudio;
    private final List<AudioStats> outboundAudio;
    private final PeerDiagnostics diagnostics;
    private final RTCStatsReport report;

    /**
     * The report argument sits between the video and audio lists, unlike the field order; callers
     * must match this parameter order.
     */
    PeerStats(Instant timestamp, TransportStats transport, List<TransportStats> transports,
            long bytesSent, long bytesReceived, long outgoingBitrate, long incomingBitrate, double packetLoss,
            double recentPacketLoss, List<VideoStats> outboundVideo, List<VideoStats> inboundVideo,
            RTCStatsReport report, List<AudioStats> inboundAudio, List<AudioStats> outboundAudio,
            PeerDiagnostics diagnostics) {

        this.timestamp = timestamp;
        // Lists are stored as given, not copied, so their mutability is the caller's.
        this.inboundAudio = inboundAudio;
        this.outboundAudio = outboundAudio;
        this.diagnostics = diagnostics;
        this.transport = transport;
        this.transports = transports;
        this.bytesSent = bytesSent;
        this.bytesReceived = bytesReceived;
        this.outgoingBitrate = outgoingBitrate;
        this.incomingBitrate = incomingBitrate;
        this.packetLoss = packetLoss;
        this.recentPacketLoss = recentPacketLoss;
        this.outboundVideo = outboundVideo;
        this.inboundVideo = inboundVideo;
        this.report = report;
    }

    /**
     * The moment the underlying report was taken.
     *
     * @return the timestamp
     */
    public Instant timestamp() {
        return timestamp;
    }

    /**
     * The nominated candidate pair as one unit. {@link #candidateType()} and {@link #roundTripTime()} are flat
     * views of it.
     *
     * @return the transport statistics, or {@code null} if there is none
     */
    public TransportStats transport() {
        // Null when the report holds no nominated candidate pair.
        return transport;
    }

    /**
     * All candidate pairs of this observation.
     *
     * @return the transports
     */
    public List<TransportStats> transports() {
        return transports;
    }

    /**
     * The type of the local ICE candidate of the nominated pair — {@code host}, {@code srflx}, {@code prflx}
     * or {@code relay}. {@code relay} means the traffic crosses a TURN server.
     *
     * @return the candidate type, or {@code null} without a transport
     */
    public String candidateType() {
        return transport == null ? null : transport.candidateType();
    }

    /**
     * The round-trip time of the nominated candidate pair.
     *
     * @return the round-trip time, or {@code null} without a transport
     */
    public Duration roundTripTime() {
        return transport == null ? null : transport.roundTripTime();
    }

    /**
     * Total bytes sent.
     *
     * @return the byte count
     */
    public long bytesSent() {
        return bytesSent;
    }

    /**
     * Total bytes received.
     *
     * @return the byte count
     */
    public long bytesReceived() {
        return bytesReceived;
    }

    /**
     * The send rate, in bit/s.
     *
     * @return the rate in bit/s
     */
    public long outgoingBitrate() {
        return outgoingBitrate;
    }

    /**
     * The receive rate, in bit/s.
     *
     * @return the rate in bit/s
     */
    public long incomingBitrate() {
        return incomingBitrate;
    }

    /**
     * The fraction of media packets lost over the whole lifetime of the streams; see {@link #recentPacketLoss()}
     * for what happens <i>now</i>.
     *
     * @return the fraction lost, 0–1
     */
    public double packetLoss() {
        return packetLoss;
    }

    /**
     * The fraction of packets lost recently.
     *
     * @return the fraction lost recently, 0–1
     */
    public double recentPacketLoss() {
        return recentPacketLoss;
    }

    /**
     * All video encodings this peer sends.
     *
     * @return the outbound video
     */
    public List<VideoStats> outboundVideo() {
        return outboundVideo;
    }

    /**
     * All video streams this peer receives.
     *
     * @return the inbound video
     */
    public List<VideoStats> inboundVideo() {
        return inboundVideo;
    }

    /**
     * The complete raw report, for anything the typed accessors of {@link PeerStats} do not cover.
     *
     * @return the raw report
     */
    public RTCStatsReport report() {
        return report;
    }

    /**
     * All audio streams this peer receives.
     *
     * @return the inbound audio
     */
    public List<AudioStats> inboundAudio() {
        return inboundAudio;
    }

    /**
     * All audio streams this peer sends.
     *
     * @return the outbound audio
     */
    public List<AudioStats> outboundAudio() {
        return outboundAudio;
    }

    /**
     * Diagnostic findings about the connection.
     *
     * @return the diagnostics
     */
    public PeerDiagnostics diagnostics() {
        return diagnostics;
    }

    /**
     * This observation as a machine-readable JSON document, for logs, dashboards and remote diagnostics.
     *
     * @return the JSON document
     */
    public String diagnosticReport() {
        return DiagnosticExport.json(this);
    }

    @Override
    public String toString() {
        // Audio lists and diagnostics are left out of this summary, but the JSON report from
        // diagnosticReport() covers them.
        return "PeerStats[candidate=" + candidateType() + ", rtt=" + roundTripTime()
                + ", sent=" + bytesSent + " B, received=" + bytesReceived + " B"
                + ", out=" + outgoingBitrate + " bps, in=" + incomingBitrate + " bps"
                + ", loss=" + packetLoss + ", recentLoss=" + recentPacketLoss
                + ", transports=" + transports
                + ", outboundVideo=" + outboundVideo + ", inboundVideo=" + inboundVideo + "]";
    }
}
