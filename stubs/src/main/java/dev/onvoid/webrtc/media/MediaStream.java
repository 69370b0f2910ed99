// Stand-in for the native engine's media stream: in the stand-in only its id is carried.
package dev.onvoid.webrtc.media;

import dev.onvoid.webrtc.internal.DisposableNativeObject;

import java.util.Objects;

/**
 * A stream that groups the tracks of a remote sender.
 */
public class MediaStream extends DisposableNativeObject {

	private final String id;

	MediaStream(String id) {
		this.id = Objects.requireNonNull(id, "id");
	}

	/** The identifier of the stream. */
	public String id() {
		return id;
	}
}
