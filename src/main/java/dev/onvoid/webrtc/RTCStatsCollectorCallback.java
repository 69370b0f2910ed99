package dev.onvoid.webrtc;

/**
 * Receives the statistics report of a peer connection.
 */
@FunctionalInterface
public interface RTCStatsCollectorCallback {

	/**
	 * Called when the statistics report is ready.
	 *
	 * @param report the statistics report
	 */
	void onStatsDelivered(RTCStatsReport report);

}
