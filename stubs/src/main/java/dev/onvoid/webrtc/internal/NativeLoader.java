// Stand-in for the loader of the native engine's library: the stand-in engine is plain Java, so
// there is nothing to load.
package dev.onvoid.webrtc.internal;

/**
 * Loads the native library of the binding.
 */
public final class NativeLoader {

	/**
	 * Unlike the binding's loader, which loads the named native library and fails if it cannot,
	 * loadLibrary here ignores the name and returns at once.
	 */
	private NativeLoader() {
	}

	/**
	 * Does nothing: the stand-in has no native library.
	 */
	public static void loadLibrary(String name) {
	}
}
