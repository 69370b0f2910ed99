package dev.onvoid.webrtc.client;

import dev.onvoid.webrtc.media.audio.AudioOptions;
import dev.onvoid.webrtc.media.audio.AudioTrackSource;
import dev.onvoid.webrtc.media.video.VideoTrackSource;

/**
 * Local media: the devices and the tracks created from them.
 */
public interface LocalMedia {

	/**
	 * The available devices.
	 */
	Devices devices();

	/**
	 * A camera track with the default options.
	 *
	 * @return the requested track.
	 */
	LocalCamera camera();

	/**
	 * {@link #camera()} with detailed options.
	 *
	 * @param options the options the camera is to be used with.
	 * @return the requested track.
	 */
	LocalCamera camera(CameraOptions options);

	/**
	 * An audio track for the default microphone.
	 *
	 * @return the requested track.
	 *
	 * @see #microphone(AudioOptions)
	 */
	LocalAudio microphone();

	/**
	 * {@link #microphone()} with selected capture options.
	 *
	 * @param options the options the microphone is to be used with.
	 * @return the requested track.
	 */
	LocalAudio microphone(AudioOptions options);

	/**
	 * A video track capturing the screen.
	 *
	 * @param options the options the screen is to be used with.
	 * @return the requested track.
	 */
	LocalVideo screen(ScreenOptions options);

	/**
	 * A video track you push your own frames into.
	 *
	 * @param name the name for the track.
	 * @return the source to push frames into and its track.
	 */
	CustomVideo customVideo(String name);

	/**
	 * A video track for your own source.
	 *
	 * @param name the name for the track.
	 * @param source the source the track will use.
	 * @return the requested track.
	 */
	LocalVideo videoTrack(String name, VideoTrackSource source);

	/**
	 * The audio counterpart of {@link #videoTrack}.
	 *
	 * @param name the name for the track.
	 * @param source the source the track will use.
	 * @return the requested track.
	 */
	LocalAudio audioTrack(String name, AudioTrackSource source);

	/**
	 * An audio track you push PCM data into.
	 *
	 * @param name the name for the track.
	 * @return the source to push PCM data into and its track.
	 */
	CustomAudio customAudio(String name);

}
