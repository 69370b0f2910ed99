package dev.onvoid.webrtc;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A snapshot of the statistics of a peer connection.
 */
public class RTCStatsReport {

	private final long timestampUs;

	private final Map<String, RTCStats> stats;

	/**
	 * Creates a new report.
	 *
	 * @param timestampUs the time the report was made, in microseconds since the epoch
	 * @param stats       the statistics objects, keyed by their id
	 */
	public RTCStatsReport(long timestampUs, Map<String, RTCStats> stats) {
		this.timestampUs = timestampUs;
		// Copied in the caller's order, so later changes to the given map don't show; keys aren't
		// checked against each object's id.
		this.stats = Collections.unmodifiableMap(new LinkedHashMap<>(stats));
	}

	/**
	 * Returns the time the report was made.
	 *
	 * @return the timestamp in microseconds since the epoch
	 */
	public long getTimestamp() {
		// Microseconds, not the milliseconds of System.currentTimeMillis.
		return timestampUs;
	}

	/**
	 * Returns the statistics objects of the report.
	 *
	 * @return the statistics objects keyed by their id, as an unmodifiable map
	 */
	public Map<String, RTCStats> getStats() {
		return stats;
	}

	@Override
	public String toString() {
		return "RTCStatsReport [timestamp=" + timestampUs + ", stats=" + stats + "]";
	}

}
