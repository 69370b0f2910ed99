package dev.onvoid.webrtc.client.transfer;

import java.net.ProtocolException;
import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.CharsetEncoder;
import java.nio.charset.CodingErrorAction;
import java.nio.charset.StandardCharsets;

/**
 * Encodes and decodes the frames of the transfer protocol.
 * <p>
 * Version 1, see {@link FileTransfers}: a frame is the frame type byte, the transfer ID as 16 raw
 * bytes and, if mentioned below, the fields listed in transmission order. All numbers are big
 * endian, text is UTF-8 bytes after a 16-bit length.
 * <p>
 * The name and the reject reason are peer text: decoding refuses text fields above the limit
 * {@link #MAX_TEXT}. Encoding refuses a name above it and truncates a reason to it.
 *
 * <table summary="">
 *   <tr><td>{@link #OFFER}</td>  <td>version (1 byte), file size (8 bytes), name length (2), name</td></tr>
 *   <tr><td>{@link #ACCEPT}</td> <td>resume offset (8 bytes), window (4 bytes)</td></tr>
 *   <tr><td>{@link #REJECT}</td> <td>reason length (2), reason</td></tr>
 *   <tr><td>{@link #DATA}</td>   <td>byte offset (8 bytes), then the payload up to the frame end</td></tr>
 *   <tr><td>{@link #ACK}</td>    <td>acknowledged offset (8 bytes)</td></tr>
 *   <tr><td>{@link #END}</td>    <td>SHA-256 digest (32 bytes)</td></tr>
 *   <tr><td>{@link #DONE}</td>   <td>nothing</td></tr>
 *   <tr><td>{@link #CANCEL}</td> <td>failure flag (1 byte), reason length (2), reason</td></tr>
 * </table>
 */
final class Frames {

	/** The protocol version in {@link #OFFER}. */
	static final int VERSION = 1;

	static final byte OFFER = 1;
	static final byte ACCEPT = 2;
	static final byte REJECT = 3;
	static final byte DATA = 4;
	static final byte ACK = 5;
	static final byte END = 6;
	static final byte DONE = 7;
	static final byte CANCEL = 8;

	/** Transfer IDs are 16 raw bytes on the wire. */
	static final int ID_LENGTH = 16;

	/** SHA-256 digests are 32 bytes on the wire. */
	static final int DIGEST_LENGTH = 32;

	/** The type, the ID and the 8 byte offset before the payload of a data frame. */
	static final int DATA_HEADER = 1 + ID_LENGTH + 8;

	/** The most UTF-8 bytes of a text field. */
	static final int MAX_TEXT = 1024;


	private Frames() {}


	static byte[] offer(String id, long size, String name) {
		byte[] text = utf8(name);
		// 1 version byte, 8 size bytes, 2 length bytes and the name; a 10 byte name gives 1 + 16 +
		// 21 = 38 bytes.
		ByteBuffer frame = start(OFFER, id, 1 + 8 + 2 + text.length);
		// The length fits the short since utf8 refused anything above 1024 bytes.
		frame.put((byte) VERSION).putLong(size).putShort((short) text.length).put(text);
		return frame.array();
	}

	static byte[] accept(String id, long offset, int window) {
		return start(ACCEPT, id, 8 + 4).putLong(offset).putInt(window).array();
	}

	static byte[] reject(String id, String reason) {
		byte[] text = truncated(reason);
		// truncated keeps the reason at 1024 bytes at most, so the short length never overflows.
		return start(REJECT, id, 2 + text.length).putShort((short) text.length).put(text).array();
	}

	static byte[] data(String id, long offset, int length) {
		// Only the header is written; the buffer position ends at 25 and the caller fills the
		// payload after it, the frame being 25 + length bytes.
		return start(DATA, id, 8 + length).putLong(offset).array();
	}

	static byte[] ack(String id, long received) {
		return start(ACK, id, 8).putLong(received).array();
	}

	static byte[] end(String id, byte[] digest) {
		return start(END, id, DIGEST_LENGTH).put(digest).array();
	}

	static byte[] done(String id) {
		return start(DONE, id, 0).array();
	}

	static byte[] cancel(String id, boolean failed, String reason) {
		byte[] text = truncated(reason);
		ByteBuffer frame = start(CANCEL, id, 1 + 2 + text.length);
		frame.put((byte) (failed ? 1 : 0)).putShort((short) text.length).put(text);
		return frame.array();
	}

	/**
	 * Decodes a received message into the fields of its type.
	 *
	 * @param message the message, the payload of a data frame still in place in it.
	 * @return the decoded frame.
	 * @throws ProtocolException if the frame violates the version 1 format.
	 */
	static Frame decode(byte[] message) throws ProtocolException {
		ByteBuffer in = ByteBuffer.wrap(message);
		Frame frame = new Frame();

		try {
			frame.type = in.get();
			byte[] id = new byte[ID_LENGTH];
			in.get(id);
			frame.id = hex(id);

			switch (frame.type) {
			case OFFER:
				// Masked to read versions 128 to 255 as positive.
				frame.version = in.get() & 0xff;

				// Only version 1 has a known body; other versions leave value and text unset.
				if (frame.version == VERSION) {
					frame.value = in.getLong(); // The size of the file.
					frame.text = text(in); // The file name.
				}
				break;

			case ACCEPT:
				frame.value = in.getLong(); // The resume byte offset.
				frame.window = in.getInt(); // The window.
				break;

			case REJECT:
				frame.text = text(in); // The reason.
				break;

			case DATA:
				frame.value = in.getLong(); // The byte offset.
				// The payload stays within the message, no copy; changing the message changes the
				// frame.
				frame.payload = message;
				frame.payloadOffset = DATA_HEADER;
				// A data frame of just the 25 byte header has an empty payload; a shorter one
				// already failed on getLong.
				frame.payloadLength = message.length - DATA_HEADER;
				// The payload runs to the frame end, so nothing counts as surplus.
				in.position(message.length);
				break;

			case ACK:
				frame.value = in.getLong(); // The acknowledged offset.
				break;

			case END:
				frame.digest = new byte[DIGEST_LENGTH];
				in.get(frame.digest);
				break;

			case DONE:
				break;

			case CANCEL:
				frame.failed = in.get() != 0;
				frame.text = text(in); // The reason.
				break;

			default:
				throw new ProtocolException("Unknown frame type " + frame.type);
			}
		}
		catch (BufferUnderflowException e) {
			// Any field cut short, the ID included, ends here; type is 0 if even the type byte is
			// missing.
			throw new ProtocolException("A frame of type " + frame.type + " ends early");
		}

		// An offer of an unknown version keeps its body unparsed.
		if (in.hasRemaining() && !(frame.type == OFFER && frame.version != VERSION)) {
			throw new ProtocolException("A frame of type " + frame.type + " has " + in.remaining()
				+ " bytes too many");
		}

		return frame;
	}

	/**
	 * Encodes the text as UTF-8, strictly up to {@link #MAX_TEXT} bytes.
	 * <p>
	 * Refused, never truncated.
	 *
	 * @param text the text.
	 * @return the UTF-8 bytes.
	 */
	static byte[] utf8(String text) {
		byte[] bytes = text.getBytes(StandardCharsets.UTF_8);

		if (bytes.length > MAX_TEXT) {
			throw new IllegalArgumentException("The name takes " + bytes.length
				+ " bytes of UTF-8, more than " + MAX_TEXT);
		}

		return bytes;
	}

	/**
	 * Makes the text safe for a log: control, format (LRM, RLM, ...) and line and paragraph
	 * separator chars - real line breaks included - are visible as escapes, everything else stays.
	 * The name of an incoming transfer is peer text after all.
	 */
	static String printable(String text) {
		StringBuilder printable = new StringBuilder(text.length());

		for (int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);

			// Checked per char, so a surrogate pair passes through as is.
			if (Character.isISOControl(c) || Character.getType(c) == Character.FORMAT
				|| c == '\u2028' || c == '\u2029') {
				printable.append(String.format("\\u%04x", (int) c));
			}
			else {
				printable.append(c);
			}
		}

		return printable.toString();
	}

	/**
	 * @param bytes the bytes.
	 * @return the bytes as lowercase hex.
	 */
	static String hex(byte[] bytes) {
		StringBuilder hex = new StringBuilder(bytes.length * 2);

		for (byte b : bytes) {
			// The mask after the shift drops the sign extension of negative bytes, 0xab gives
			// "ab".
			hex.append(Character.forDigit(b >>> 4 & 0xf, 16)).append(Character.forDigit(b & 0xf, 16));
		}

		return hex.toString();
	}

	/**
	 * Starts an outgoing frame with the type byte and the transfer ID.
	 *
	 * @param type the frame type.
	 * @param id the transfer ID as 32 hex characters.
	 * @param fields the capacity of the frame fields.
	 * @return the buffer to write the fields into.
	 */
	private static ByteBuffer start(byte type, String id, int fields) {
		ByteBuffer frame = ByteBuffer.allocate(1 + ID_LENGTH + fields);
		frame.put(type);

		// Each pair of hex characters is one byte.
		for (int i = 0; i < ID_LENGTH; i++) {
			// The ID must hold 32 hex chars; fewer throw from substring, non-hex from parseInt.
			frame.put((byte) Integer.parseInt(id.substring(2 * i, 2 * i + 2), 16));
		}

		return frame;
	}

	/**
	 * Encodes the reason as UTF-8 up to {@link #MAX_TEXT} bytes, truncated at character borders.
	 *
	 * @param reason the reason, {@code null} counts as empty.
	 * @return the UTF-8 bytes.
	 */
	private static byte[] truncated(String reason) {
		CharsetEncoder encoder = StandardCharsets.UTF_8.newEncoder()
			.onMalformedInput(CodingErrorAction.REPLACE)
			.onUnmappableCharacter(CodingErrorAction.REPLACE);
		// The output buffer caps the encoding: the encoder stops at a character that no longer
		// fits whole, so no sequence is cut.
		ByteBuffer out = ByteBuffer.allocate(MAX_TEXT);

		encoder.encode(CharBuffer.wrap(reason != null ? reason : ""), out, true);

		byte[] bytes = new byte[out.position()];
		out.flip();
		out.get(bytes);
		return bytes;
	}

	/**
	 * @param in the message.
	 * @return a text field.
	 * @throws ProtocolException if it is longer than {@link #MAX_TEXT} bytes.
	 */
	private static String text(ByteBuffer in) throws ProtocolException {
		// Masked so lengths up to 65535 read positive before the limit check.
		int length = in.getShort() & 0xffff;

		// Checked before allocating, so a peer cannot make the reader allocate more than 1024
		// bytes.
		if (length > MAX_TEXT) {
			throw new ProtocolException("A text of " + length + " bytes, more than " + MAX_TEXT);
		}

		byte[] text = new byte[length];
		in.get(text);
		return new String(text, StandardCharsets.UTF_8);
	}


	/**
	 * A decoded frame with the fields of its type filled.
	 */
	static final class Frame {

		/** The frame type. */
		byte type;

		/** The transfer ID in hex. */
		String id;

		/** The protocol version, set for {@link #OFFER}. */
		int version;

		/** The file size, resume offset, acknowledged offset or byte offset, by type. */
		long value;

		/** The window, set for {@link #ACCEPT}. */
		int window;

		/** The file name, the reason, by type. */
		String text;

		/** The SHA-256 digest, set for {@link #END}. */
		byte[] digest;

		/** The failure flag, set for {@link #CANCEL}. */
		boolean failed;

		/** The received bytes of a {@link #DATA} frame within its message. */
		byte[] payload;

		/** The offset of the payload within {@link #payload}. */
		int payloadOffset;

		/** The length of the payload. */
		int payloadLength;
	}
}
