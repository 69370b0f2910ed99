package dev.onvoid.webrtc.internal;

import java.time.Duration;
import java.util.Objects;

/**
 * The conversion of timeouts to the units of the native API.
 * <p>
 * Timeouts are converted by rounding up the request of the caller and saturating at
 * {@link Long#MAX_VALUE}, so no caller input yields an overflow.
 */
public final class Timeouts {

	private Timeouts() {
	}

	/**
	 * Requires a timeout that is useful as a wait deadline. The timeout is meant as the longest a
	 * method waits, therefore zero is not one: it is rejected just like a negative timeout.
	 *
	 * @return the timeout
	 * @throws IllegalArgumentException unless positive.
	 */
	public static Duration requirePositive(Duration timeout, String name) {
		Objects.requireNonNull(timeout, name);

		// Zero is rejected here, while requireNonNegative accepts it.
		if (timeout.isNegative() || timeout.isZero()) {
			throw new IllegalArgumentException("The " + name + " must be positive, got " + timeout);
		}

		return timeout;
	}

	/**
	 * Requires a timeout zero or more.
	 *
	 * @return the timeout
	 * @throws IllegalArgumentException if negative.
	 */
	public static Duration requireNonNegative(Duration timeout, String name) {
		Objects.requireNonNull(timeout, name);

		if (timeout.isNegative()) {
			throw new IllegalArgumentException("The " + name + " must not be negative, got " + timeout);
		}

		return timeout;
	}

	/**
	 * The timeout in milliseconds, rounded up.
	 *
	 * @return the timeout in ms, a fraction of a millisecond rounded up.
	 * @throws IllegalArgumentException if negative.
	 */
	public static long toMillis(Duration timeout) {
		return ceil(timeout, 1_000_000);
	}

	/**
	 * The timeout in microseconds, rounded up.
	 *
	 * @return the timeout in μs, a fraction of a microsecond rounded up.
	 * @throws IllegalArgumentException if negative.
	 */
	public static long toMicros(Duration timeout) {
		return ceil(timeout, 1000);
	}

	private static long ceil(Duration timeout, long unitNanos) {
		if (timeout.isNegative()) {
			throw new IllegalArgumentException("The timeout must not be negative, got " + timeout);
		}

		// 1000 units per second for milliseconds, 1,000,000 for microseconds.
		long perSecond = 1_000_000_000 / unitNanos;
		// Example: 1.5 µs as milliseconds has nano 1500, and (1500 + 999999) / 1000000 = 1.
		long fraction = (timeout.getNano() + unitNanos - 1) / unitNanos;	// < perSecond
		long seconds = timeout.getSeconds();

		// This is the overflow test for seconds * perSecond + fraction, checked without computing
		// it. Duration.ofSeconds(Long.MAX_VALUE) in milliseconds saturates at Long.MAX_VALUE.
		if (seconds > (Long.MAX_VALUE - fraction) / perSecond) {
			return Long.MAX_VALUE;
		}

		return seconds * perSecond + fraction;
	}
}
