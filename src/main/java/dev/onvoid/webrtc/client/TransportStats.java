package dev.onvoid.webrtc.client;

import java.time.Duration;

/**
 * A snapshot of the transport, the route the media takes between the two
 * peers.
 */
public final class TransportStats {

	/**
	 * Set by the code that builds the snapshot. The accessor reports it as given and does not
	 * derive it from the candidate type.
	 */
	private final boolean relayed;
	private final String id;
	private final String selectedCandidatePairId;
	private final String candidateType;
	private final Duration roundTripTime;

	private final long bytesSent;
	private final long bytesReceived;

	/**
	 * Package-private, so snapshots come only from inside the client package. Every field is
	 * final, which makes the snapshot immutable once built.
	 */
	TransportStats (String id, String selectedCandidatePairId, String candidateType,
			Duration roundTripTime, long bytesSent, long bytesReceived,
			boolean relayed) {
		this.relayed = relayed;
		this.id = id;
		this.selectedCandidatePairId = selectedCandidatePairId;
		this.candidateType = candidateType;
		this.roundTripTime = roundTripTime;
		this.bytesSent = bytesSent;
		this.bytesReceived = bytesReceived;
	}

	/**
	 * The identifier of this record in the report.
	 */
	public String id() {
		return id;
	}

	/**
	 * The id of the candidate pair in use.
	 */
	public String selectedCandidatePairId() {
		return selectedCandidatePairId;
	}

	/**
	 * The raw candidate type of the selected route.
	 */
	public String candidateType() {
		return candidateType;
	}

	/**
	 * The round-trip time of the selected route.
	 */
	public Duration roundTripTime() {
		return roundTripTime;
	}

	/**
	 * Counts the bytes sent on the selected route when the snapshot was taken. It is a running
	 * total and does not reset between snapshots.
	 */
	public long bytesSent() {
		return bytesSent;
	}

	/**
	 * Counts the bytes received on the selected route when the snapshot was taken. Like the sent
	 * count, it accumulates over the life of the transport.
	 */
	public long bytesReceived() {
		return bytesReceived;
	}

	/**
	 * Whether the media goes through a relay.
	 */
	public boolean relayed() {
		return relayed;
	}

	@Override
	public String toString () {
		// Leaves out the selected pair id and the relay flag. Two records that differ only in
		// those print the same.
		return "TransportStats[" + id + ", candidate=" + candidateType
				+ ", rtt=" + roundTripTime
				+ ", sent=" + bytesSent + " B, received=" + bytesReceived + " B]";
	}

}
