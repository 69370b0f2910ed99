package dev.onvoid.webrtc.client;

import java.time.Duration;
import java.util.Collections;
import java.util.EnumSet;
import java.util.Set;

/**
 * Result of a {@link CallCheck}.
 */
public final class CallCheckResult {
	/**
	 * A problem found by the check.
	 */
	public enum Problem {
		/**
		 * Not a single video frame.
		 */
		NO_VIDEO("The video track delivered no frame."),

		/**
		 * Every frame is nearly black.
		 */
		DARK_VIDEO("Every frame was nearly black: a covered lens, a closed privacy shutter or no light."),

		/**
		 * No audio at all.
		 */
		NO_AUDIO("The audio track delivered no audio."),

		/**
		 * Audio arrives but stays silent.
		 */
		SILENT_AUDIO("The audio stayed below -50 dBFS: a muted microphone, or nobody spoke during the check."),

		/**
		 * Too many samples at full scale.
		 */
		CLIPPED_AUDIO("More than 0.1% of the samples were at full scale: the input is too loud and distorts."),

		/**
		 * No connection to the test peer.
		 */
		NO_CONNECTION("No connection to the test peer came up.");

		/**
		 * Description of the problem.
		 */
		private final String reason;

		Problem(String reason) {
			this.reason = reason;
		}

		/**
		 * Description of the problem.
		 */
		public String reason() {
			return reason;
		}
	}

	/**
	 * Result on the video if video was checked.
	 */
	private final Video video;

	/**
	 * Result on the audio if audio was checked.
	 */
	private final Audio audio;

	/**
	 * Result on the network if network was checked.
	 */
	private final Network network;

	/**
	 * Problems encountered, empty if the setup is ready.
	 */
	private final Set<Problem> problems;

	CallCheckResult(Video video, Audio audio, Network network) {
		this.video = video;
		this.audio = audio;
		this.network = network;

		// EnumSet keeps the problems in declaration order with no duplicates, which also fixes the
		// order toString prints.
		Set<Problem> found = EnumSet.noneOf(Problem.class);

		if (video != null) {
			video.addProblems(found);
		}
		if (audio != null) {
			audio.addProblems(found);
		}
		// A network result without a connection time counts as failed, whatever else it holds.
		if (network != null && !network.isConnected()) {
			found.add(Problem.NO_CONNECTION);
		}

		// Computed once from the final results; the set is read-only afterwards, so isReady never
		// changes.
		this.problems = Collections.unmodifiableSet(found);
	}

	/**
	 * True if no problem was found.
	 */
	public boolean isReady() {
		// A result with nothing checked cannot be built through CallCheck, so ready here means at
		// least one part passed.
		return problems.isEmpty();
	}

	/**
	 * Problems encountered, empty if the setup is ready.
	 */
	public Set<Problem> problems() {
		return problems;
	}

	/**
	 * Result on the video if video was checked.
	 */
	public Video video() {
		return video;
	}

	/**
	 * Result on the audio if audio was checked.
	 */
	public Audio audio() {
		return audio;
	}

	/**
	 * Result on the network if network was checked.
	 */
	public Network network() {
		return network;
	}

	@Override
	public String toString() {
		return (isReady() ? "READY" : "NOT READY " + problems)
			+ (video != null ? " " + video : "")
			+ (audio != null ? " " + audio : "")
			+ (network != null ? " " + network : "");
	}

	/**
	 * Result of the check on the video.
	 */
	public static final class Video {
		/**
		 * Brightness below which the video counts as dark: 0 is black, 1 is white.
		 */
		static final double DARK = 0.08;

		/**
		 * Number of frames received.
		 */
		private final int frames;

		/**
		 * Frame rate.
		 */
		private final double framesPerSecond;

		/**
		 * Width of the frames.
		 */
		private final int width;

		/**
		 * Height of the frames.
		 */
		private final int height;

		/**
		 * Brightness during the check (0..1).
		 */
		private final double brightness;

		Video(int frames, double framesPerSecond, int width, int height, double brightness) {
			this.frames = frames;
			this.framesPerSecond = framesPerSecond;
			this.width = width;
			this.height = height;
			this.brightness = brightness;
		}

		/**
		 * Number of frames received.
		 */
		public int frames() {
			return frames;
		}

		/**
		 * Frame rate.
		 */
		public double framesPerSecond() {
			return framesPerSecond;
		}

		/**
		 * Width of the frames.
		 */
		public int width() {
			return width;
		}

		/**
		 * Height of the frames.
		 */
		public int height() {
			return height;
		}

		/**
		 * Brightness during the check (0..1).
		 */
		public double brightness() {
			return brightness;
		}

		/**
		 * Puts the video problems in the set.
		 */
		void addProblems(Set<Problem> found) {
			// At most one video problem is reported: with no frames the brightness is not judged
			// at all.
			if (frames == 0) {
				found.add(Problem.NO_VIDEO);
			}
			else if (brightness < DARK) {
				found.add(Problem.DARK_VIDEO);
			}
		}

		@Override
		public String toString() {
			return String.format("video[%d frames, %.1f fps, %dx%d, brightness %.2f]", frames, framesPerSecond, width, height, brightness);
		}
	}

	/**
	 * Result of the check on the audio.
	 */
	public static final class Audio {
		/**
		 * Silence floor, about -50 dBFS.
		 */
		static final double SILENT = 0.00316;

		/**
		 * Clipping limit: 0.1% of the samples at full scale.
		 */
		static final double CLIPPED = 0.001;

		/**
		 * Duration of the received audio.
		 */
		private final Duration received;

		/**
		 * Peak level.
		 */
		private final double peakLevel;

		/**
		 * RMS level.
		 */
		private final double rmsLevel;

		/**
		 * Clipping ratio.
		 */
		private final double clipping;

		Audio(Duration received, double peakLevel, double rmsLevel, double clipping) {
			this.received = received;
			this.peakLevel = peakLevel;
			this.rmsLevel = rmsLevel;
			this.clipping = clipping;
		}

		/**
		 * Duration of the received audio.
		 */
		public Duration received() {
			return received;
		}

		/**
		 * Peak level (0..1).
		 */
		public double peakLevel() {
			return peakLevel;
		}

		/**
		 * RMS level (0..1).
		 */
		public double rmsLevel() {
			return rmsLevel;
		}

		/**
		 * Ratio of samples at full scale (0..1).
		 */
		public double clipping() {
			return clipping;
		}

		/**
		 * Puts the audio problems in the set.
		 */
		void addProblems(Set<Problem> found) {
			// Checks run in order of severity, so exactly one audio problem at most: no audio,
			// then silence, then clipping.
			if (received.isZero()) {
				found.add(Problem.NO_AUDIO);
			}
			else if (peakLevel < SILENT) {
				found.add(Problem.SILENT_AUDIO);
			}
			else if (clipping > CLIPPED) {
				found.add(Problem.CLIPPED_AUDIO);
			}
		}

		@Override
		public String toString() {
			return String.format("audio[%d ms, peak %.3f, rms %.3f, clipping %.4f]",
				received.toMillis(), peakLevel, rmsLevel, clipping);
		}
	}

	/**
	 * Result of the check on the network.
	 */
	public static final class Network {
		/**
		 * Connection time, null if not connected.
		 */
		private final Duration connectTime;

		/**
		 * Round trip time, null if unknown.
		 */
		private final Duration roundTripTime;

		/**
		 * Type of candidate.
		 */
		private final String candidateType;

		/**
		 * Connection via relay server.
		 */
		private final boolean relayed;

		/**
		 * Cause of the failure if the connection did not come up.
		 */
		private final Throwable failure;

		Network(Duration connectTime, Duration roundTripTime, String candidateType, boolean relayed, Throwable failure) {
			this.connectTime = connectTime;
			this.roundTripTime = roundTripTime;
			this.candidateType = candidateType;
			this.relayed = relayed;
			this.failure = failure;
		}

		/**
		 * A failed connection has no connection time, so isConnected is false and toString prints
		 * the failure.
		 */
		static Network failed(Throwable failure) {
			return new Network(null, null, null, false, failure);
		}

		/**
		 * True if the connection came up.
		 */
		public boolean isConnected() {
			// Connection is decided by the connection time alone, not by the candidate type or the
			// failure field.
			return connectTime != null;
		}

		/**
		 * Connection time.
		 */
		public Duration connectTime() {
			return connectTime;
		}

		/**
		 * Round trip time, null if unknown.
		 */
		public Duration roundTripTime() {
			return roundTripTime;
		}

		/**
		 * Type of candidate, null if not connected.
		 */
		public String candidateType() {
			return candidateType;
		}

		/**
		 * True if the connection is made via a relay server.
		 */
		public boolean isRelayed() {
			return relayed;
		}

		/**
		 * Cause of the failure if the connection did not come up.
		 */
		public Throwable failure() {
			return failure;
		}

		@Override
		public String toString() {
			if (!isConnected()) {
				return "network[not connected: " + failure + "]";
			}

			// Round trip time is printed only when known; it can stay null even on a connected
			// result.
			return "network[" + candidateType + (relayed ? ", relayed" : "") + ", connected in "
				+ connectTime.toMillis() + " ms"
				+ (roundTripTime != null ? ", rtt " + roundTripTime.toMillis() + " ms" : "") + "]";
		}
	}
}
