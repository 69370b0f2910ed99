/*
 * Bridges the internal encoded-frame access to the client classes. Each method accepts only the
 * client API's own implementation and forwards to its encodedFrames(). Any other implementation,
 * or null, fails the instanceof check and throws IllegalArgumentException.
 */
package dev.onvoid.webrtc.client;

import dev.onvoid.webrtc.client.internal.EncodedFrames;

import java.util.concurrent.CompletableFuture;

/**
 * Unwraps the client objects on behalf of {@code dev.onvoid.webrtc.client.internal.EncodedFrames}.
 */
final class EncodedFramesAccess implements EncodedFrames.Access {

    @Override
    public CompletableFuture<EncodedFrames.Source> of(Sender sender) {
        if (!(sender instanceof SenderImpl)) {
            throw new IllegalArgumentException("Not a sender of the client API: " + sender);
        }

        return ((SenderImpl) sender).encodedFrames();
    }

    @Override
    public CompletableFuture<EncodedFrames.Source> of(RemoteTrack track) {
        if (!(track instanceof RemoteTrackImpl)) {
            throw new IllegalArgumentException("Not a remote track of the client API: " + track);
        }

        return ((RemoteTrackImpl) track).encodedFrames();
    }
}
