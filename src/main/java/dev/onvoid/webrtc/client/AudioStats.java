package dev.onvoid.webrtc.client;

import java.time.Duration;

/**
 * Health of the received audio.
 */
public final class AudioStats {
	/** WebRTC identifier of the report. */
	private final String id;

	/** Id of the associated track. */
	private final String trackId;

	/** Codec of the received audio. */
	private final String codec;

	/** Number of RTP packets received. */
	private final Long packetsReceived;

	/** RTP jitter of the packets received. */
	private final Duration jitter;

	/** Number of samples concealed as a result of lost packets. */
	private final Long concealedSamples;

	/** Number of concealment events. */
	private final Long concealmentEvents;

	/** Audio level of the received audio. */
	private final Double audioLevel;

	/** Total number of samples received. */
	private final Long totalSamplesReceived;

	/** Number of WebRTC callbacks that contained frames. */
	private final Long pcmCallbacks;

	/** Generation of the snapshot, not exposed. */
	final long pcmGeneration;

	/**
	 * The boxed values may be null when a figure is absent from the report; pcmGeneration is a
	 * primitive and always set.
	 */
	AudioStats(String id, String trackId, String codec, Long packetsReceived, Duration jitter, Long concealedSamples,
		Long concealmentEvents, Double audioLevel, Long totalSamplesReceived, Long pcmCallbacks, long pcmGeneration) {

		this.id = id;
		this.trackId = trackId;
		this.codec = codec;
		this.packetsReceived = packetsReceived;
		this.jitter = jitter;
		this.concealedSamples = concealedSamples;
		this.concealmentEvents = concealmentEvents;
		this.audioLevel = audioLevel;
		this.totalSamplesReceived = totalSamplesReceived;
		// Copied from the dispatcher's callback counter at snapshot time, so it counts only 16-bit
		// callbacks that had frames.
		this.pcmCallbacks = pcmCallbacks;
		// Package-private and without an accessor; it lets code in this package tell snapshots
		// apart while callers never see it.
		this.pcmGeneration = pcmGeneration;
	}

	/**
	 * @return the report ID
	 */
	public String id() {
		return id;
	}

	/**
	 * @return the track ID
	 */
	public String trackId() {
		return trackId;
	}

	/**
	 * @return codec of the received audio
	 */
	public String codec() {
		return codec;
	}

	/**
	 * @return number of RTP packets received
	 */
	public Long packetsReceived() {
		return packetsReceived;
	}

	/**
	 * @return RTP jitter of the packets received
	 */
	public Duration jitter() {
		return jitter;
	}

	/**
	 * @return number of samples concealed as a result of lost packets
	 */
	public Long concealedSamples() {
		return concealedSamples;
	}

	/**
	 * @return number of concealment events
	 */
	public Long concealmentEvents() {
		return concealmentEvents;
	}

	/**
	 * @return audio level of the received audio
	 */
	public Double audioLevel() {
		return audioLevel;
	}

	/**
	 * @return total received samples
	 */
	public Long totalSamplesReceived() {
		return totalSamplesReceived;
	}

	/**
	 * @return WebRTC callbacks that contained frames
	 */
	public Long pcmCallbacks() {
		// Null when no counter was attached to the snapshot, which is different from zero
		// callbacks.
		return pcmCallbacks;
	}
}
