// Stand-in for the native engine's access to encoded frames: it hands out handles naming a tap on
// a sender's or receiver's encoded frames.
package dev.onvoid.webrtc.internal;

import dev.onvoid.webrtc.RTCRtpReceiver;
import dev.onvoid.webrtc.RTCRtpSender;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Native calls of the binding that have no object of their own.
 */
public final class NativeApi {

	private static final AtomicLong HANDLES = new AtomicLong();

	/** The taps handed out and not released, with the sender or receiver each names. */
	private static final Map<Long, Object> TAPS = new ConcurrentHashMap<>();

	private NativeApi() {
	}

	/** A new handle on the sender's encoded frames, or 0 if it no longer sends. */
	public static long encodedFramesOf(RTCRtpSender sender) {
		return sender.getTrack() != null ? tap(sender) : 0;
	}

	/** A new handle on the receiver's encoded frames. */
	public static long encodedFramesOf(RTCRtpReceiver receiver) {
		return tap(receiver);
	}

	/** Releases a handle; 0 does nothing. */
	public static void releaseEncodedFrames(long handle) {
		TAPS.remove(handle);
	}

	private static long tap(Object source) {
		long handle = HANDLES.incrementAndGet();
		TAPS.put(handle, source);
		return handle;
	}
}
