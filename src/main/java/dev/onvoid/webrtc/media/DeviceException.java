package dev.onvoid.webrtc.media;

/**
 * An audio or video device can't be used.
 *
 * @see AudioBackendUnavailableException
 */
public class DeviceException extends RuntimeException {
    /**
     * A fixed serial version keeps the serialized form stable.
     */
    private static final long serialVersionUID = 1L;

    /** @param message A message about the failure. */
    public DeviceException(String message) {
        super(message);
    }
}
