// Stand-in for the native engine's DTMF sender: it plays the tones on a timer and tells the
// observer of each, as the engine does while it sends them as telephone events.
package dev.onvoid.webrtc;

import dev.onvoid.webrtc.internal.DisposableNativeObject;

import java.util.concurrent.TimeUnit;

/**
 * Sends DTMF tones on an audio sender.
 */
public class RTCDtmfSender extends DisposableNativeObject {

	/** How long a comma pauses, in milliseconds. */
	private static final int COMMA_MILLIS = 2000;

	private final Transceiver model;

	RTCDtmfSender(Transceiver model) {
		this.model = model;
	}

	public void registerObserver(RTCDtmfSenderObserver observer) {
		synchronized (Ice.LOCK) {
			model.dtmfObserver = observer;
		}
	}

	/** Whether the sender has a track and the remote side accepted telephone events. */
	public boolean canInsertDtmf() {
		synchronized (Ice.LOCK) {
			int telephoneEvent = PeerConnectionFactory.payloadType("telephone-event");

			return model.track != null && !model.stopped && model.currentDirection != null
					&& Transceiver.sends(model.currentDirection)
					&& model.remotePayloadTypes.contains(telephoneEvent);
		}
	}

	/**
	 * Replaces the tones to play.
	 *
	 * @return false for unknown characters or limits out of range
	 */
	public boolean insertDtmf(String tones, int duration, int interToneGap) {
		// The native sender also returns false when canInsertDtmf is false; this stub skips that
		// check.
		if (!tones.matches("[0-9A-Da-d#*,]*") || duration < 40 || duration > 6000 || interToneGap < 30) {
			return false;
		}

		synchronized (Ice.LOCK) {
			if (model.dtmfTask != null) {
				model.dtmfTask.cancel(false);
			}

			model.tones = tones.toUpperCase();
			model.dtmfTask = Ice.TIMER.schedule(() -> next(duration, interToneGap), 0, TimeUnit.MILLISECONDS);
		}

		return true;
	}

	/** The tones still to play. */
	public String tones() {
		synchronized (Ice.LOCK) {
			return model.tones;
		}
	}

	private void next(int duration, int gap) {
		String tone;
		String remaining;
		RTCDtmfSenderObserver observer;

		synchronized (Ice.LOCK) {
			observer = model.dtmfObserver;

			if (model.tones.isEmpty()) {
				tone = "";
				remaining = "";
				model.dtmfTask = null;
			}
			else {
				tone = model.tones.substring(0, 1);
				remaining = model.tones.substring(1);
				model.tones = remaining;
				long delay = tone.equals(",") ? COMMA_MILLIS : duration + gap;
				model.dtmfTask = Ice.TIMER.schedule(() -> next(duration, gap), delay, TimeUnit.MILLISECONDS);
			}
		}

		if (observer != null) {
			observer.onToneChange(tone, remaining);
		}
	}
}
