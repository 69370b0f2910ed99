package dev.onvoid.webrtc;

/**
 * Receives the result of adding a remote ICE candidate.
 */
public interface AddIceCandidateObserver {

	/**
	 * Called when the candidate has been added.
	 */
	void onSuccess();

	/**
	 * Called when the candidate could not be added.
	 *
	 * @param error the reason of the failure
	 */
	void onFailure(String error);

}
