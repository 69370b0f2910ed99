/*
 * Checks that a call check is refused when it has nothing to check, or when its duration is zero.
 */
package dev.onvoid.webrtc.client;

import org.junit.jupiter.api.Test;

import java.time.Duration;

import static org.junit.jupiter.api.Assertions.assertThrows;

class CallCheckTest {

	@Test
	void aCheckNeedsSomethingToCheckForAPositiveDuration() {
		assertThrows(IllegalStateException.class, () -> CallCheck.builder().build());
		assertThrows(IllegalArgumentException.class, () -> CallCheck.builder().duration(Duration.ZERO));
	}
}
