package dev.onvoid.webrtc.client.transfer;

/**
 * The options of a {@link FileTransfers} manager: the chunk size, the window and whether
 * transfers resume by default.
 */
public final class TransferOptions {

	/** 256 KiB minus the 25 byte data frame header. */
	static final int MAX_CHUNK_SIZE = 256 * 1024 - Frames.DATA_HEADER;

	/** The smallest chunk size. */
	static final int MIN_CHUNK_SIZE = 1024;

	/** The largest window, 64 MiB. */
	static final int MAX_WINDOW = 64 * 1024 * 1024;

	/**
	 * Built through the builder, so the defaults are those of the Builder fields.
	 */
	private static final TransferOptions DEFAULTS = builder().build();


	/** The size of data chunks in bytes. */
	final int chunkSize;

	/** The window in bytes. */
	final int window;

	/** If transfers resume by default. */
	final boolean resumable;


	private TransferOptions(Builder builder) {
		chunkSize = builder.chunkSize;
		window = builder.window;
		resumable = builder.resumable;
	}

	/**
	 * @return the default options: 32 KiB chunks, a 4 MiB window, resume on.
	 */
	public static TransferOptions defaults() {
		return DEFAULTS;
	}

	/**
	 * @return a builder for custom options.
	 */
	public static Builder builder() {
		return new Builder();
	}


	/**
	 * Builder for the options.
	 */
	public static final class Builder {

		/**
		 * 32768 bytes, within 1024 and 262119.
		 */
		private int chunkSize = 32 * 1024;

		private int window = 4 * 1024 * 1024;

		private boolean resumable = true;


		private Builder() {
		}

		/**
		 * @param bytes the size of data chunks in bytes, between 1024 and 262119.
		 * @return this builder.
		 */
		public Builder chunkSize(int bytes) {
			// The upper bound 262119 plus the 25 byte header makes data frames at most 262144
			// bytes.
			if (bytes < MIN_CHUNK_SIZE || bytes > MAX_CHUNK_SIZE) {
				throw new IllegalArgumentException("The chunk size must be between " + MIN_CHUNK_SIZE
					+ " and " + MAX_CHUNK_SIZE + ", got " + bytes);
			}

			this.chunkSize = bytes;
			return this;
		}

		/**
		 * @param bytes the window in bytes, between 1024 and 64 MiB.
		 * @return this builder.
		 */
		public Builder window(int bytes) {
			// The lower bound reuses the smallest chunk size; the window is not checked against
			// the chunk size.
			if (bytes < MIN_CHUNK_SIZE || bytes > MAX_WINDOW) {
				throw new IllegalArgumentException("The window must be between " + MIN_CHUNK_SIZE
					+ " and " + MAX_WINDOW + ", got " + bytes);
			}

			this.window = bytes;
			return this;
		}

		/**
		 * @param resumable {@code false} if transfers should not resume by default.
		 * @return this builder.
		 */
		public Builder resumable(boolean resumable) {
			this.resumable = resumable;
			return this;
		}

		public TransferOptions build() {
			return new TransferOptions(this);
		}
	}
}
