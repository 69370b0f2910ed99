/*
 * Camera options are assembled once through the builder and then read from package-private final
 * fields. The builder checks the resolution and frame rate as each is set. Any value never set
 * keeps its default: zero for the numbers and null for the device. withDevice copies the mode onto
 * a new builder, so only the device changes. equals and hashCode cover all four fields, so equal
 * options are interchangeable as map keys.
 */
package dev.onvoid.webrtc.client;

import dev.onvoid.webrtc.media.video.VideoDevice;

import java.util.Objects;

/**
 * Parameters of a camera: the device to open and the mode it is driven in.
 */
public final class CameraOptions {

    /**
     * Null when no device was chosen.
     */
    final VideoDevice device;
    /**
     * These stay 0 unless set, because build() checks nothing itself.
     */
    final int width;
    final int height;
    final int frameRate;

    private CameraOptions(Builder builder) {
        device = builder.device;
        width = builder.width;
        height = builder.height;
        frameRate = builder.frameRate;
    }

    /**
     * A copy of these options with the given device.
     */
    CameraOptions withDevice(VideoDevice device) {
        // Fields are copied directly rather than through the setters, so unset zero values carry
        // over without throwing. For example, options built with only frameRate(30) still have 0x0
        // at 30 fps after this copy.
        Builder copy = new Builder();
        copy.device = device;
        copy.width = width;
        copy.height = height;
        copy.frameRate = frameRate;
        return new CameraOptions(copy);
    }

    public static Builder builder() {
        return new Builder();
    }

    @Override
    public boolean equals(Object other) {
        if (!(other instanceof CameraOptions o)) {
            return false;
        }

        // Objects.equals lets two null devices match.
        return Objects.equals(device, o.device)
                && width == o.width && height == o.height && frameRate == o.frameRate;
    }

    @Override
    public int hashCode() {
        return Objects.hash(device, width, height, frameRate);
    }

    @Override
    public String toString() {
        // For example, a null device at 640x480 and 30 fps prints "CameraOptions[device=first,
        // 640x480, 30 fps]".
        return "CameraOptions[device=" + (device == null ? "first" : device.getName())
                + ", " + width + "x" + height + ", " + frameRate + " fps]";
    }

    public static final class Builder {

        private VideoDevice device;
        private int width;
        private int height;
        private int frameRate;

        private Builder() {
        }

        /**
         * The camera to open; none means the first device.
         */
        public Builder device(VideoDevice device) {
            this.device = device;
            return this;
        }

        /**
         * The capture resolution; both dimensions must be positive.
         */
        public Builder resolution(int width, int height) {
            // Both dimensions are checked before either is assigned, so a rejected call keeps the
            // earlier resolution.
            if (width <= 0 || height <= 0) {
                throw new IllegalArgumentException("Invalid resolution " + width + "x" + height);
            }

            this.width = width;
            this.height = height;
            return this;
        }

        /**
         * The frame rate to aim for; must be positive.
         */
        public Builder frameRate(int frameRate) {
            if (frameRate <= 0) {
                throw new IllegalArgumentException("The frame rate must be positive, got " + frameRate);
            }

            this.frameRate = frameRate;
            return this;
        }

        public CameraOptions build() {
            return new CameraOptions(this);
        }
    }
}
