package dev.onvoid.webrtc.internal;

/**
 * A native object that is released explicitly, by {@link #dispose()} or {@link #close()}.
 */
public abstract class DisposableNativeObject extends NativeObject implements AutoCloseable {

	protected DisposableNativeObject() {
	}

	/**
	 * Releases the native object. Subclasses that override it call {@code super.dispose()} or
	 * release the object natively.
	 */
	public void dispose() {
		// Only marks the object released; it frees no native memory itself.
		released();
	}

	/**
	 * The same as {@link #dispose()}.
	 */
	@Override
	public void close() {
		// Lets try-with-resources release the object.
		dispose();
	}
}
