package dev.onvoid.webrtc;

import dev.onvoid.webrtc.media.MediaStream;

/**
 * Receives the events of a peer connection. The callbacks run on a thread of the engine, not on
 * the thread that made the connection.
 */
public interface PeerConnectionObserver {

	/**
	 * Called when the signalling state changes.
	 *
	 * @param state the new signalling state
	 */
	default void onSignalingChange(RTCSignalingState state) {
		// do nothing
	}

	/**
	 * Called when the aggregate connection state changes.
	 *
	 * @param state the new connection state
	 */
	default void onConnectionChange(RTCPeerConnectionState state) {
		// do nothing
	}

	/**
	 * Called when the ICE gathering state changes.
	 *
	 * @param state the new gathering state
	 */
	default void onIceGatheringChange(RTCIceGatheringState state) {
		// do nothing
	}

	/**
	 * Called when a new local ICE candidate has been gathered and should be sent to the remote
	 * peer.
	 *
	 * @param candidate the new local candidate
	 */
	default void onIceCandidate(RTCIceCandidate candidate) {
		// do nothing
	}

	/**
	 * Called when a change requires a new offer/answer exchange.
	 */
	default void onRenegotiationNeeded() {
		// do nothing
	}

	/**
	 * Called when the remote peer opens a data channel.
	 *
	 * @param dataChannel the new data channel
	 */
	default void onDataChannel(RTCDataChannel dataChannel) {
		// do nothing
	}

	/**
	 * Called when a remote description adds a track to a transceiver.
	 *
	 * @param receiver the receiver of the new track
	 * @param mediaStreams the media streams the track belongs to
	 */
	default void onAddTrack(RTCRtpReceiver receiver, MediaStream[] mediaStreams) {
		// do nothing
	}

	/**
	 * Called when a remote description removes a track.
	 *
	 * @param receiver the receiver of the removed track
	 */
	default void onRemoveTrack(RTCRtpReceiver receiver) {
		// do nothing
	}

	/**
	 * Called when a remote description starts receiving on a transceiver.
	 *
	 * @param transceiver the transceiver that receives the new track
	 */
	default void onTrack(RTCRtpTransceiver transceiver) {
		// do nothing
	}

}
