package dev.onvoid.webrtc.client;

import java.time.Instant;
import java.util.Collections;
import java.util.EnumSet;
import java.util.Set;

/**
 * One health report of a peer over the conditions observed so far.
 */
public final class PeerDiagnostics {

	/**
	 * <b>OBSERVING</b> while nothing was measured yet and no problem was detected.<br>
	 * <b>HEALTHY</b> once measured and no problem was detected so far.<br>
	 * <b>DEGRADED</b> as soon as any problem was detected during the observation.
	 */
	public enum State {

		OBSERVING, HEALTHY, DEGRADED
	}

	private final Instant timestamp;

	private final State state;

	private final Set<QualityCondition> conditions;

	PeerDiagnostics(Instant timestamp, boolean measured, Set<QualityCondition> conditions) {
		this.timestamp = timestamp;
		// EnumSet.copyOf rejects an empty non-EnumSet collection, hence the separate empty case;
		// the copy keeps later changes to the argument out of this report.
		this.conditions = Collections.unmodifiableSet(conditions.isEmpty()
				? EnumSet.noneOf(QualityCondition.class)
				: EnumSet.copyOf(conditions));
		// Any problem condition decides DEGRADED regardless of whether anything was measured.
		state = conditions.stream().anyMatch(QualityCondition::isProblem)
				? State.DEGRADED
				: measured ? State.HEALTHY : State.OBSERVING;
	}

	/**
	 * @return when this report was evaluated
	 */
	public Instant timestamp() {
		return timestamp;
	}

	/**
	 * @return the health state
	 */
	public State state() {
		return state;
	}

	/**
	 * @return all conditions observed so far, from informational up to problem
	 */
	public Set<QualityCondition> conditions() {
		return conditions;
	}

	@Override
	public String toString() {
		return state + " " + conditions;
	}
}
