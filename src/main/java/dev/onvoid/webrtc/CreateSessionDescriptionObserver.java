package dev.onvoid.webrtc;

/**
 * Receives the result of creating an offer or an answer.
 */
public interface CreateSessionDescriptionObserver {

	/**
	 * Called when the session description has been created.
	 *
	 * @param description the created session description
	 */
	void onSuccess(RTCSessionDescription description);

	/**
	 * Called when the session description could not be created.
	 *
	 * @param error the reason of the failure
	 */
	void onFailure(String error);

}
