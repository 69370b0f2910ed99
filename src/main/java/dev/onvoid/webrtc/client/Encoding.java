package dev.onvoid.webrtc.client;

/**
 * The parameters of one encoding of a sending media stream.
 * <p>
 * An instance is built with {@link #builder()} and not changed afterwards; a parameter that was not set is
 * {@code null}.
 */
public final class Encoding {

	/**
	 * The property indicating whether the media stream over this encoding is sent.
	 */
	final Boolean active;

	/**
	 * The ceiling of the encoding's target bitrate in bit/s, or {@code null} for no fixed ceiling.
	 */
	final Integer maxBitrate;

	/**
	 * The ceiling of the encoding's target frame rate in frame/s, or {@code null} for no fixed ceiling.
	 */
	final Double maxFrameRate;

	/**
	 * The factor, 1 or more, by which to reduce the resolution of the media before encoding, or {@code null} for none.
	 */
	final Double scaleDownBy;

	/**
	 * Creates a new encoding with the given parameters.
	 */
	private Encoding(Builder builder) {
		// The builder's fields are copied, so changing the builder after build() does not affect
		// this instance.
		active = builder.active;
		maxBitrate = builder.maxBitrate;
		maxFrameRate = builder.maxFrameRate;
		scaleDownBy = builder.scaleDownBy;
	}

	/**
	 * Returns a new builder with nothing set.
	 *
	 * @return The new builder.
	 */
	public static Builder builder() {
		return new Builder();
	}

	/**
	 * Builds instances of {@link Encoding}.
	 */
	public static final class Builder {

		private Boolean active;

		private Integer maxBitrate;

		private Double maxFrameRate;

		private Double scaleDownBy;

		/**
		 * Creates a new builder with nothing set.
		 */
		private Builder() {
		}

		/**
		 * Sets whether the media stream over this encoding is sent.
		 *
		 * @param active          The property indicating whether the media stream is sent.
		 * @return This builder.
		 */
		public Builder active(boolean active) {
			// Autoboxing stores a non-null Boolean, so only an unset parameter stays null.
			this.active = active;
			return this;
		}

		/**
		 * Sets the ceiling of the encoding's target bitrate in bit/s.
		 *
		 * @param bitsPerSecond   The ceiling of the encoding's target bitrate in bit/s.
		 * @return This builder.
		 * @throws IllegalArgumentException if the bitrate is not positive.
		 */
		public Builder maxBitrate(int bitsPerSecond) {
			// Zero and negative values are rejected here, so a built encoding holds either null or
			// a ceiling of at least 1 bit/s.
			if (bitsPerSecond <= 0) {
				throw new IllegalArgumentException("The bitrate must be positive, got " + bitsPerSecond);
			}
			maxBitrate = bitsPerSecond;
			return this;
		}

		/**
		 * Sets the ceiling of the encoding's target frame rate in frame/s.
		 *
		 * @param framesPerSecond The ceiling of the encoding's target frame rate in frame/s.
		 * @return This builder.
		 * @throws IllegalArgumentException if the frame rate is not positive and finite.
		 */
		public Builder maxFrameRate(double framesPerSecond) {
			// NaN fails isFinite as well as every comparison, so the isFinite test is what rejects
			// it; infinity is rejected too, even though it would pass the sign check.
			if (Double.isFinite(framesPerSecond) == false || framesPerSecond <= 0) {
				throw new IllegalArgumentException("The frame rate must be finite and positive, got " + framesPerSecond);
			}
			maxFrameRate = framesPerSecond;
			return this;
		}

		/**
		 * Sets the factor by which to reduce the resolution of the media before encoding it.
		 *
		 * @param factor          The factor, 1 or more, by which to reduce the resolution.
		 * @return This builder.
		 * @throws IllegalArgumentException if the factor is less than 1 or is not finite.
		 */
		public Builder scaleDownBy(double factor) {
			// A factor of exactly 1 is accepted and means no reduction; NaN is rejected by the
			// isFinite test because factor < 1 is false for NaN.
			if (Double.isFinite(factor) == false || factor < 1) {
				throw new IllegalArgumentException("The factor must be finite and 1 or more, got " + factor);
			}
			scaleDownBy = factor;
			return this;
		}

		/**
		 * Builds the instance of {@link Encoding}.
		 *
		 * @return The built instance, never {@code null}.
		 */
		public Encoding build() {
			return new Encoding(this);
		}
	}
}
