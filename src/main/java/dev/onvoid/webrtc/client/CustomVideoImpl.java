/*
 * Passes the caller's frames to the native video source, but only while the track is live. Each
 * push checks liveness and forwards under the instance lock.
 */
package dev.onvoid.webrtc.client;

import dev.onvoid.webrtc.media.video.CustomVideoSource;
import dev.onvoid.webrtc.media.video.VideoFrame;
import dev.onvoid.webrtc.media.video.VideoTrack;

import java.util.Objects;

/**
 * A video track fed with the caller's frames.
 */
final class CustomVideoImpl extends LocalVideoImpl implements CustomVideo {

	private final CustomVideoSource source;

	CustomVideoImpl(LocalMediaImpl media, VideoTrack track, CustomVideoSource source) {
		// The base class receives the source's dispose as a callback, so the base class disposes
		// of the source.
		super(media, track, source::dispose);
		this.source = source;
	}

	@Override
	public synchronized void push(VideoFrame frame) {
		Objects.requireNonNull(frame, "frame");
		// Frames pushed while the track is not live are dropped silently, not rejected.
		if (isLive()) {
			source.pushFrame(frame);
		}
	}

	@Override
	public synchronized void push(VideoFrame frame, long timestampMicros) {
		Objects.requireNonNull(frame, "frame");
		if (isLive()) {
			source.pushFrame(frame, timestampMicros);
		}
	}

}
