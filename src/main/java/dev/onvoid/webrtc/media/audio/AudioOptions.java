package dev.onvoid.webrtc.media.audio;

/**
 * The processing applied to the audio of a microphone source. All are off by default.
 */
public class AudioOptions {

	/**
	 * All four fields start false; set each wanted one before use.
	 */
	public boolean echoCancellation;

	public boolean noiseSuppression;

	public boolean autoGainControl;

	public boolean highpassFilter;
}
