package dev.onvoid.webrtc.media;

/**
 * The underlying audio backend can't be used.
 */
public class AudioBackendUnavailableException extends DeviceException {
    /**
     * A fixed serial version keeps the serialized form stable.
     */
    private static final long serialVersionUID = 1L;

    /** @param message A message explaining what is missing and how to provide it. */
    public AudioBackendUnavailableException(String message) {
        super(message);
    }
}
