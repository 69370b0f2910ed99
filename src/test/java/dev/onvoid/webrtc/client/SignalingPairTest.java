/*
 * Tests a loopback pair: a message sent before the other end attaches is held and delivered when
 * it attaches, and a second attach throws IllegalStateException.
 */
package dev.onvoid.webrtc.client;

import org.junit.jupiter.api.Test;

import java.util.ArrayList;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

class SignalingPairTest {

	@Test
	void messagesWaitForTheEndToAttachAndAnEndAttachesOnce() {
		SignalingPair pair = Signaling.loopback();
		pair.first().send(SignalMessage.endOfCandidates());
		List<SignalMessage> received = new ArrayList<>();

		pair.second().attach(received::add);

		assertEquals(List.of(SignalMessage.endOfCandidates()), received);
		assertThrows(IllegalStateException.class, () -> pair.second().attach(message -> {
		}));
	}
}
