package dev.onvoid.webrtc.e2ee;

import java.util.Arrays;

/**
 * The sliding window which tracks the decrypted frame counters of a remote participant to detect
 * frames with an old or already received frame counter.
 *
 * <p>Frame counters are compared as unsigned values. A frame is accepted when its counter is newer
 * than the highest one received, or when it is within the window and has not been received yet.
 */
final class ReplayWindow {
	private final int size;
	private final long[] seen;

	/** The highest frame counter received. */
	private long highest;

	/** Whether no frame has been received yet. */
	private boolean empty = true;

	ReplayWindow(int replayWindow) {
		size = replayWindow;
		seen = new long[replayWindow / 64];
	}

	/**
	 * Returns whether a received frame counter has not been received before. Can be used to reject
	 * old or replayed frames fast before trying to decrypt them. Later the method
	 * {@link #accept(long)} must be called after passing decryption.
	 */
	synchronized boolean isFresh(long ctr) {
		if (empty || Long.compareUnsigned(ctr, highest) > 0) {
			return true; // New highest frame counter set after accept(ctr)
		}

		// ctr is at most highest here, so the wrapped difference is the non-negative age.
		long age = highest - ctr; // unsigned subtraction
		return Long.compareUnsigned(age, size) < 0 && !isSeen(ctr);
	}

	/**
	 * Adds a received frame to the replay window and updates the highest frame counter. Has to be
	 * called after the decryption to only accept authenticated frames.
	 *
	 * @return whether the frame counter is not an old or replayed frame counter.
	 */
	synchronized boolean accept(long ctr) {
		if (empty) {
			empty = false;
			highest = ctr;
			mark(ctr);
			return true;
		}

		if (Long.compareUnsigned(ctr, highest) > 0) { // New highest counter
			long advance = ctr - highest; // unsigned subtraction
			// If the advance covers the whole window, no old bit can still be valid. Otherwise
			// only the skipped slots are cleared, because they are reused modulo size by the
			// counters between.
			if (Long.compareUnsigned(advance, size) >= 0) {
				Arrays.fill(seen, 0); // The whole window is cleared
			}
			else { // Clear the counters skipped over
				for (long c = highest + 1; c != ctr; c++) {
					clear(c);
				}
			}
			highest = ctr;
			mark(ctr);
			return true;
		}

		// Older counter: accept only if within the window and not received yet.
		if (Long.compareUnsigned(highest - ctr, size) < 0 && !isSeen(ctr)) {
			mark(ctr);
			return true;
		}
		return false;
	}

	private boolean isSeen(long ctr) {
		int bit = index(ctr);
		return (seen[bit >>> 6] & (1L << (bit & 0x3f))) != 0;
	}

	private void mark(long ctr) {
		int bit = index(ctr);
		seen[bit >>> 6] |= 1L << (bit & 0x3f);
	}

	private void clear(long ctr) {
		int bit = index(ctr);
		seen[bit >>> 6] &= ~(1L << (bit & 0x3f));
	}

	private int index(long ctr) {
		// The counter's slot is its unsigned value modulo size. size is a positive multiple of 64,
		// as ReplayWindow is only created with a nonzero window.
		return (int) Long.remainderUnsigned(ctr, size);
	}

}
