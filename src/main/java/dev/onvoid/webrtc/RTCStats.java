package dev.onvoid.webrtc;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * One statistics object of a {@link RTCStatsReport}, e.g. of a transport or a RTP stream.
 */
public class RTCStats {

	private final long timestampUs;

	private final RTCStatsType type;

	private final String id;

	/**
	 * Value types differ per attribute, so callers cast by member name.
	 */
	private final Map<String, Object> attributes;

	/**
	 * Creates a new statistics object.
	 *
	 * @param timestampUs the time the values were taken, in microseconds since the epoch
	 * @param type        the type of the object
	 * @param id          the id of the object, unique within a report and stable across reports
	 * @param attributes  the values, keyed by their W3C member names
	 */
	public RTCStats(long timestampUs, RTCStatsType type, String id,
			Map<String, Object> attributes) {
		this.timestampUs = timestampUs;
		this.type = type;
		this.id = id;
		// Copied in order and made read-only; a null map throws NullPointerException, while null
		// attribute values are kept.
		this.attributes = Collections.unmodifiableMap(new LinkedHashMap<>(attributes));
	}

	/**
	 * Returns the time the values were taken.
	 *
	 * @return the timestamp in microseconds since the epoch
	 */
	public long getTimestamp() {
		// The value is in microseconds; divide by 1000 for milliseconds, e.g. 2500000 µs is 2500
		// ms.
		return timestampUs;
	}

	/**
	 * Returns the type of the object.
	 *
	 * @return the statistics type
	 */
	public RTCStatsType getType() {
		return type;
	}

	/**
	 * Returns the id of the object.
	 *
	 * @return the id, unique within a report
	 */
	public String getId() {
		return id;
	}

	/**
	 * Returns the values of the object, e.g. {@code bytesSent} or {@code kind}.
	 *
	 * @return the values keyed by their W3C member names, as an unmodifiable map
	 */
	public Map<String, Object> getAttributes() {
		return attributes;
	}

	@Override
	public String toString() {
		return "RTCStats [timestamp=" + timestampUs + ", type=" + type + ", id=" + id
				+ ", attributes=" + attributes + "]";
	}

}
