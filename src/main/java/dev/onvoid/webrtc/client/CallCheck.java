package dev.onvoid.webrtc.client;

import dev.onvoid.webrtc.internal.Timeouts;

import java.time.Duration;
import java.util.Objects;

/**
 * Verification of a local setup: video, audio and network, each checked only when given.
 */
public final class CallCheck {
	/**
	 * Video source to check, null if not to check.
	 */
	final LocalVideo video;

	/**
	 * Audio source to check, null if not to check.
	 */
	final LocalAudio audio;

	/**
	 * Network options of the test call, null if not to check.
	 */
	final PeerOptions network;

	/**
	 * Duration of measurement.
	 */
	final Duration duration;

	/**
	 * Limit of the whole check.
	 */
	final Duration timeout;

	/**
	 * Copies the builder's fields, so later changes to the builder do not reach a built check.
	 */
	private CallCheck(Builder builder) {
		this.video = builder.video;
		this.audio = builder.audio;
		this.network = builder.network;
		this.duration = builder.duration;
		this.timeout = builder.timeout;
	}

	/**
	 * @return a new {@link CallCheck.Builder}
	 */
	public static Builder builder() {
		return new Builder();
	}

	/**
	 * The {@code CallCheck} builder.
	 */
	public static final class Builder {
		private LocalVideo video;
		private LocalAudio audio;
		private PeerOptions network;
		/**
		 * Defaults: measure for 3 s within a 10 s limit for the whole check; the setters only
		 * accept positive values.
		 */
		private Duration duration = Duration.ofSeconds(3);
		private Duration timeout = Duration.ofSeconds(10);

		private Builder() {
		}

		/**
		 * Video source to check. Absent: the video is not checked.
		 *
		 * @throws NullPointerException in case of null
		 */
		public Builder video(LocalVideo track) {
			// Null is rejected; leaving the setter uncalled is the only way to skip the video
			// check.
			this.video = Objects.requireNonNull(track, "track");

			return this;
		}

		/**
		 * Audio source to check. Absent: the audio is not checked.
		 *
		 * @throws NullPointerException in case of null
		 */
		public Builder audio(LocalAudio track) {
			this.audio = Objects.requireNonNull(track, "track");

			return this;
		}

		/**
		 * Network options to check. Absent: the network is not checked.
		 *
		 * @throws NullPointerException in case of null options
		 */
		public Builder network(PeerOptions options) {
			this.network = Objects.requireNonNull(options, "options");

			return this;
		}

		/**
		 * Measurement duration. Default is 3 seconds.
		 */
		public Builder duration(Duration duration) {
			// Nothing here requires the duration to stay below the timeout; a longer measurement
			// is accepted as is.
			this.duration = Timeouts.requirePositive(duration, "duration");

			return this;
		}

		/**
		 * Limit of the whole check. Default is 10 seconds.
		 */
		public Builder timeout(Duration timeout) {
			this.timeout = Timeouts.requirePositive(timeout, "timeout");

			return this;
		}

		/**
		 * Constructs a {@link CallCheck}.
		 *
		 * @throws IllegalStateException if neither video, audio nor network is configured
		 */
		public CallCheck build() {
			// no verification without anything to verify

			if (video == null && audio == null && network == null) {
				// A check with nothing to verify would always come out ready, so it is refused.
				throw new IllegalStateException("A call check needs video, audio or a network to check");
			}

			return new CallCheck(this);
		}
	}
}
