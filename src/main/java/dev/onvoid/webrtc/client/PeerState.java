package dev.onvoid.webrtc.client;

import dev.onvoid.webrtc.RTCPeerConnectionState;

/**
 * The connection state of a peer.
 * <p>
 * {@code DISCONNECTED} is not necessarily final: connectivity checks may still bring a disconnected connection
 * back, so acting on it is a decision of the application.
 */
public enum PeerState {

    NEW, CONNECTING, CONNECTED, DISCONNECTED, FAILED, CLOSED;

    /**
     * Every value not matched above, CLOSED included, maps to CLOSED.
     */
    static PeerState of(RTCPeerConnectionState state) {
        return switch (state) {
            case NEW -> NEW;
            case CONNECTING -> CONNECTING;
            case CONNECTED -> CONNECTED;
            case DISCONNECTED -> DISCONNECTED;
            case FAILED -> FAILED;
            default -> CLOSED;
        };
    }
}
