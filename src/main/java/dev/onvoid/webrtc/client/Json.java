/*
 * A recursive-descent JSON reader and a string writer. `parse` makes one reader whose `position`
 * cursor is shared by every private helper; each helper consumes its own token and leaves the
 * cursor just past it. `value` looks at the first non-space character and hands off to the object,
 * array, string, literal or number reader. Containers call back into `value` with the depth raised
 * by one, which bounds recursion. Every failure is an IllegalArgumentException that carries the
 * cursor offset. `writeString` is static and uses no reader state.
 */
package dev.onvoid.webrtc.client;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The small JSON reader and writer of the signaling messages, the problem details and the
 * diagnostic export.
 *
 * <p>Objects are read as maps that keep their members in order, including those whose value is
 * {@code null}, arrays as lists, strings as strings, numbers as {@link BigDecimal} and the literals
 * as booleans or {@code null}.
 */
final class Json {

	/**
	 * Nesting deeper than this is refused, so hostile input cannot overflow the stack.
	 */
	private static final int MAX_DEPTH = 512;

	private final String text;

	/**
	 * Index of the next unread character; it only ever moves forward.
	 */
	private int position;

	private Json(String text) {
		this.text = text;
	}

	/**
	 * Reads one JSON value that makes up the whole text.
	 *
	 * @throws IllegalArgumentException if the text is not JSON
	 */
	static Object parse(String text) {
		Json reader = new Json(text);
		// Depth counts enclosing containers, and `value(513)` throws, so a number inside 512
		// nested arrays parses but one more level fails.
		Object value = reader.value(0);

		reader.skipSpace();

		// For example, "1 2" reads 1, skips the space, stops at offset 2 of 3 and fails here.
		if (reader.position != text.length()) {
			throw reader.error("Unexpected content after the value");
		}

		return value;
	}

	/**
	 * Appends the value as a quoted JSON string.
	 */
	static void writeString(StringBuilder out, String value) {
		out.append('"');

		for (int i = 0; i < value.length(); i++) {
			char c = value.charAt(i);

			switch (c) {
				case '"' -> out.append("\\\"");
				case '\\' -> out.append("\\\\");
				case '\n' -> out.append("\\n");
				case '\r' -> out.append("\\r");
				case '\t' -> out.append("\\t");
				case '\b' -> out.append("\\b");
				case '\f' -> out.append("\\f");
				default -> {
					if (c < 0x20) {
						out.append(String.format("\\u%04x", (int) c));
					}
					else {
						// Characters from 0x20 up, non-ASCII included, are copied unescaped.
						out.append(c);
					}
				}
			}
		}

		out.append('"');
	}

	private Object value(int depth) {
		if (depth > MAX_DEPTH) {
			throw error("Nested too deeply");
		}

		skipSpace();

		if (position >= text.length()) {
			throw error("Unexpected end");
		}

		char c = text.charAt(position);

		switch (c) {
			case '{':
				return object(depth);
			case '[':
				return array(depth);
			case '"':
				return string();
			case 't':
				return literal("true", Boolean.TRUE);
			case 'f':
				return literal("false", Boolean.FALSE);
			case 'n':
				return literal("null", null);
			default:
				// Anything else goes to the number reader, which reports "Unexpected character" if
				// no digit follows an optional minus.
				return number();
		}
	}

	private Map<String, Object> object(int depth) {
		Map<String, Object> members = new LinkedHashMap<>();
		position++;
		skipSpace();

		// The empty object is handled before the loop, so each pass must start with a name; a
		// trailing comma before '}' fails with "Expected a member name".
		if (peek('}')) {
			position++;
			return members;
		}

		while (true) {
			skipSpace();

			if (!peek('"')) {
				throw error("Expected a member name");
			}

			String name = string();
			skipSpace();
			expect(':');
			// A repeated name replaces the earlier value, and the map keeps the key at its first
			// position.
			members.put(name, value(depth + 1));
			skipSpace();

			if (peek(',')) {
				position++;
			}
			else {
				expect('}');
				return members;
			}
		}
	}

	private List<Object> array(int depth) {
		List<Object> elements = new ArrayList<>();
		position++;
		skipSpace();

		// A trailing comma before ']' reaches `value`, which falls through to the number reader
		// and fails.
		if (peek(']')) {
			position++;
			return elements;
		}

		while (true) {
			elements.add(value(depth + 1));
			skipSpace();

			if (peek(',')) {
				position++;
			}
			else {
				expect(']');
				return elements;
			}
		}
	}

	private String string() {
		StringBuilder out = new StringBuilder();
		position++;

		while (true) {
			if (position >= text.length()) {
				throw error("Unterminated string");
			}

			char c = text.charAt(position++);

			if (c == '"') {
				return out.toString();
			}

			// Raw control characters must arrive escaped; this check runs before the backslash
			// test.
			if (c < 0x20) {
				throw error("Control character in a string");
			}

			if (c != '\\') {
				out.append(c);
				continue;
			}

			if (position >= text.length()) {
				throw error("Unterminated escape");
			}

			char escaped = text.charAt(position++);

			switch (escaped) {
				case '"', '\\', '/' -> out.append(escaped);
				case 'b' -> out.append('\b');
				case 'f' -> out.append('\f');
				case 'n' -> out.append('\n');
				case 'r' -> out.append('\r');
				case 't' -> out.append('\t');
				case 'u' -> {
					// All four hex digits must be present before any is read.
					if (position + 4 > text.length()) {
						throw error("Short unicode escape");
					}

					int code = 0;

					for (int i = 0; i < 4; i++) {
						int digit = Character.digit(text.charAt(position++), 16);

						if (digit < 0) {
							throw error("Bad unicode escape");
						}

						code = code * 16 + digit;
					}

					// Each escape yields one char, so a surrogate pair written as two escapes is
					// rebuilt from both halves.
					out.append((char) code);
				}
				default -> throw error("Bad escape");
			}
		}
	}

	private BigDecimal number() {
		int start = position;

		if (peek('-')) {
			position++;
		}

		// At least one integer digit is required, so ".5" and a lone "-" are refused.
		if (!digits()) {
			throw error("Unexpected character");
		}

		if (peek('.')) {
			position++;

			if (!digits()) {
				throw error("Expected digits after the point");
			}
		}

		if (peek('e') || peek('E')) {
			position++;

			if (peek('+') || peek('-')) {
				position++;
			}

			if (!digits()) {
				throw error("Expected digits in the exponent");
			}
		}

		// The BigDecimal constructor throws a NumberFormatException, an IllegalArgumentException.
		return new BigDecimal(text.substring(start, position));
	}

	private boolean digits() {
		int start = position;

		// Only ASCII 0 to 9 count, unlike Character.isDigit.
		while (position < text.length() && text.charAt(position) >= '0' && text.charAt(position) <= '9') {
			position++;
		}

		return position > start;
	}

	private Object literal(String word, Object value) {
		// The whole word must match at the cursor, so "nul" at the end fails.
		if (!text.startsWith(word, position)) {
			throw error("Unexpected character");
		}

		position += word.length();
		return value;
	}

	private void skipSpace() {
		while (position < text.length()) {
			char c = text.charAt(position);

			// Only space, tab, newline and carriage return are skipped.
			if (c != ' ' && c != '\t' && c != '\n' && c != '\r') {
				return;
			}

			position++;
		}
	}

	private boolean peek(char c) {
		return position < text.length() && text.charAt(position) == c;
	}

	private void expect(char c) {
		if (!peek(c)) {
			throw error("Expected '" + c + "'");
		}

		position++;
	}

	private IllegalArgumentException error(String message) {
		return new IllegalArgumentException(message + " at " + position + " of the JSON text");
	}
}
