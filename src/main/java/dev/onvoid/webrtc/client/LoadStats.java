package dev.onvoid.webrtc.client;

import java.time.Duration;

/**
 * How busy a peer runtime's threads are, right now.
 */
public final class LoadStats {

	/**
	 * The load of one kind of work.
	 */
	public static final class Work {

		/**
		 * All four values are a snapshot taken when the stats were built and do not change
		 * afterwards.
		 */
		private final int queued;

		private final Duration oldestWaiting;

		private final int active;

		private final long dropped;

		Work(int queued, Duration oldestWaiting, int active, long dropped) {
			this.queued = queued;
			this.oldestWaiting = oldestWaiting;
			this.active = active;
			this.dropped = dropped;
		}

		/**
		 * How many tasks are waiting.
		 */
		public int queued() {
			return queued;
		}

		/**
		 * How long the oldest of them has been waiting.
		 */
		public Duration oldestWaiting() {
			return oldestWaiting;
		}

		/**
		 * How many tasks are being executed right now.
		 */
		public int active() {
			return active;
		}

		/**
		 * How many tasks were dropped.
		 */
		public long dropped() {
			return dropped;
		}

		@Override
		public String toString() {
			// Prints the wait in whole milliseconds, so a wait under 1 ms shows as 0 ms.
			return queued + " queued (oldest " + oldestWaiting.toMillis() + " ms), "
					+ active + " active, " + dropped + " dropped";
		}

	}

	private final Work control;

	private final Work events;

	private final Work video;

	private final Work audio;

	private final int controlThreads;

	private final int eventThreads;

	private final int frameThreads;

	/**
	 * Control and event work each have their own thread count, while video and audio share
	 * frameThreads.
	 */
	LoadStats(Work control, Work events, Work video, Work audio, int controlThreads,
			int eventThreads, int frameThreads) {
		this.control = control;
		this.events = events;
		this.video = video;
		this.audio = audio;
		this.controlThreads = controlThreads;
		this.eventThreads = eventThreads;
		this.frameThreads = frameThreads;
	}

	/**
	 * The control work.
	 */
	public Work control() {
		return control;
	}

	/**
	 * The events being dispatched.
	 */
	public Work events() {
		return events;
	}

	/**
	 * The video frames being delivered.
	 */
	public Work video() {
		return video;
	}

	/**
	 * The audio being delivered.
	 */
	public Work audio() {
		return audio;
	}

	/**
	 * How many threads run the control work.
	 */
	public int controlThreads() {
		return controlThreads;
	}

	/**
	 * How many threads run the events.
	 */
	public int eventThreads() {
		return eventThreads;
	}

	/**
	 * How many threads run the video and audio deliveries.
	 */
	public int frameThreads() {
		return frameThreads;
	}

	/**
	 * The frame thread count is printed once after audio because video and audio share those
	 * threads.
	 */
	@Override
	public String toString() {
		return "LoadStats[control " + control + " on " + controlThreads + " threads, "
				+ "events " + events + " on " + eventThreads + " threads, "
				+ "video " + video + ", audio " + audio + " on " + frameThreads
				+ " threads]";
	}

}
