package dev.onvoid.webrtc.client;

/**
 * A snapshot of the video a peer sends or receives.
 */
public final class VideoStats {

	private final String trackId;
	private final String codec;
	private final int width;
	private final int height;
	private final double framesPerSecond;
	private final String qualityLimitation;

	/**
	 * Package-private and immutable. The quality limitation may be null, and toString handles that
	 * case.
	 */
	VideoStats (String trackId, String codec, int width, int height,
			double framesPerSecond, String qualityLimitation) {
		this.trackId = trackId;
		this.codec = codec;
		this.width = width;
		this.height = height;
		this.framesPerSecond = framesPerSecond;
		this.qualityLimitation = qualityLimitation;
	}

	/**
	 * The id of the track the numbers describe, as it appears in the stats
	 * report.
	 */
	public String trackId () {
		return trackId;
	}

	/**
	 * The name of the codec in use.
	 */
	public String codec () {
		return codec;
	}

	/**
	 * Frame width in pixels, paired with height in toString as "width x height", for example
	 * "1280x720".
	 */
	public int width () {
		return width;
	}

	public int height () {
		return height;
	}

	public double framesPerSecond () {
		return framesPerSecond;
	}

	/**
	 * What limits the quality, or {@code null} when nothing is known.
	 */
	public String qualityLimitation () {
		return qualityLimitation;
	}

	@Override
	public String toString () {
		// The ", limited by" part appears only when a limitation is known. Nothing is printed for
		// null.
		return "VideoStats[" + codec + ", " + width + "x" + height
				+ ", " + framesPerSecond + " fps"
				+ (qualityLimitation == null ? "" : ", limited by " + qualityLimitation) + "]";
	}

}
