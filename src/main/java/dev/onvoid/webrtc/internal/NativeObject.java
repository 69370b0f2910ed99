package dev.onvoid.webrtc.internal;

/**
 * A Java object over a native object. When leak detection is on, each new object is tracked, so
 * that one which becomes unreachable without being released is reported.
 */
public abstract class NativeObject {

	/** The address of the native object, or zero when it has none. */
	protected long nativeHandle;

	/** The leak record, or {@code null} when detection is off or the type is not tracked. */
	private final LeakDetector.Record record;

	protected NativeObject() {
		// Decided once per object; with detection off no record exists, and released does nothing.
		record = LeakDetector.ENABLED ? LeakDetector.track(this) : null;
	}

	/**
	 * Marks this object as released, so that the leak detector does not report it.
	 */
	protected final void released() {
		// A mark only; the native object itself is not freed here.
		if (record != null) {
			record.released = true;
		}
	}
}
