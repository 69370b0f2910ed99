// Stand-in for the native engine's RTP sender: a thin wrapper over the shared transceiver state.
package dev.onvoid.webrtc;

import dev.onvoid.webrtc.internal.DisposableNativeObject;
import dev.onvoid.webrtc.media.MediaStreamTrack;
import dev.onvoid.webrtc.media.MediaType;
import dev.onvoid.webrtc.media.audio.AudioTrack;

import java.util.ArrayList;

/**
 * Sends the media of one local track.
 */
public class RTCRtpSender extends DisposableNativeObject {

	final Transceiver model;

	RTCRtpSender(Transceiver model) {
		this.model = model;
	}

	public MediaStreamTrack getTrack() {
		synchronized (Ice.LOCK) {
			return model.track;
		}
	}

	/**
	 * Sends another track, or none, without renegotiation.
	 *
	 * @throws IllegalArgumentException for a track of the other kind
	 */
	public void replaceTrack(MediaStreamTrack track) {
		if (track != null && (track instanceof AudioTrack) != (model.kind == MediaType.AUDIO)) {
			throw new IllegalArgumentException("A " + model.kindName() + " sender cannot send a "
					+ track.getKind() + " track");
		}

		synchronized (Ice.LOCK) {
			model.track = track;
			model.senderUsed |= track != null;
		}

		Media.update(model);
	}

	/** The transform of the encoded frames sent, or {@code null} for none. */
	public void setTransform(RTCEncodedFrameTransformer transformer) {
		synchronized (Ice.LOCK) {
			model.sendTransform = transformer;
		}
	}

	public RTCRtpSendParameters getParameters() {
		RTCRtpSendParameters parameters = new RTCRtpSendParameters();

		synchronized (Ice.LOCK) {
			if (model.encodings.isEmpty()) {
				model.encodings.add(new RTCRtpEncodingParameters());
			}

			for (RTCRtpEncodingParameters encoding : model.encodings) {
				parameters.encodings.add(copy(encoding));
			}
		}

		return parameters;
	}

	/**
	 * @throws IllegalArgumentException if the encodings or their rids change
	 */
	public void setParameters(RTCRtpSendParameters parameters) {
		synchronized (Ice.LOCK) {
			if (parameters.encodings.size() != Math.max(1, model.encodings.size())) {
				throw new IllegalArgumentException("The number of encodings cannot change");
			}

			ArrayList<RTCRtpEncodingParameters> next = new ArrayList<>();

			for (int i = 0; i < parameters.encodings.size(); i++) {
				RTCRtpEncodingParameters encoding = parameters.encodings.get(i);
				String rid = model.encodings.isEmpty() ? null : model.encodings.get(i).rid;

				if (rid == null ? encoding.rid != null : !rid.equals(encoding.rid)) {
					throw new IllegalArgumentException("The rid of an encoding cannot change");
				}

				if (encoding.scaleResolutionDownBy != null && encoding.scaleResolutionDownBy < 1) {
					throw new IllegalArgumentException("scaleResolutionDownBy is below 1");
				}

				next.add(copy(encoding));
			}

			model.encodings = next;
		}
	}

	/** Makes the next frame sent a key frame. */
	public void generateKeyFrame() {
		Media.requestKeyFrame(model);
	}

	/** The DTMF sender of an audio sender, or {@code null} for video. */
	public RTCDtmfSender getDtmfSender() {
		return model.kind == MediaType.AUDIO ? new RTCDtmfSender(model) : null;
	}

	@Override
	public boolean equals(Object other) {
		return other instanceof RTCRtpSender s && s.model == model;
	}

	@Override
	public int hashCode() {
		return System.identityHashCode(model);
	}

	static RTCRtpEncodingParameters copy(RTCRtpEncodingParameters encoding) {
		RTCRtpEncodingParameters copy = new RTCRtpEncodingParameters();
		copy.rid = encoding.rid;
		copy.active = encoding.active;
		copy.maxBitrate = encoding.maxBitrate;
		copy.maxFramerate = encoding.maxFramerate;
		copy.scaleResolutionDownBy = encoding.scaleResolutionDownBy;
		return copy;
	}
}
