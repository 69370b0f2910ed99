package dev.onvoid.webrtc.client.transfer;

import java.nio.file.Path;
import java.util.Locale;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * An incoming file offer, accepted ({@link #accept}) or rejected ({@link #reject}) exactly once.
 * <p>
 * Neither name nor size are trustworthy: the file name is PEER TEXT! Use it for files or display
 * only via {@link #safeFileName()}.
 */
public final class TransferOffer {

	/** The most chars of a safe file name. */
	private static final int MAX_FILE_NAME = 200;

	/** The manager the offer stems from. */
	private final FileTransfers owner;

	/** The transfer id in hex, from the offer frame. */
	private final String id;

	/** The PEER TEXT file name. */
	private final String name;

	/** The offered size of the file in bytes, NOT trustworthy. */
	private final long size;

	/** Set once the offer was decided via {@link #accept}/{@link #reject}. */
	private final AtomicBoolean decided = new AtomicBoolean();


	TransferOffer(FileTransfers owner, String id, String name, long size) {
		this.owner = owner;
		this.id = id;
		this.name = name;
		this.size = size;
	}

	/**
	 * @return the offer id in hex.
	 */
	public String id() {
		return id;
	}

	/**
	 * @return the offered file name, PEER TEXT! Controls, directional and BOM characters included -
	 * only suitable for exact-match lookups or the stripped {@link #safeFileName()}.
	 */
	public String name() {
		return name;
	}

	/**
	 * @return the offered size in bytes, untrusted.
	 */
	public long size() {
		return size;
	}

	/**
	 * @return the unified file name, but still PEER TEXT! Everything up to the last slash or
	 * backslash is dropped. Controls, format chars, line and paragraph separators, surrogates,
	 * unassigned chars, the chars {@code <>:"|?*} and a leading dot are replaced by underscores.
	 * The name is limited to 200 chars, trailing dots and spaces and leading spaces are stripped,
	 * and Windows' reserved device names get an underscore prefix. An empty result becomes
	 * "file". May resemble the name of an existing file in the target.
	 */
	public String safeFileName() {
		return safeFileName(name);
	}

	/**
	 * Accepts the offer, receiving into the target.
	 *
	 * @param target the file to receive into.
	 * @return the incoming transfer.
	 * @throws IllegalArgumentException if the target names no file.
	 * @throws IllegalStateException if the offer was decided already.
	 */
	public IncomingTransfer accept(Path target) {
		Objects.requireNonNull(target, "target");

		if (target.getFileName() == null) {
			throw new IllegalArgumentException("The target " + target + " names no file");
		}

		// Marked decided only after the argument checks, so a refused target leaves the offer open
		// to retry.
		decide();
		return owner.accept(this, target);
	}

	/**
	 * Rejects the offer.
	 *
	 * @param reason why the offer is rejected.
	 * @throws IllegalStateException if the offer was decided already.
	 */
	public void reject(String reason) {
		Objects.requireNonNull(reason, "reason");

		// The reason is checked first, so a null reason leaves the offer undecided.
		decide();
		owner.reject(this, reason);
	}


	@Override
	public String toString() {
		// Only the name length is shown, so peer text never reaches logs through toString.
		return "TransferOffer[id=" + id + ", size=" + size + ", name length=" + name.length() + "]";
	}

	/**
	 * @return if the offer was decided already.
	 */
	boolean isDecided() {
		return decided.get();
	}

	/**
	 * Marks the offer as decided, exactly once.
	 */
	private void decide() {
		// compareAndSet lets exactly one of concurrent accept and reject calls proceed.
		if (!decided.compareAndSet(false, true)) {
			throw new IllegalStateException("The offer " + id + " was already accepted or rejected");
		}
	}

	/**
	 * Unifies a file name, see {@link #safeFileName()}.
	 *
	 * @param name the name, PEER TEXT.
	 * @return the unified file name.
	 */
	static String safeFileName(String name) {
		// lastIndexOf gives -1 for neither separator, so the whole name stays; "a/b\\c.txt" gives
		// "c.txt".
		// Leading spaces are stripped first, so that a dot behind them is still the leading dot.
		String base = name.substring(Math.max(name.lastIndexOf('/'), name.lastIndexOf('\\')) + 1)
			.replaceFirst("^ +", "");
		StringBuilder safe = new StringBuilder(Math.min(base.length(), MAX_FILE_NAME));

		int i = 0;

		// The limit counts chars, not code points: a replaced char adds one, a kept pair adds two.
		while (i < base.length() && safe.length() < MAX_FILE_NAME) {
			int c = base.codePointAt(i);
			// Advances by whole code points, so a valid pair is checked as one; a lone surrogate
			// is a SURROGATE code point and replaced.
			i += Character.charCount(c);

			// A leading dot is replaced as well.
			boolean replace = Character.isISOControl(c)
				|| Character.getType(c) == Character.FORMAT
				|| Character.getType(c) == Character.LINE_SEPARATOR
				|| Character.getType(c) == Character.PARAGRAPH_SEPARATOR
				|| Character.getType(c) == Character.SURROGATE
				|| Character.getType(c) == Character.UNASSIGNED
				|| "<>:\"|?*".indexOf(c) >= 0
				|| c == '.' && safe.length() == 0;

			if (replace) {
				safe.append('_');
			}
			else if (safe.length() + Character.charCount(c) > MAX_FILE_NAME) {
				// Never split a code point.
				break;
			}
			else {
				safe.appendCodePoint(c);
			}
		}

		// Trailing dots and spaces are stripped.
		int end = safe.length();

		// Stripping can empty a name like "..." after its leading dot became "_", giving "_".
		while (end > 0 && (safe.charAt(end - 1) == '.' || safe.charAt(end - 1) == ' ')) {
			end--;
		}

		safe.setLength(end);

		if (safe.length() == 0) {
			return "file";
		}

		// Reserved device names, with any extension, get an underscore prefix.
		String stem = safe.toString();
		int dot = stem.indexOf('.');
		// Only the part before the first dot counts, trimmed and in ROOT case so locales like
		// Turkish cannot alter the match: "con.txt" and "Nul .tar.gz" both match.
		String device = (dot < 0 ? stem : stem.substring(0, dot)).trim().toUpperCase(Locale.ROOT);

		// Also covers the superscript digits 1 to 3 after COM and LPT.
		if (device.matches("CON|PRN|AUX|NUL|COM[0-9\u00b9\u00b2\u00b3]|LPT[0-9\u00b9\u00b2\u00b3]|CONIN\\$|CONOUT\\$")) {
			stem = "_" + stem;
		}

		return stem;
	}
}
