package dev.onvoid.webrtc.client;

/**
 * Thrown when a channel's send buffer is full.
 */
public class ChannelFullException extends WebRtcException {

    private static final long serialVersionUID = 1L;

    public ChannelFullException(String message) {
        super(message);
    }
}
