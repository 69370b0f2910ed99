package dev.onvoid.webrtc.client;

import dev.onvoid.webrtc.media.video.desktop.DesktopSource;

import java.util.Objects;

/**
 * The options controlling a screen or window share. Created from the
 * {@link #screen(DesktopSource)} and {@link #window(DesktopSource)} builders, which select
 * the share kind.
 * <p>
 * Settable limits are a maximum frame rate and a maximum frame size.
 * </p>
 */
public final class ScreenOptions {

	final DesktopSource source;

	final boolean window;

	/**
	 * Always from 1 to 1000; it is 30 unless set.
	 */
	final int frameRate;

	/**
	 * A maxWidth or maxHeight of 0 means no maximum size was set; once set, both are positive.
	 */
	final int maxWidth;

	final int maxHeight;

	private ScreenOptions(Builder builder) {
		this.source = builder.source;
		this.window = builder.window;
		this.frameRate = builder.frameRate;
		this.maxWidth = builder.maxWidth;
		this.maxHeight = builder.maxHeight;
	}

	/**
	 * Starts building the options to share a screen.
	 */
	public static Builder screen(DesktopSource screen) {
		// Both factories reject null, so source is never null.
		return new Builder(Objects.requireNonNull(screen, "screen"), false);
	}

	/**
	 * Starts building the options to share a window.
	 */
	public static Builder window(DesktopSource window) {
		return new Builder(Objects.requireNonNull(window, "window"), true);
	}

	/**
	 * A builder of {@link ScreenOptions}, created from {@link ScreenOptions#screen} and
	 * {@link ScreenOptions#window}. The initial frame rate is 30 frames per second; the
	 * maximum size is unset.
	 */
	public static final class Builder {

		private final DesktopSource source;

		private final boolean window;

		private int frameRate = 30;

		private int maxWidth;

		private int maxHeight;

		private Builder(DesktopSource source, boolean window) {
			this.source = source;
			this.window = window;
		}

		/**
		 * Sets the maximum frame rate of the shared video.
		 *
		 * @param frameRate the frame rate in frames per second, from 1 to 1000
		 * @return this builder
		 */
		public Builder frameRate(int frameRate) {
			// The bounds are inclusive; for example, 1 and 1000 are accepted, while 0 and 1001
			// throw.
			if (frameRate < 1 || frameRate > 1000) {
				throw new IllegalArgumentException("The frame rate must be between 1 and 1000, got " + frameRate);
			}
			this.frameRate = frameRate;
			return this;
		}

		/**
		 * Sets the maximum dimensions of the shared video.
		 *
		 * @param maxWidth the maximum width in pixels
		 * @param maxHeight the maximum height in pixels
		 * @return this builder
		 */
		public Builder maxSize(int maxWidth, int maxHeight) {
			// Width and height are set together, so the size is either fully unset (0 by 0) or
			// both positive; a call with one bad value changes neither.
			if (maxWidth <= 0 || maxHeight <= 0) {
				throw new IllegalArgumentException("Invalid size " + maxWidth + "x" + maxHeight);
			}
			this.maxWidth = maxWidth;
			this.maxHeight = maxHeight;
			return this;
		}

		/**
		 * Builds the options.
		 */
		public ScreenOptions build() {
			return new ScreenOptions(this);
		}
	}
}
