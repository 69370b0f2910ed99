package dev.onvoid.webrtc.client;

import dev.onvoid.webrtc.RTCDataChannelState;

/**
 * The state of a channel.
 */
public enum ChannelState {
    CONNECTING,
    OPEN,
    CLOSING,
    CLOSED;

    /**
     * Maps the native layer's state onto this one; any other state counts as closed.
     */
    static ChannelState of(RTCDataChannelState state) {
        return switch (state) {
            case CONNECTING -> CONNECTING;
            case OPEN -> OPEN;
            case CLOSING -> CLOSING;
            // Covers CLOSED and any state added to the native enumeration.
            default -> CLOSED;
        };
    }
}
