package dev.onvoid.webrtc.client;

import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.CodingErrorAction;
import java.nio.charset.StandardCharsets;
import java.util.Objects;
import java.util.function.UnaryOperator;

/**
 * A text or binary message with its payload.
 */
public final class Message {

	private final byte[] data;
	private final boolean binary;

	Message(byte[] data, boolean binary) {
		this.data = data;
		this.binary = binary;
	}

	/**
	 * Determines if the message is a text message.
	 */
	public boolean isText() {
		return !binary;
	}

	/**
	 * Returns the payload decoded as UTF-8.
	 */
	public String text() {
		return new String(data, StandardCharsets.UTF_8);
	}

	/**
	 * Returns a copy of the payload.
	 */
	public byte[] bytes() {
		return data.clone();
	}

	/**
	 * Returns the length of the payload, in bytes.
	 */
	public int size() {
		return data.length;
	}

	@Override
	public String toString() {
		return "Message[type=" + (binary ? "binary" : "text") + ", length=" + data.length + " bytes]";
	}

	/**
	 * Returns a description of the message with an escaped preview of the
	 * start of its payload, in hex for binary messages.
	 * 
	 * @param maxBytes how much of the payload is read
	 * @return the message and the start of what it carries
	 * @throws IllegalArgumentException if the amount to be read is negative
	 */
	public String preview(int maxBytes) {
		return preview(maxBytes, UnaryOperator.identity());
	}

	/**
	 * Returns a description of the message with an escaped preview of the
	 * start of its payload, after applying a mask to it.
	 * 
	 * @param maxBytes how much of the payload is read
	 * @param mask     applied to the preview; its result is cut to at most
	 *                 twice {@code maxBytes} characters
	 * @return the message and the start of what it carries
	 * @throws IllegalArgumentException if the amount to be read is negative
	 */
	public String preview(int maxBytes, UnaryOperator<String> mask) {
		if (maxBytes < 0) {
			throw new IllegalArgumentException("Negative preview limit");
		}
		Objects.requireNonNull(mask, "mask");

		// A limit of 0 yields an empty preview, and count is truncated to the payload length.
		int count = Math.min(data.length, maxBytes);
		boolean truncated = count < data.length;
		String prefix;
		if (binary) {
			StringBuilder hex = new StringBuilder();
			for (int i = 0; i < count; i++) {
				int value = data[i] & 0xFF;
				hex.append(Character.forDigit(value >>> 4, 16));
				hex.append(Character.forDigit(value & 0x0F, 16));
			}
			prefix = hex.toString();
		} else {
			// Decodes only the first bytes, replacing malformed input.
			ByteBuffer input = ByteBuffer.wrap(data, 0, count);
			CharBuffer output = CharBuffer.allocate(count);
			StandardCharsets.UTF_8.newDecoder()
					.onMalformedInput(CodingErrorAction.REPLACE)
					.onUnmappableCharacter(CodingErrorAction.REPLACE)
					.decode(input, output, count == data.length);
			// A character cut at the limit leaves bytes undecoded.
			truncated |= input.hasRemaining();
			output.flip();
			prefix = output.toString();
		}

		String masked = Objects.requireNonNull(mask.apply(prefix), "mask result");
		// The length is computed in long math so a maxBytes near Integer.MAX_VALUE cannot
		// overflow; with maxBytes 4 at most 8 characters are kept, enough for 4 bytes in hex.
		int end = (int) Math.min(masked.length(), 2L * maxBytes);
		// Does not cut a surrogate pair in half.
		if (end > 0 && end < masked.length() && Character.isHighSurrogate(masked.charAt(end - 1))) {
			// Dropping the high surrogate keeps the preview from ending on half of a character.
			end--;
		}
		truncated |= end < masked.length();

		StringBuilder escaped = new StringBuilder();
		for (int i = 0; i < end; i++) {
			char ch = masked.charAt(i);
			if (ch == '\\' || ch == '"') {
				escaped.append('\\').append(ch);
			} else if (Character.isISOControl(ch) || Character.getType(ch) == Character.FORMAT
					|| ch == '\u2028' || ch == '\u2029') {
				// Control, format and separator characters are written as
				// unicode escapes, keeping the preview on one line.
				escaped.append("\\u");
				for (int shift = 12; shift >= 0; shift -= 4) {
					escaped.append(Character.forDigit((ch >>> shift) & 0xF, 16));
				}
			} else {
				escaped.append(ch);
			}
		}

		return toString() + " preview=\"" + escaped + "\"" + (truncated ? " (truncated)" : "");
	}
}
