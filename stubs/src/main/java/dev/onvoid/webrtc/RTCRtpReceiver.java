// Stand-in for the native engine's RTP receiver: a thin wrapper over the shared transceiver state.
package dev.onvoid.webrtc;

import dev.onvoid.webrtc.internal.DisposableNativeObject;
import dev.onvoid.webrtc.media.MediaBridge;
import dev.onvoid.webrtc.media.MediaStreamTrack;

/**
 * Receives the media of one remote track.
 */
public class RTCRtpReceiver extends DisposableNativeObject {

	final Transceiver model;

	RTCRtpReceiver(Transceiver model) {
		this.model = model;
	}

	/** A new wrapper of the receiver's track each call. */
	public MediaStreamTrack getTrack() {
		synchronized (Ice.LOCK) {
			return MediaBridge.wrap(model.receiverTrack);
		}
	}

	/** The transform of the encoded frames received, or {@code null} for none. */
	public void setTransform(RTCEncodedFrameTransformer transformer) {
		synchronized (Ice.LOCK) {
			model.receiveTransform = transformer;
		}
	}

	/** Asks the remote sender for a key frame. */
	public void requestKeyFrame() {
		Media.requestRemoteKeyFrame(model);
	}

	@Override
	public boolean equals(Object other) {
		return other instanceof RTCRtpReceiver r && r.model == model;
	}

	@Override
	public int hashCode() {
		return System.identityHashCode(model);
	}
}
