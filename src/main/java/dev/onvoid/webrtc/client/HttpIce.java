package dev.onvoid.webrtc.client;

import dev.onvoid.webrtc.RTCIceCandidate;
import dev.onvoid.webrtc.RTCIceServer;
import dev.onvoid.webrtc.internal.Timeouts;

import java.net.URI;
import java.net.http.HttpClient;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.function.BiConsumer;
import java.util.function.UnaryOperator;

/**
 * The ICE half of an HTTP session: trickles the local candidates to the session, applies
 * the fragment a restart is answered with, and restarts ICE when the connection falls
 * apart.
 */
final class HttpIce {

	static final String FRAGMENT_TYPE = "application/trickle-ice-sdpfrag";

	/**
	 * How long a disconnected connection gets to restore itself before ICE is restarted.
	 */
	static final Duration DISCONNECTED_GRACE = Duration.ofSeconds(2);

	/**
	 * Restarts that follow one another without the connection reaching CONNECTED again;
	 * after this many, no more are made by itself.
	 */
	static final int MAX_AUTOMATIC_RESTARTS = 3;

	/**
	 * Caps the size of the endpoint's answer to a restart; candidate PATCHes pass 0 instead.
	 */
	private static final int MAX_FRAGMENT = 64 * 1024;

	/**
	 * Statuses by which an endpoint refuses a {@code PATCH} as unsupported.
	 */
	private static final Set<Integer> UNSUPPORTED =
		Set.of(405, 415, 422, 501);

	private final WebRtc rtc;
	private final HttpClient client;
	private final PeerImpl peer;
	private final String authorization;
	private final Duration timeout;

	/**
	 * Under {@code this}.
	 */
	private URI session;

	/**
	 * Under {@code this}.
	 */
	private String etag;

	/**
	 * Under {@code this}.
	 */
	private Fragment local;

	/**
	 * Under {@code this}.
	 */
	private boolean trickle;

	/**
	 * Under {@code this}.
	 */
	private final List<String> pending = new ArrayList<>();

	/**
	 * Under {@code this}.
	 */
	private boolean gathered;

	/**
	 * Under {@code this}.
	 */
	private HttpCall candidatesRequest;

	/**
	 * Under {@code this}.
	 */
	private HttpCall restartRequest;

	/**
	 * Under {@code this}.
	 */
	private boolean restarting;

	/**
	 * Under {@code this}.
	 */
	private boolean restartsRefused;

	/**
	 * Restarts by itself since the connection last reached CONNECTED.
	 * Under {@code this}.
	 */
	private int automaticRestarts;

	/**
	 * Under {@code this}.
	 */
	private ScheduledFuture<?> disconnected;

	/**
	 * Under {@code this}.
	 */
	private Subscription stateSubscription;

	/**
	 * Under {@code this}.
	 */
	private boolean closed;

	/**
	 * Set before {@link #watch()}.
	 */
	private RecoveryPolicy recoveryPolicy;

	/**
	 * Hands recovery to the given policy instead of restarting ICE by itself.
	 */
	void recovery(RecoveryPolicy policy) {
		recoveryPolicy = policy;
	}

	HttpIce(WebRtc rtc, HttpClient client, PeerImpl peer, String authorization, Duration timeout) {
		this.rtc = rtc;
		this.client = client;
		this.peer = peer;
		this.authorization = authorization;
		this.timeout = timeout;

		peer.onLocalCandidates(this::candidate, this::gathered);
	}

	/**
	 * Remembers the session the {@code POST} created; from here on candidates are
	 * trickled. Ignored once closed or without a session.
	 */
	synchronized void attach(URI session, String etag, String offer) {
		if (closed || session == null) {
			return;
		}

		this.session = session;
		this.etag = etag;
		local = Fragment.of(offer);
		trickle = true;
	}

	/**
	 * Watches the connection.
	 * <p>
	 * With no {@linkplain #recovery(RecoveryPolicy) policy} ICE is restarted by itself
	 * after disconnects and failures; with one, the policy drives recovery through
	 * {@link #restart()} and the watch merely ends when the peer closes.
	 * </p>
	 *
	 * @see #recovery(RecoveryPolicy)
	 */
	void watch() {
		if (recoveryPolicy != null) {
			peer.startRecovery(recoveryPolicy, this::restart);
		}

		// The subscription is made outside the lock and kept only if close() has not run
		// meanwhile; otherwise it is closed at once so it cannot outlive the session.
		Subscription subscription = peer.onStateChange(state -> {
			if (recoveryPolicy == null) {
				stateChanged(state);
			} else if (state == PeerState.CLOSED) {
				// Recovery belongs to the policy; only closing is left here.
				close();
			}
		});

		synchronized (this) {
			if (closed) {
				subscription.close();
			} else {
				stateSubscription = subscription;
			}
		}
	}

	/**
	 * Gathers fresh credentials, sends them to the session with a {@code PATCH}, and
	 * applies the fragment the endpoint answers with.
	 * <p>
	 * The candidates gathered up to that point described the old credentials and are
	 * dropped.
	 * </p>
	 *
	 * @return completes once the restart is done; failed when the session is closed, has
	 *   no session URI, or the request failed or was rejected.
	 */
	CompletableFuture<Void> restart() {
		synchronized (this) {
			if (closed) {
				return CompletableFuture.failedFuture(new PeerClosedException("The session is closed"));
			}

			if (session == null) {
				return CompletableFuture.failedFuture(
					new WebRtcException("ICE cannot restart: the endpoint named no session"));
			}
		}

		Restart restart = new Restart();

		return peer.manual.restartIce(
			offer -> {
				Fragment fragment = Fragment.of(offer.sdp);

				HttpCall request;

				synchronized (this) {
					if (closed) {
						return CompletableFuture.failedFuture(
							new PeerClosedException("The session is closed"));
					}

					// The generation being replaced is kept so a failed restart can fall back to
					// it, and candidates of the old credentials stop being accepted from here on.
					restart.before = local;

					local = fragment;
					// While set, flush() sends nothing, so no candidate fragment with the new
					// credentials reaches the session before the restart's PATCH has been
					// answered.
					restarting = true;

					pending.clear();
					gathered = false;

					// If-Match "*" matches whatever entity the session holds, so a restart is not
					// refused over an ETag that a candidate PATCH changed meanwhile.
					request = new HttpCall(client, session, "PATCH", authorization, timeout)
						.header("If-Match", "*");

					restart.request = request;
					restartRequest = request;
				}

				return request
					.send(FRAGMENT_TYPE, fragment.text.getBytes(StandardCharsets.UTF_8), MAX_FRAGMENT, head -> { })
					.<UnaryOperator<String>>handle((response, error) ->
						sdp -> answered(request, response, error).apply(sdp));
			},
			(restarted, error) -> {
				synchronized (this) {
					// The request never went out, or a newer restart has taken over.
					if (restart.request == null || restartRequest != restart.request) {
						return;
					}

					restarting = false;
					restartRequest = null;
					restart.request.abort();

					// The restart failed: go back to the generation it replaced. Candidates
					// gathered since belong to the abandoned one.
					if (error != null && restart.before != null) {
						local = restart.before;
						pending.clear();
						gathered = false;
					}
				}

				flush();
			});
	}

	/**
	 * The state of one restart, shared between its two callbacks.
	 */
	private static final class Restart {

		/**
		 * The generation the restarted credentials replaced.
		 */
		Fragment before;

		/**
		 * The request sending them.
		 */
		HttpCall request;

	}

	/**
	 * Stops trickling.
	 */
	void close() {
		HttpCall candidates;
		HttpCall restart;
		Subscription subscription;
		ScheduledFuture<?> wait;

		// The pending work is taken under the lock and cancelled outside it, so abort and cancel
		// callbacks never run while this monitor is held.
		synchronized (this) {
			if (closed) {
				return;
			}

			closed = true;

			candidates = candidatesRequest;
			restart = restartRequest;
			subscription = stateSubscription;
			wait = disconnected;
		}

		if (candidates != null) {
			candidates.abort();
		}

		if (restart != null) {
			restart.abort();
		}

		if (subscription != null) {
			subscription.close();
		}

		if (wait != null) {
			wait.cancel(false);
		}
	}

	private UnaryOperator<String> answered(HttpCall request, HttpCall.Response response, Throwable error) {
		URI target;

		synchronized (this) {
			target = session;
		}

		if (error != null) {
			// Transport failures keep their cause.
			throw new WebRtcException(
				"Restarting ICE of the session " + HttpCall.redacted(target) + " failed: " + error.getMessage(),
				error);
		}

		// A PATCH refused as unsupported marks restarts as refused, so restartByItself() never
		// tries again; a restart() called directly still sends one.
		if (UNSUPPORTED.contains(response.status)) {
			synchronized (this) {
				restartsRefused = true;
			}

			throw response.error(
				"The session " + HttpCall.redacted(target) + " takes no ICE restarts: " + response.describe());
		}

		if (response.status / 100 != 2) {
			throw response.error(
				"The session " + HttpCall.redacted(target) + " answered the ICE restart with " + response.describe());
		}

		HttpSession.requireContentType(response, FRAGMENT_TYPE);

		Fragment remote = Fragment.parse(response.body);

		if (remote.ufrag == null || remote.pwd == null) {
			throw new WebRtcException(
				"The session " + HttpCall.redacted(target) + " answered the ICE restart without its new ICE credentials");
		}

		synchronized (this) {
			// The new ETag replaces the old one even when absent, so following candidate PATCHes
			// carry no If-Match unless the endpoint sent one.
			etag = response.header("ETag");
		}

		// The answer is rewritten only once the response passed every check; any throw above fails
		// the restart and restores the previous generation.
		return remote::applyTo;
	}

	private void candidate(RTCIceCandidate candidate) {
		synchronized (this) {
			// Candidates whose ufrag names another generation are dropped, so candidates of old
			// credentials do not leak into a restarted session.
			if (closed || !trickle || !local.owns(candidate.sdp)) {
				return;
			}

			pending.add("a=" + candidate.sdp);
		}

		flush();
	}

	private void gathered() {
		synchronized (this) {
			if (closed || !trickle) {
				return;
			}

			gathered = true;
		}

		flush();
	}

	private void flush() {
		HttpCall request;
		String body;
		URI target;
		Fragment generation;

		synchronized (this) {
			// Only one candidate PATCH is in flight at a time; lines arriving meanwhile stay in
			// pending and go out with the next one, which the completion handler starts by calling
			// flush() again.
			if (closed || !trickle || restarting || candidatesRequest != null) {
				return;
			}

			if (pending.isEmpty() && !gathered) {
				return;
			}

			// Each fragment repeats the generation's credential and media lines, so the endpoint
			// can tell which generation the candidates belong to.
			StringBuilder fragment = new StringBuilder(local.text);

			pending.forEach(line -> fragment.append(line).append("\r\n"));

			if (gathered) {
				fragment.append("a=end-of-candidates\r\n");
			}

			// Lines are cleared once copied into the body, so a failed send never resends them;
			// they are gone with that request.
			pending.clear();
			gathered = false;

			request = new HttpCall(client, session, "PATCH", authorization, timeout);

			if (etag != null) {
				request.header("If-Match", etag);
			}

			candidatesRequest = request;
			body = fragment.toString();
			target = session;
			generation = local;
		}

		request
			.send(FRAGMENT_TYPE, body.getBytes(StandardCharsets.UTF_8), 0, head -> { })
			.whenComplete((response, error) -> {
				boolean report;

				synchronized (this) {
					candidatesRequest = null;

					// Only the generation the fragment was sent for decides; an endpoint
					// without trickle ICE just gets no more fragments.
					if (local == generation && error == null && UNSUPPORTED.contains(response.status)) {
						trickle = false;
					}

					// Failures of a closed session or a replaced generation go unreported.
					report = !closed
						&& local == generation
						&& (error != null
							|| (response.status / 100 != 2 && !UNSUPPORTED.contains(response.status)));

					if (report) {
						// Stop trickling for good: the session has already rejected one
						// fragment, and feeding it more only repeats the rejection.
						trickle = false;
					}
				}

				if (report) {
					Throwable cause = error != null
						? error
						: response.error(
							"The session " + HttpCall.redacted(target) + " answered the candidates with " + response.describe());

					rtc.reportError(new WebRtcException(
						"Sending ICE candidates to the session " + HttpCall.redacted(target)
							+ " failed, and no more are sent: " + (error != null ? error.getMessage() : response.describe()),
						cause));
				}

				flush();
			});
	}

	/**
	 * Restarts ICE by itself when the connection fails, or stays disconnected past the
	 * grace period.
	 */
	void stateChanged(PeerState state) {
		switch (state) {

			case CONNECTED	 	-> {
				synchronized (this) {
					automaticRestarts = 0;
				}

				cancelWait();
			}

			case DISCONNECTED	-> waitForReconnect();

			case FAILED		 	-> {
				cancelWait();
				restartByItself();
			}

			case CLOSED			-> close();

		}
	}

	private void waitForReconnect() {
		synchronized (this) {
			// At most one grace timer runs; later DISCONNECTED states while it waits do not push
			// the deadline back.
			if (closed || disconnected != null) {
				return;
			}

			try {
				disconnected = rtc.timer.schedule(() -> {
					synchronized (this) {
						disconnected = null;
					}

					// The state is read again when the timer fires, since the connection may have
					// recovered without a CONNECTED callback cancelling the wait.
					if (peer.state() == PeerState.DISCONNECTED) {
						restartByItself();
					}
				}, Timeouts.toMillis(DISCONNECTED_GRACE), TimeUnit.MILLISECONDS);
			} catch (RejectedExecutionException ignored) {
				// The endpoint is shutting down.
			}
		}
	}

	private void cancelWait() {
		ScheduledFuture<?> wait;

		synchronized (this) {
			wait = disconnected;
			disconnected = null;
		}

		if (wait != null) {
			wait.cancel(false);
		}
	}

	private void restartByItself() {
		URI target;

		synchronized (this) {
			// The counter is reset only by CONNECTED, so with MAX_AUTOMATIC_RESTARTS of 3 a
			// connection that never recovers gets three restarts and then none.
			if (closed || session == null || restartsRefused || automaticRestarts >= MAX_AUTOMATIC_RESTARTS) {
				return;
			}

			automaticRestarts++;
			target = session;
		}

		restart().whenComplete((restarted, error) -> {
			boolean report;

			synchronized (this) {
				report = error != null && !closed;
			}

			// A failure of a session closed meanwhile goes unreported.
			if (report) {
				rtc.reportError(new WebRtcException(
					"Restarting ICE of the session " + HttpCall.redacted(target) + " after the connection broke failed",
					PeerImpl.unwrap(error)));
			}
		});
	}

	/**
	 * The ICE servers named by the {@code ice-server} links of the given {@code link}
	 * header fields.
	 */
	static List<RTCIceServer> iceServers(List<String> fields) {
		List<RTCIceServer> servers = new ArrayList<>();

		forEachLink(fields, (target, parameters) -> {
			boolean iceServer = false;

			for (String relation : relations(parameters)) {
				iceServer |= relation.equalsIgnoreCase("ice-server");
			}

			if (iceServer) {
				RTCIceServer server = new RTCIceServer();
				server.urls.add(target);
				server.username = parameters.get("username");
				server.password = parameters.get("credential");

				servers.add(server);
			}
		});

		return servers;
	}

	/**
	 * Walks the links of {@code link} header fields. A link is one {@code <URI-reference>}
	 * and its parameters; links are separated by {@code ,}.
	 */
	static void forEachLink(List<String> fields, BiConsumer<String, Map<String, String>> link) {
		for (String field : fields) {
			int i = 0;

			// Each round takes the next bracketed reference; the loop ends when no further '<'
			// with a matching '>' is found.
			do {
				int open = field.indexOf('<', i);
				int close = open < 0 ? -1 : field.indexOf('>', open);

				if (close < 0) {
					break;
				}

				String target = field.substring(open + 1, close).trim();

				Map<String, String> parameters = new HashMap<>();

				// Parameter parsing stops after the comma ending this link, so the next round
				// starts at the following link.
				i = parameters(field, close + 1, parameters);

				if (!target.isEmpty()) {
					link.accept(target, parameters);
				}
			} while (true);
		}
	}

	static List<String> relations(Map<String, String> parameters) {
		String rel = parameters.getOrDefault("rel", "").trim();

		return rel.isEmpty() ? List.of() : List.of(rel.split("\\s+"));
	}

	private static int parameters(String field, int start, Map<String, String> parameters) {
		int i = start;

		while (i < field.length() && field.charAt(i) != ',') {
			if (field.charAt(i) != ';') {
				i++;
				continue;
			}

			i++;

			int nameStart = i;

			while (i < field.length() && "=;,".indexOf(field.charAt(i)) < 0) {
				i++;
			}

			String name = field.substring(nameStart, i).trim().toLowerCase(Locale.ROOT);
			String value = "";

			if (i < field.length() && field.charAt(i) == '=') {
				i++;

				while (i < field.length() && " \t".indexOf(field.charAt(i)) >= 0) {
					i++;
				}

				StringBuilder text = new StringBuilder();

				if (i < field.length() && field.charAt(i) == '"') {
					// Quoted strings: a backslash keeps the next character.
					for (i++; i < field.length() && field.charAt(i) != '"'; i++) {
						if (field.charAt(i) == '\\' && i + 1 < field.length()) {
							i++;
						}

						text.append(field.charAt(i));
					}

					i++;

					value = text.toString();
				} else {
					while (i < field.length() && ";,".indexOf(field.charAt(i)) < 0) {
						text.append(field.charAt(i++));
					}

					value = text.toString().trim();
				}
			}

			// The first value of a repeated parameter wins.
			parameters.putIfAbsent(name, value);
		}

		// The index past the terminating comma, or one past the end when the field ran out.
		return i + 1;
	}

	/**
	 * The candidate-carrying part of an SDP.
	 */
	static final class Fragment {

		/**
		 * The fragment's lines: for a local description the ICE options, the
		 * {@code BUNDLE} group, the chosen media section's {@code m=} and {@code mid}
		 * lines and the ICE credentials; for a parsed one the whole body.
		 */
		final String text;

		final String ufrag;
		final String pwd;

		/**
		 * The candidate lines of a parsed fragment.
		 */
		final List<String> candidates;

		final boolean endOfCandidates;

		private Fragment(String text, String ufrag, String pwd, List<String> candidates, boolean endOfCandidates) {
			this.text = text;
			this.ufrag = ufrag;
			this.pwd = pwd;
			this.candidates = candidates;
			this.endOfCandidates = endOfCandidates;
		}

		/**
		 * The fragment of a local description: its ICE credentials and the lines naming
		 * the media section they belong to.
		 */
		static Fragment of(String sdp) {
			List<List<String>> sections = sections(sdp);
			List<String> session = sections.get(0);

			String group = first(session, "a=group:BUNDLE");

			// The first mid of the BUNDLE group picks the media section; otherwise the first
			// one is taken.
			String tag = group != null && group.trim().split("\\s+").length > 1 ? group.trim().split("\\s+")[1] : null;

			// Without any m= section media stays null and the fragment carries only session-level
			// lines.
			List<String> media = sections.size() > 1 ? sections.get(1) : null;

			for (List<String> section : sections.subList(1, sections.size())) {
				if (tag != null && tag.equals(value(section, "a=mid:"))) {
					media = section;
					break;
				}
			}

			String options = first(session, "a=ice-options:");

			// Media-level credentials win over session-level ones.
			String ufrag = media != null && value(media, "a=ice-ufrag:") != null
				? value(media, "a=ice-ufrag:") : value(session, "a=ice-ufrag:");
			String pwd = media != null && value(media, "a=ice-pwd:") != null
				? value(media, "a=ice-pwd:") : value(session, "a=ice-pwd:");

			StringBuilder text = new StringBuilder();

			append(text, options != null ? options : (media != null ? first(media, "a=ice-options:") : null));
			append(text, group);

			if (media != null) {
				append(text, media.get(0));
				append(text, first(media, "a=mid:"));
			}

			append(text, ufrag != null ? "a=ice-ufrag:" + ufrag : null);
			append(text, pwd != null ? "a=ice-pwd:" + pwd : null);

			return new Fragment(text.toString(), ufrag, pwd, new ArrayList<>(), false);
		}

		static Fragment parse(String body) {
			String ufrag = null;
			String pwd = null;
			List<String> candidates = new ArrayList<>();
			boolean end = false;

			for (String line : body.split("\r?\n")) {
				String trimmed = line.trim();

				if (trimmed.startsWith("a=ice-ufrag:") && ufrag == null) {
					ufrag = trimmed.substring("a=ice-ufrag:".length()).trim();
				} else if (trimmed.startsWith("a=ice-pwd:") && pwd == null) {
					pwd = trimmed.substring("a=ice-pwd:".length()).trim();
				} else if (trimmed.startsWith("a=candidate:")) {
					candidates.add(trimmed);
				} else if (trimmed.equals("a=end-of-candidates")) {
					end = true;
				}
			}

			return new Fragment(body, ufrag, pwd, candidates, end);
		}

		/**
		 * Whether a candidate belongs to this generation, judged by the {@code ufrag} it
		 * names.
		 */
		boolean owns(String candidate) {
			String[] fields = candidate.trim().split("\\s+");

			// The ufrag is the token after the "ufrag" keyword; a fragment without its own ufrag
			// owns every candidate.
			for (int i = 0; i + 1 < fields.length; i++) {
				if (fields[i].equals("ufrag")) {
					return ufrag == null || ufrag.equals(fields[i + 1]);
				}
			}

			// A candidate naming no ufrag is taken.
			return true;
		}

		/**
		 * Stamps the fragment's credentials and candidates into an answer, replacing the
		 * answer's own candidates.
		 *
		 * @param answer the remote SDP answer.
		 *
		 * @return the updated description.
		 */
		String applyTo(String answer) {
			return applyTo(answer, true);
		}

		/**
		 * Stamps the fragment's credentials into the answer, keeping its candidates.
		 */
		String applyCredentialsTo(String answer) {
			return applyTo(answer, false);
		}

		private String applyTo(String answer, boolean replace) {
			List<List<String>> sections = sections(answer);

			String group = first(sections.get(0), "a=group:BUNDLE");

			String tag = group != null && group.trim().split("\\s+").length > 1 ? group.trim().split("\\s+")[1] : null;

			boolean placed = false;

			StringBuilder sdp = new StringBuilder();

			for (int s = 0; s < sections.size(); s++) {
				List<String> section = sections.get(s);

				// The candidates go into the media section the BUNDLE group names first, or
				// into the first one without a group.
				boolean target = s > 0
					&& !placed
					&& (tag == null || tag.equals(value(section, "a=mid:")));

				for (String line : section) {
					// Every ufrag and pwd line of every section is rewritten, not only the
					// target's, so bundled sections stay consistent.
					if (line.startsWith("a=ice-ufrag:")) {
						line = "a=ice-ufrag:" + ufrag;
					} else if (line.startsWith("a=ice-pwd:")) {
						line = "a=ice-pwd:" + pwd;
					} else if (replace && (line.startsWith("a=candidate:") || line.equals("a=end-of-candidates"))) {
						// Replaced by the fragment's own candidates below.
						continue;
					}

					append(sdp, line);
				}

				if (target && replace) {
					candidates.forEach(candidate -> append(sdp, candidate));

					if (endOfCandidates) {
						append(sdp, "a=end-of-candidates");
					}

					placed = true;
				}
			}

			return sdp.toString();
		}

		/**
		 * Section 0 always exists, even for an empty SDP, so callers may take sections.get(0)
		 * without a check; blank lines are dropped.
		 */
		private static List<List<String>> sections(String sdp) {
			List<List<String>> sections = new ArrayList<>();

			List<String> section = new ArrayList<>();

			sections.add(section);

			for (String line : sdp.split("\r?\n")) {
				if (line.isEmpty()) {
					continue;
				}

				if (line.startsWith("m=")) {
					section = new ArrayList<>();
					sections.add(section);
				}

				section.add(line);
			}

			return sections;
		}

		private static String first(List<String> lines, String prefix) {
			for (String line : lines) {
				if (line.startsWith(prefix)) {
					return line;
				}
			}

			return null;
		}

		private static String value(List<String> lines, String prefix) {
			String line = first(lines, prefix);

			return line != null ? line.substring(prefix.length()).trim() : null;
		}

		private static void append(StringBuilder text, String line) {
			if (line != null) {
				text.append(line).append("\r\n");
			}
		}

	}

}
