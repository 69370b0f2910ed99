package dev.onvoid.webrtc;

/**
 * Receives the result of applying a local or remote session description.
 */
public interface SetSessionDescriptionObserver {

	/**
	 * Called when the session description has been applied.
	 */
	void onSuccess();

	/**
	 * Called when the session description could not be applied.
	 *
	 * @param error the reason of the failure
	 */
	void onFailure(String error);

}
