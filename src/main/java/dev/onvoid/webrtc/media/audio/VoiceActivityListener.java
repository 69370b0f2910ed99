package dev.onvoid.webrtc.media.audio;

/**
 * Receives changes of the voice activity of an {@link AudioTrackSource}.
 */
@FunctionalInterface
public interface VoiceActivityListener {

	/**
	 * @param voiceActive Whether the audio source currently senses speech.
	 */
	void onVoiceActivity(boolean voiceActive);
}
