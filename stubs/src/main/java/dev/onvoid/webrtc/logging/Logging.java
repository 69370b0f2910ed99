// Stand-in for the native engine's logging bridge: the binding's messages go to System.Logger
// instead of the engine's log sink.
package dev.onvoid.webrtc.logging;

/**
 * Logs the messages of the binding.
 */
public final class Logging {

	private static final System.Logger LOGGER = System.getLogger("dev.onvoid.webrtc");

	private Logging() {
	}

	/**
	 * Logs a warning.
	 */
	public static void warn(String message) {
		LOGGER.log(System.Logger.Level.WARNING, message);
	}

	/**
	 * Logs an error with its cause.
	 */
	public static void error(String message, Throwable error) {
		LOGGER.log(System.Logger.Level.ERROR, message, error);
	}
}
