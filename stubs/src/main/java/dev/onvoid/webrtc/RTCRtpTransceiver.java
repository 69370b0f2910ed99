// Stand-in for the native engine's transceiver: a thin wrapper over the shared transceiver state.
package dev.onvoid.webrtc;

import dev.onvoid.webrtc.internal.DisposableNativeObject;

import java.util.ArrayList;
import java.util.List;

/**
 * A pair of sender and receiver of one m= section.
 */
public class RTCRtpTransceiver extends DisposableNativeObject {

	final Transceiver model;

	RTCRtpTransceiver(Transceiver model) {
		this.model = model;
	}

	public String getMid() {
		synchronized (Ice.LOCK) {
			return model.mid;
		}
	}

	public RTCRtpSender getSender() {
		return new RTCRtpSender(model);
	}

	public RTCRtpReceiver getReceiver() {
		return new RTCRtpReceiver(model);
	}

	public void setDirection(RTCRtpTransceiverDirection direction) {
		synchronized (Ice.LOCK) {
			if (model.stopped || direction == model.direction) {
				return;
			}

			model.direction = direction;
		}

		model.connection.updateNegotiationNeeded();
	}

	public boolean stopped() {
		synchronized (Ice.LOCK) {
			return model.stopped;
		}
	}

	/** Stops sending and receiving at once; the section is negotiated with port 0 from now on. */
	public void stopImmediately() {
		model.connection.stop(model);
	}

	/**
	 * @throws IllegalArgumentException for a codec the engine does not have, or a list without a
	 * media codec
	 */
	public void setCodecPreferences(List<RTCRtpCodecCapability> codecs) {
		boolean media = false;

		for (RTCRtpCodecCapability codec : codecs) {
			if (!PeerConnectionFactory.CODECS.contains(codec) || codec.getMediaType() != model.kind) {
				throw new IllegalArgumentException("Unsupported codec " + codec);
			}

			media |= PeerConnectionFactory.isMedia(codec);
		}

		if (!codecs.isEmpty() && !media) {
			throw new IllegalArgumentException("The codec preferences name no media codec");
		}

		synchronized (Ice.LOCK) {
			List<RTCRtpCodecCapability> next = codecs.isEmpty() ? null : new ArrayList<>(codecs);

			if (next == null ? model.codecs == null : next.equals(model.codecs)) {
				return;
			}

			model.codecs = next;
			model.codecsChanged = true;
		}

		model.connection.updateNegotiationNeeded();
	}

	@Override
	public boolean equals(Object other) {
		return other instanceof RTCRtpTransceiver t && t.model == model;
	}

	@Override
	public int hashCode() {
		return System.identityHashCode(model);
	}
}
