package dev.onvoid.webrtc.client;

import dev.onvoid.webrtc.media.audio.VoiceActivityConfig;

import java.util.function.Consumer;

/**
 * A local audio track whose voice activity you can watch.
 */
public interface LocalAudio extends LocalTrack {

	/**
	 * Reports voice activity on the track, with the default detection settings.
	 * <p>
	 * Ending the track cancels the subscription.
	 *
	 * @param handler the activity to handle, {@code true} when someone is speaking,
	 * until the subscription is canceled.
	 * @return the subscription used to stop reporting, never {@code null}.
	 *
	 * @throws NullPointerException if {@code handler} is {@code null}.
	 */
	Subscription onVoiceActivity(Consumer<Boolean> handler);

	/**
	 * {@link #onVoiceActivity(Consumer)} with its own detection settings.
	 *
	 * @param config the detection settings.
	 * @param handler the activity to handle, until the subscription is canceled.
	 * @return the subscription used to stop reporting, never {@code null}.
	 *
	 * @throws NullPointerException if a parameter is {@code null}.
	 */
	Subscription onVoiceActivity(VoiceActivityConfig config, Consumer<Boolean> handler);

}
