package dev.onvoid.webrtc;

/**
 * Receives the progress of sending DTMF tones.
 */
@FunctionalInterface
public interface RTCDtmfSenderObserver {

	/**
	 * Called when a tone starts playing, and once with an empty tone when all tones have been
	 * played.
	 *
	 * @param tone       the tone that starts playing, or an empty string at the end
	 * @param toneBuffer the tones that remain to be played
	 */
	void onToneChange(String tone, String toneBuffer);

}
