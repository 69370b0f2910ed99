package dev.onvoid.webrtc.client;

import java.util.ArrayList;
import java.util.List;

/**
 * One direction of a signaling link that holds the messages until it is released, so both peers
 * can be made to send their offers before either sees the other's.
 */
final class HeldLink {

	private final List<SignalMessage> held = new ArrayList<>();
	private Peer target;

	Signaling end() {
		// Inside the lambda, this is the HeldLink, so all ends share its monitor.
		return message -> {
			Peer to;

			synchronized (this) {
				if (target == null) {
					held.add(message);
					return;
				}

				to = target;
			}

			// Delivery happens outside the monitor, so a slow signal does not hold up other
			// senders.
			to.signal(message);
		};
	}

	synchronized boolean holdsOffer() {
		return held.stream().anyMatch(m -> m.type() == SignalMessage.Type.OFFER);
	}

	/** Delivers the held messages and every later one to the peer. */
	synchronized void release(Peer to) {
		// Held messages go out before the target is set, all under the monitor. A concurrent send
		// waits, so order is kept.
		held.forEach(to::signal);
		held.clear();
		target = to;
	}
}
