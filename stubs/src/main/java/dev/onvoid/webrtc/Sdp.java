// Stand-in for the native engine's SDP parser: it reads what the in-process connections need from
// a session description, tolerating unknown lines, LF or CRLF and per-section credentials.
package dev.onvoid.webrtc;

import java.util.ArrayList;
import java.util.List;

/**
 * A parsed session description.
 */
final class Sdp {

	/** The mids of the BUNDLE group, in order. */
	final List<String> bundle = new ArrayList<>();
	final List<Section> sections = new ArrayList<>();

	/** One m= section. */
	static final class Section {
		String kind;
		int port;
		final List<Integer> payloadTypes = new ArrayList<>();
		String mid;
		String direction = "sendrecv";
		String ufrag;
		String pwd;
		final List<String> candidates = new ArrayList<>();
		/** The msid lines: stream id and track id. */
		final List<String[]> msids = new ArrayList<>();
		final List<String> rids = new ArrayList<>();
		long ssrc;

		boolean open() {
			return port != 0;
		}

		boolean sends() {
			return open() && (direction.equals("sendrecv") || direction.equals("sendonly"));
		}

		boolean receives() {
			return open() && (direction.equals("sendrecv") || direction.equals("recvonly"));
		}
	}

	/**
	 * Parses a description.
	 *
	 * @throws IllegalArgumentException if it is not one
	 */
	static Sdp parse(String text) {
		if (text == null || !text.startsWith("v=")) {
			throw new IllegalArgumentException("The description does not start with v=");
		}

		Sdp sdp = new Sdp();
		String sessionUfrag = null;
		String sessionPwd = null;
		Section section = null;

		for (String line : text.split("\r?\n")) {
			if (line.startsWith("m=")) {
				String[] parts = line.substring(2).split(" ");

				if (parts.length < 3) {
					throw new IllegalArgumentException("Malformed m= line: " + line);
				}

				section = new Section();
				section.kind = parts[0];

				try {
					section.port = Integer.parseInt(parts[1]);

					for (int i = 3; i < parts.length && !section.kind.equals("application"); i++) {
						section.payloadTypes.add(Integer.parseInt(parts[i]));
					}
				}
				catch (NumberFormatException e) {
					throw new IllegalArgumentException("Malformed m= line: " + line);
				}

				sdp.sections.add(section);
				continue;
			}

			if (!line.startsWith("a=")) {
				continue;
			}

			String attribute = line.substring(2);
			String value = attribute.contains(":") ? attribute.substring(attribute.indexOf(':') + 1) : "";

			if (attribute.startsWith("group:BUNDLE")) {
				for (String mid : value.substring("BUNDLE".length()).trim().split("\\s+")) {
					if (!mid.isEmpty()) {
						sdp.bundle.add(mid);
					}
				}
			}
			else if (attribute.startsWith("ice-ufrag:")) {
				if (section == null) {
					sessionUfrag = value;
				}
				else {
					section.ufrag = value;
				}
			}
			else if (attribute.startsWith("ice-pwd:")) {
				if (section == null) {
					sessionPwd = value;
				}
				else {
					section.pwd = value;
				}
			}
			else if (section == null) {
				continue;
			}
			else if (attribute.startsWith("mid:")) {
				section.mid = value;
			}
			else if (attribute.equals("sendrecv") || attribute.equals("sendonly")
					|| attribute.equals("recvonly") || attribute.equals("inactive")) {
				section.direction = attribute;
			}
			else if (attribute.startsWith("candidate:")) {
				section.candidates.add(attribute);
			}
			else if (attribute.startsWith("msid:")) {
				String[] ids = value.split(" ");
				section.msids.add(new String[] { ids[0], ids.length > 1 ? ids[1] : ids[0] });
			}
			else if (attribute.startsWith("rid:")) {
				section.rids.add(value.split(" ")[0]);
			}
			else if (attribute.startsWith("ssrc:") && section.ssrc == 0) {
				try {
					section.ssrc = Long.parseLong(value.split(" ")[0]);
				}
				catch (NumberFormatException e) {
					// An unreadable ssrc line is ignored, like any unknown line.
				}
			}
		}

		for (Section s : sdp.sections) {
			if (s.ufrag == null) {
				s.ufrag = sessionUfrag;
			}

			if (s.pwd == null) {
				s.pwd = sessionPwd;
			}

			if (s.open() && (s.ufrag == null || s.pwd == null)) {
				throw new IllegalArgumentException("No ICE credentials for the section " + s.mid);
			}
		}

		return sdp;
	}

	/** The section whose credentials and candidates count: the first of the BUNDLE group. */
	Section transport() {
		for (String mid : bundle) {
			for (Section section : sections) {
				if (mid.equals(section.mid) && section.open()) {
					return section;
				}
			}
		}

		for (Section section : sections) {
			if (section.open()) {
				return section;
			}
		}

		return null;
	}

	/** All the candidates of the description, from every section. */
	List<String> candidates() {
		List<String> all = new ArrayList<>();

		for (Section section : sections) {
			all.addAll(section.candidates);
		}

		return all;
	}

	/** Adds a candidate line to the first section of the BUNDLE group of a description text. */
	static String withCandidate(String text, String candidate) {
		Sdp sdp = parse(text);
		Section transport = sdp.transport();

		if (transport == null) {
			return text;
		}

		String[] lines = text.split("\r?\n");
		StringBuilder out = new StringBuilder();
		int index = -1;
		boolean inserted = false;

		for (String line : lines) {
			if (line.startsWith("m=")) {
				if (index >= 0 && sdp.sections.get(index) == transport && !inserted) {
					out.append("a=").append(candidate).append("\r\n");
					inserted = true;
				}

				index++;
			}

			out.append(line).append("\r\n");
		}

		if (!inserted) {
			out.append("a=").append(candidate).append("\r\n");
		}

		return out.toString();
	}
}
