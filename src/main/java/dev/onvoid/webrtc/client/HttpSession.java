package dev.onvoid.webrtc.client;

import dev.onvoid.webrtc.RTCBundlePolicy;
import dev.onvoid.webrtc.RTCConfiguration;
import dev.onvoid.webrtc.RTCIceServer;
import dev.onvoid.webrtc.RTCSdpType;
import dev.onvoid.webrtc.RTCSessionDescription;
import dev.onvoid.webrtc.internal.Timeouts;

import java.net.URI;
import java.net.http.HttpClient;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.CancellationException;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Consumer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The HTTP signalling shared by the sessions: the SDP exchange, the resource the server returned,
 * the ICE of the session, and the teardown.
 */
abstract class HttpSession implements AutoCloseable {

	/** The largest response body read for an offer. */
	private static final int MAX_BODY = 1024 * 1024;

	/** The status whose body is read as a possible counter-offer. */
	private static final Set<Integer> COUNTER_OFFER = Set.of(406);

	/**
	 * The validity a counter-offer is taken to have, unless it names another one with a
	 * {@code valid-until} parameter.
	 */
	private static final long COUNTER_OFFER_VALIDITY_MILLIS = 30000L;

	/** The validity a counter-offer names itself, as an RFC 1123 date. */
	private static final Pattern VALID_UNTIL = Pattern.compile(";\\s*valid-until\\s*=\\s*\"?([^\";]+)\"?",
			Pattern.CASE_INSENSITIVE);

	/**
	 * What the HTTP signalling of a kind of session differs in.
	 */
	static final class Protocol {

		/** The statuses a call of the offer retries. */
		final Set<Integer> retried;
		/** Whether a 406 may carry a counter-offer to answer instead. */
		final boolean counterOffers;
		/** The prefix of the {@code Link} relations a session surfaces as extensions. */
		final String extensionPrefix;

		Protocol(Set<Integer> retried, boolean counterOffers, String extensionPrefix) {
			this.retried = retried;
			this.counterOffers = counterOffers;
			this.extensionPrefix = extensionPrefix;
		}
	}

	/** The server's reply to an offer, with the ICE servers and extensions it names. */
	private static final class Reply {

		/** The SDP the server returned: a final answer, or (a counter-offer) an offer. */
		final String sdp;
		/** Whether {@link #sdp} is a counter-offer to answer instead. */
		final boolean counterOffer;
		/** The resource a counter-offer names, to which its answer is PATCHed. */
		final URI session;
		/** When a counter-offer expires, in epoch milliseconds. */
		final long validUntil;
		/** The ETag of the response, if there was one. */
		final String etag;
		/** The ICE servers the server imposes. */
		final List<RTCIceServer> iceServers;
		/** The extensions the server's response offers. */
		final Map<String, URI> extensions;

		/**
		 * Reply takes its ETag, ICE servers and extensions from the same response, so a
		 * counter-offer's reply carries the 406's Link headers, not those of any later PATCH.
		 */
		Reply(String sdp, boolean counterOffer, URI session, long validUntil, HttpCall.Response response,
				Protocol protocol) {
			this.sdp = sdp;
			this.counterOffer = counterOffer;
			this.session = session;
			this.validUntil = validUntil;
			this.etag = response.header("ETag");
			// The same Link values feed both the ICE servers and the extensions; a link may count
			// toward both if its relation fits each.
			this.iceServers = HttpIce.iceServers(response.headers.allValues("Link"));
			this.extensions = extensions(response.headers.allValues("Link"), response.uri, protocol.extensionPrefix);
		}
	}

	private final Peer peer;

	private final URI resource;

	private final Map<String, URI> extensions;

	private final String authorization;

	private final Duration timeout;

	private final WebRtc rtc;

	private final HttpIce ice;

	private final AtomicBoolean closing = new AtomicBoolean();

	private final CompletableFuture<Void> closed = new CompletableFuture<>();

	/**
	 * Creates the shared part of a protocol session.
	 */
	HttpSession(WebRtc rtc, Peer peer, URI resource, Map<String, URI> extensions, String authorization,
			Duration timeout, HttpIce ice) {
		this.rtc = rtc;
		this.peer = peer;
		this.resource = resource;
		this.extensions = extensions;
		this.authorization = authorization;
		this.timeout = timeout;
		this.ice = ice;
		if (ice != null) {
			ice.watch();
		}
	}

	/**
	 * Returns the peer connection under the exchange.
	 *
	 * @return the peer.
	 */
	public Peer peer() {
		return peer;
	}

	/**
	 * Returns the resource the server created for this session, and that the teardown goes to.
	 *
	 * @return the resource URL.
	 */
	public URI resource() {
		return resource;
	}

	/**
	 * Returns the extensions the server offered this session, by name, in the order it offered them.
	 * <p>
	 * The names are the {@code Link} relations of the server's reply under the protocol's prefix,
	 * so they are discovered at runtime, and this map is empty against an ordinary server.
	 *
	 * @return the action resources, by name.
	 */
	public Map<String, URI> extensions() {
		return extensions;
	}

	/**
	 * Returns the ICE signalling of the session.
	 *
	 * @return the ICE, or {@code null}.
	 */
	HttpIce ice() {
		return ice;
	}

	/**
	 * Closes the session, deleting its resource at the server.
	 *
	 * @return a Future completed when the session is closed.
	 */
	public CompletableFuture<Void> closeAsync() {
		// Only the first close tears down; later calls, and close() itself, get a copy of the same
		// closed Future.
		if (closing.compareAndSet(false, true)) {
			if (ice != null) {
				// The ICE signalling first, since nothing is to be sent once leaving.
				ice.close();
			}
			// Both closes run to their end, so a close of the peer that fails cannot leave the
			// session on the server; a failed deletion is reported, with the peer's failure suppressed.
			CompletableFuture<Throwable> peerClosed = peer.closeAsync().handle((value, error) -> error);
			// The DELETE starts together with the peer's close rather than after it, so a peer
			// that never finishes closing cannot keep the resource on the server.
			CompletableFuture<WebRtcException> deleted = discard(rtc, resource, authorization, timeout);
			deleted.thenAcceptBoth(peerClosed, (failure, peerError) -> {
				// The peer's failure is unwrapped before it is suppressed, so the report names the
				// real cause rather than its completion wrapper.
				Throwable cause = PeerImpl.unwrap(peerError);
				if (failure != null) {
					if (cause != null) {
						failure.addSuppressed(cause);
					}
					cause = failure;
				}
				PeerImpl.complete(closed, null, cause);
			});
		}
		// A copy is returned so a caller completing or canceling it cannot complete the session's
		// own closed Future.
		return ClientFuture.copyOf(closed);
	}

	/**
	 * Restarts the ICE of the session.
	 *
	 * @return a Future completed when the restart is done, or failed if the session has no ICE.
	 */
	public CompletableFuture<Void> restartIce() {
		// Without ICE the restart fails at once rather than completing, so a caller cannot take it
		// for a restart that happened.
		return ClientFuture.copyOf(ice != null ? ice.restart() :
				CompletableFuture.failedFuture(new WebRtcException("The session has no ICE to restart")));
	}

	@Override
	public void close() {
		closeAsync();
	}

	/**
	 * Sends the offer of {@code peer}, sets the local description, applies the answer, waits for
	 * the connection, and returns the protocol session.
	 *
	 * @param rtc       the runtime of the session.
	 * @param peer      the peer of the session.
	 * @param endpoint  the endpoint the session is created at.
	 * @param prepared  a Future completed as soon as the offer can be exchanged.
	 * @param gathering when to send the offer relative to gathering.
	 * @param factory   creates the session.
	 */
	static <S extends HttpSession> CompletableFuture<S> start(
			WebRtc rtc, PeerImpl peer, URI endpoint, String authorization, Duration timeout,
			CompletableFuture<?> prepared, Gathering gathering,
			Protocol protocol, RecoveryPolicy recovery, Factory<S> factory) {

		// Completed once the session completes, which stops an exchange still running.
		CompletableFuture<Void> abandoned = new CompletableFuture<>();
		// Set once the reply arrives and read when the session is created; Map.of() stays when no
		// reply came.
		AtomicReference<Map<String, URI>> extensions = new AtomicReference<>(Map.of());

		// The ICE exists before the offer is sent so attach can be called as soon as an answer
		// arrives; it is closed by fail on any failure.
		HttpIce ice = new HttpIce(rtc, rtc.httpClient(authorization != null), peer, authorization, timeout);
		ice.recovery(recovery);

		// The factory runs only after the connection is up, so a session is never built around a
		// resource that failed.
		CompletableFuture<S> session = peer.toPublic(
				negotiate(rtc, peer, endpoint, authorization, timeout, prepared, gathering, protocol, ice,
						extensions, abandoned)
				.thenApply(resource -> factory.create(rtc, peer, resource, extensions.get(), authorization, timeout,
						ice)),
				HttpSession::close);

		// A session that failed or was canceled leaves no exchange running behind it.
		session.whenComplete((value, error) -> abandoned.complete(null));
		return session;
	}

	/**
	 * Runs one client/server offer-answer exchange on {@code peer}: connects and completes with the
	 * resource the server returned.
	 */
	private static CompletableFuture<URI> negotiate(
			WebRtc rtc, PeerImpl peer, URI endpoint, String authorization, Duration timeout,
			CompletableFuture<?> prepared, Gathering gathering, Protocol protocol, HttpIce ice,
			AtomicReference<Map<String, URI>> extensions, CompletableFuture<?> abandoned) {

		CompletableFuture<URI> result = new CompletableFuture<>();
		// Nanotime, not wall-clock, so the budget left for a counter-offer answer cannot jump with
		// a clock change.
		long started = System.nanoTime(); // when the exchange began
		AtomicReference<URI> resource = new AtomicReference<>(); // the resource this exchange created
		AtomicBoolean finished = new AtomicBoolean(); // final success or failure, monitors included

		HttpClient client = rtc.httpClient(authorization != null);
		// The call of the offer, which follows redirects, retries the protocol's statuses and reads
		// the bodies of possible counter-offers.
		HttpCall offerRequest = new HttpCall(client, endpoint, "POST", authorization, timeout)
				.followRedirects()
				.retry(rtc.timer, protocol.retried)
				.readBodies(protocol.counterOffers ? COUNTER_OFFER : Collections.emptySet());

		// The call in flight, which a failure aborts.
		AtomicReference<HttpCall> request = new AtomicReference<>(offerRequest);
		// The first of deadline, abandonment or a failed step wins; finished makes later calls do
		// nothing, so cleanup and the DELETE run once.
		Consumer<Throwable> fail = error -> {
			if (!finished.compareAndSet(false, true)) {
				return;
			}
			// The call in flight may be the offer's POST or, after a counter-offer, the answer's
			// PATCH, whichever request holds.
			request.get().abort();
			ice.close();
			peer.close();
			result.completeExceptionally(PeerImpl.asWebRtcException(error,
					"The session with " + HttpCall.redacted(endpoint) + " could not be set up"));

			// A session the server created for an exchange that failed is ended at that server, and
			// a refusal to end it cannot change the reported failure, so it is only reported.
			discard(rtc, resource.getAndSet(null), authorization, timeout);
		};

		// The whole exchange, the connection included, must finish within the timeout.
		ScheduledFuture<?> deadline = rtc.timer.schedule(() ->
						fail.accept(new WebRtcException("The session with " + HttpCall.redacted(endpoint)
								+ " was not connected within " + timeout)),
				Timeouts.toMillis(timeout), TimeUnit.MILLISECONDS);

		// A completed session also completes abandoned; by then finished is set, so this fail does
		// nothing but stop the deadline.
		abandoned.thenRun(() -> {
			deadline.cancel(false);
			fail.accept(new CancellationException(
					"The session with " + HttpCall.redacted(endpoint) + " was abandoned"));
		});

		CompletableFuture<RTCSessionDescription> initial =
				prepared.thenCompose(ignored ->
						gathering == Gathering.COMPLETE
								? peer.negotiator().createOffer(Gathering.COMPLETE)
								: peer.manual.offer());

		initial.thenCompose(offer ->
						post(offerRequest, endpoint, withRtcpMuxOnly(offer.sdp), protocol, resource)
						.whenComplete((value, error) -> {
							// The POST may finish after the deadline fired and found no resource
							// yet; the resource it sets is deleted here instead of being leaked.
							if (finished.get()) {
								// A resource the server created after the exchange failed is
								// deleted here, since the failure has already passed.
								discard(rtc, resource.getAndSet(null), authorization, timeout);
							}
						})
						.thenApply(reply -> {
							extensions.set(reply.extensions);
							return reply;
						})
						.thenCompose(reply ->
								// The server's ICE servers are used unless gathering is complete
								// already; failing to use them is only reported.
								(gathering == Gathering.COMPLETE
										? CompletableFuture.<Void>completedFuture(null)
										: peer.manual.useIceServers(reply.iceServers))
										.handle((ignored, error) -> {
											if (error != null) {
												rtc.reportError(PeerImpl.unwrap(error));
											}
											return reply;
										}))
						.thenCompose(reply -> {
							if (!reply.counterOffer) {
								// The ETag and offer given to ICE belong to the resource the POST
								// created; a counter-offer attaches its own after the PATCH.
								ice.attach(resource.get(), reply.etag, offer.sdp);
								return (gathering == Gathering.COMPLETE
										? CompletableFuture.<Void>completedFuture(null)
										: peer.manual.applyLocal(offer))
										.thenCompose(ignored -> peer.negotiator()
												.applyAnswer(new RTCSessionDescription(
														RTCSdpType.ANSWER, reply.sdp)));
							}
							// The answer gets what is left of the timeout.
							Duration left = timeout.minusNanos(System.nanoTime() - started);
							// The answer's call gets the remaining budget, floored at one
							// nanosecond since a zero or negative timeout may be rejected; the
							// deadline still ends it.
							return answerCounterOffer(rtc, client, peer, reply, authorization,
									left.isNegative() || left.isZero() ? Duration.ofNanos(1) : left,
									ice, request, finished);
						}))
				.thenCompose(ignored -> peer.whenConnected())
				.whenComplete((ignored, error) -> {
					deadline.cancel(false);

					if (error != null) {
						fail.accept(error);
					} else if (finished.compareAndSet(false, true)) {
						// Only a success that wins finished hands over the resource; if a failure
						// won first, the resource was already taken for deletion.
						result.complete(resource.getAndSet(null));
					}
				});

		return result;
	}

	/**
	 * Sends an offer SDP, and completes with the server's answer or, when the protocol allows one,
	 * its counter-offer.
	 * <p>
	 * An answer comes with {@code 201 Created}, with the SDP in the body and the resource URL in
	 * {@code Location}. A counter-offer comes with {@code 406}, an offer to answer instead.
	 *
	 * @param resource receives the resource the server created, with the redirects followed.
	 */
	private static CompletableFuture<Reply> post(
			HttpCall request, URI endpoint, String offer, Protocol protocol, AtomicReference<URI> resource) {

		return request.send("application/sdp", offer.getBytes(StandardCharsets.UTF_8), MAX_BODY,
				head -> {
					// The resource is taken from the head, before the body is read, so a failure
					// while reading still leaves it to be deleted.
					if (head.status == 201 || head.status == 200) {
						resource.set(resourceOf(head.uri, head.header("Location")));
					}
				})
				.handle((response, error) -> {
					// Errors already described are passed through unchanged; only others are
					// wrapped with the endpoint.
					if (error instanceof WebRtcException known) {
						throw known;
					}
					if (error != null) {
						throw new WebRtcException("Sending the offer to " + HttpCall.redacted(endpoint)
								+ " failed: " + error.getMessage(), error);
					}

					if (response.status == 201) {
						// A 201 without Location leaves nothing to tear down, so it is refused
						// rather than accepted.
						if (resource.get() == null) {
							throw new WebRtcException("The endpoint " + HttpCall.redacted(endpoint)
									+ " answered without a session Location");
						}
						requireContentType(response, "application/sdp");
						// Only a 201 is an answer; a 200 records a resource for deletion but then
						// fails as an unexpected status.
						return new Reply(response.body, false, null, 0L, response, protocol);
					}

					if (protocol.counterOffers && isCounterOffer(response)) {
						// The body is the offer to answer, and Location names the resource the
						// answer is PATCHed to.
						URI session = resourceOf(response.uri, response.header("Location"));
						if (session == null) {
							throw new WebRtcException("The endpoint " + HttpCall.redacted(endpoint)
									+ " countered the offer without naming the session");
						}
						// The server created the session with the counter-offer, so a failure from
						// here on deletes it.
						resource.set(session);
						return new Reply(response.body, true, session,
								counterOfferExpiry(response.header("Content-Type"),
										System.currentTimeMillis()), response, protocol);
					}

					throw response.error("The endpoint " + HttpCall.redacted(endpoint)
							+ " answered the offer with " + response.describe());
				});
	}

	/**
	 * Answers a counter-offer with a fully gathered answer, PATCHed to the resource the
	 * counter-offer named.
	 */
	private static CompletableFuture<Void> answerCounterOffer(
			WebRtc rtc, HttpClient client, PeerImpl peer, Reply reply, String authorization,
			Duration timeout, HttpIce ice,
			AtomicReference<HttpCall> request, AtomicBoolean finished) {

		return peer.manual.answerInstead(new RTCSessionDescription(RTCSdpType.OFFER, reply.sdp),
						Gathering.COMPLETE)
				.thenCompose(answer -> {
					// A counter-offer past its validity is not answered.
					if (System.currentTimeMillis() > reply.validUntil) {
						throw new WebRtcException("The counter-offer for "
								+ HttpCall.redacted(reply.session) + " expired before it was answered");
					}
					HttpCall answerRequest = new HttpCall(client, reply.session, "PATCH", authorization,
							timeout);
					// The answer becomes the call a failure aborts; its session was recorded with the
					// counter-offer.
					request.set(answerRequest);
					// If the exchange failed while the answer was being made, the PATCH is aborted;
					// fail has already run and deleted the session.
					if (finished.get()) {
						answerRequest.abort();
					}

					return answerRequest.send("application/sdp", withRtcpMuxOnly(answer.sdp)
									.getBytes(StandardCharsets.UTF_8), 0,
							head -> { }) // the body is not read
							.handle((response, error) -> {
								if (error != null) {
									throw new WebRtcException("Sending the answer to "
											+ HttpCall.redacted(reply.session) + " failed: " + error.getMessage(), error);
								}
								// Any 2xx accepts the answer; its body is not read.
								if (response.status / 100 != 2) {
									throw response.error("The endpoint answered the answer for "
											+ HttpCall.redacted(reply.session) + " with " + response.describe());
								}
								ice.attach(reply.session, response.header("ETag"), answer.sdp);
								return null;
							});
				});
	}

	/**
	 * Tells a 406 that counter-offers from a 406 that answers something else: only an
	 * {@code application/sdp} body that looks like an SDP with media is taken as a counter-offer.
	 */
	private static boolean isCounterOffer(HttpCall.Response response) {
		String type = response.header("Content-Type");
		if (response.status != 406 || type == null) {
			return false;
		}
		// Only the media type counts; parameters such as valid-until after the first ';' are
		// ignored here.
		String mediaType = type.split(";", 2)[0].trim();
		return mediaType.equalsIgnoreCase("application/sdp")
				&& response.body.startsWith("v=0") && response.body.contains("\nm=");
	}

	/**
	 * Returns when the counter-offer stops being answerable, in epoch milliseconds.
	 * <p>
	 * The {@code valid-until} parameter of the offer's Content-Type is an RFC 1123 date; without
	 * a valid one, the default validity applies from {@code now}.
	 */
	static long counterOfferExpiry(String contentType, long now) {
		// A null Content-Type matches nothing, so the default validity applies.
		Matcher validUntil = VALID_UNTIL.matcher(contentType != null ? contentType : "");
		if (validUntil.find()) {
			try {
				// For example, valid-until="Tue, 3 Jun 2008 11:05:30 GMT" gives that instant; a
				// date already past makes the answer fail as expired.
				return ZonedDateTime.parse(validUntil.group(1).trim(), DateTimeFormatter.RFC_1123_DATE_TIME)
						.toInstant().toEpochMilli();
			} catch (DateTimeParseException e) {
				// A malformed date falls back to the default validity.
			}
		}
		// With now = 1000, a counter-offer without a usable date expires at 31000.
		return now + COUNTER_OFFER_VALIDITY_MILLIS;
	}

	/**
	 * Creates the concrete session from the resource an exchange obtained.
	 */
	interface Factory<S extends HttpSession> {

		S create(WebRtc rtc, Peer peer, URI resource, Map<String, URI> extensions, String authorization,
				Duration timeout, HttpIce ice);
	}

	/**
	 * Ends a session at the server, and reports the failure instead of allowing it to disguise the
	 * close.
	 * <p>
	 * A runtime that is closing refuses new HTTP calls, and the session is then reported as left on
	 * the server.
	 *
	 * @return a Future completed with the failure, or {@code null} when the session is gone, and
	 * 		also when it was never created.
	 */
	private static CompletableFuture<WebRtcException> discard(
			WebRtc rtc, URI resource, String authorization, Duration timeout) {
		if (resource == null) {
			return CompletableFuture.completedFuture(null);
		}
		HttpCall request;
		try {
			request = new HttpCall(rtc.httpClient(authorization != null), resource, "DELETE",
					authorization, timeout);
		} catch (RejectedExecutionException e) { // the runtime is closing
			return CompletableFuture.completedFuture(leftOnServer(rtc, resource));
		}
		CompletableFuture<WebRtcException> deleted =
				request.send(null, null, 0, head -> { }) // the body is not read
				.handle((response, error) -> {
					Throwable cause = error;
					// A non-2xx reply to the DELETE counts as a failure too, and is reported even
					// though no exception arose.
					if (cause == null && response.status / 100 != 2) {
						cause = response.error("The endpoint answered the deletion of "
								+ HttpCall.redacted(resource) + " with " + response.describe());
					}
					if (cause == null) {
						return null;
					}
					WebRtcException failure = new WebRtcException("Deleting the session "
							+ HttpCall.redacted(resource) + " failed", cause);
					// Every failure is reported here, so callers that ignore the returned Future
					// still lose nothing.
					rtc.reportError(failure);
					return failure;
				});
		try {
			// A server that never answers the deletion cannot stall a teardown forever.
			ScheduledFuture<?> deadline = rtc.timer.schedule(request::abort,
					Timeouts.toMillis(timeout), TimeUnit.MILLISECONDS);
			deleted.whenComplete((value, error) -> deadline.cancel(false));
		} catch (RejectedExecutionException e) { // the timer is shut down already
			// The watchdog is only a bound, so the deletion goes on without it.
		}
		return deleted;
	}

	/**
	 * Asks {@code endpoint} for its headers with {@code HEAD}, following redirects.
	 */
	static CompletableFuture<HttpCall.Response> head(
			WebRtc rtc, URI endpoint, String authorization, Duration timeout) {
		HttpCall request;
		try {
			request = new HttpCall(rtc.httpClient(authorization != null), endpoint, "HEAD",
					authorization, timeout).followRedirects();
		} catch (RejectedExecutionException e) { // the runtime is closing
			return CompletableFuture.failedFuture(new WebRtcException("The runtime is closed", e));
		}
		CompletableFuture<HttpCall.Response> response =
				request.send(null, null, 0, head -> { }) // the body is not read
				.handle((value, error) -> {
					if (error != null) {
						throw new WebRtcException("Asking " + HttpCall.redacted(endpoint)
								+ " with HEAD failed: " + error.getMessage(), error);
					}
					return value;
				});
		try {
			// A server that never answers the probe cannot stall a connection that depends on it.
			ScheduledFuture<?> deadline = rtc.timer.schedule(request::abort,
					Timeouts.toMillis(timeout), TimeUnit.MILLISECONDS);
			response.whenComplete((value, error) -> deadline.cancel(false));
		} catch (RejectedExecutionException e) { // the timer is shut down already
			// The watchdog is only a bound, so the probe goes on without it.
		}
		return response;
	}

	/**
	 * Builds and reports the failure of a session a closing runtime left at the server.
	 */
	private static WebRtcException leftOnServer(WebRtc rtc, URI resource) {
		if (resource == null) {
			return null;
		}
		WebRtcException failure = new WebRtcException("The session " + HttpCall.redacted(resource)
				+ " was left on the server, since the runtime is closed");
		rtc.reportError(failure);
		return failure;
	}

	/**
	 * Resolves the resource a {@code Location} names, which may be an absolute URL or one relative
	 * to the endpoint, and rejects what a Location has no business naming: a resource without TLS
	 * would carry the credentials over the clear.
	 */
	static URI resourceOf(URI endpoint, String location) {
		// A null or blank Location returns null rather than failing; callers decide whether that
		// is an error.
		if (location == null || location.trim().isEmpty()) {
			// No Location names no resource.
			return null;
		}
		URI resource;
		try {
			resource = endpoint.resolve(location.trim());
		} catch (IllegalArgumentException e) {
			throw new WebRtcException("The endpoint " + HttpCall.redacted(endpoint)
					+ " named an invalid resource");
		}
		String scheme = resource.getScheme();
		if (!"http".equalsIgnoreCase(scheme) && !"https".equalsIgnoreCase(scheme)) {
			throw new WebRtcException("The endpoint " + HttpCall.redacted(endpoint)
					+ " named a resource that is not http: " + HttpCall.redacted(resource));
		}
		// An https endpoint may never send the session to plain http, even on loopback.
		if ("https".equalsIgnoreCase(endpoint.getScheme()) && !"https".equalsIgnoreCase(scheme)) {
			throw new WebRtcException("The endpoint " + HttpCall.redacted(endpoint)
					+ " named a resource without TLS: " + HttpCall.redacted(resource));
		}
		// Plain http is allowed only on a loopback host, matching what checkEndpoint accepts.
		if (!"https".equalsIgnoreCase(scheme) && !HttpCall.isLoopback(resource.getHost())) {
			throw new WebRtcException("The endpoint " + HttpCall.redacted(endpoint)
					+ " named a resource without TLS: " + HttpCall.redacted(resource));
		}
		return resource;
	}

	/**
	 * Sets the bundle policy of a configuration to {@code max-bundle}.
	 */
	static void requireBundle(RTCConfiguration configuration) {
		configuration.bundlePolicy = RTCBundlePolicy.MAX_BUNDLE;
	}

	/**
	 * Adds {@code a=rtcp-mux-only} to every media section of the SDP that carries
	 * {@code a=rtcp-mux} and does not carry it already.
	 */
	static String withRtcpMuxOnly(String sdp) {
		// The limit -1 keeps trailing empty strings, so a final line break survives the rebuild.
		String[] lines = sdp.split("\r?\n", -1);
		StringBuilder marked = new StringBuilder(sdp.length() + 64);
		boolean present = false; // whether the current section already carries the attribute
		for (int i = 0; i < lines.length; i++) {
			String line = lines[i];
			if (line.startsWith("m=")) {
				present = false;
				// Each media section is scanned ahead, so an attribute written after a=rtcp-mux is
				// still seen and not duplicated.
				for (int j = i + 1; j < lines.length && !lines[j].startsWith("m="); j++) {
					present |= lines[j].equals("a=rtcp-mux-only");
				}
			}
			marked.append(line);
			// Line breaks are rewritten as CRLF; no separator is added after the last piece, so a
			// trailing break is kept only if there was one.
			if (i < lines.length - 1) {
				marked.append("\r\n");
			}
			if (line.equals("a=rtcp-mux") && !present) {
				// Inserted right after a=rtcp-mux; present then stops a second a=rtcp-mux in the
				// section from adding another.
				marked.append("a=rtcp-mux-only\r\n");
				present = true;
			}
		}
		return marked.toString();
	}

	/**
	 * Requires the media type of a response's Content-Type to be {@code expected}, so that a body
	 * of another type is not used as what was promised.
	 */
	static void requireContentType(HttpCall.Response response, String expected) {
		String type = response.header("Content-Type");
		// A missing Content-Type fails too, reported as null in the message.
		if (type != null && type.split(";", 2)[0].trim().equalsIgnoreCase(expected)) {
			return;
		}
		throw new WebRtcException("The session " + HttpCall.redacted(response.uri)
				+ " answered with Content-Type " + type + "; expected " + expected);
	}

	/**
	 * Collects the relations a response's {@code Link} offers under {@code prefix}, resolving each
	 * against the URL it came from, in the order the server wrote them and keeping the first URI a
	 * relation is offered under.
	 */
	static Map<String, URI> extensions(List<String> fields, URI base, String prefix) {
		Map<String, URI> extensions = new LinkedHashMap<>();
		HttpIce.forEachLink(fields, (target, parameters) -> {
			URI resolved;
			try {
				resolved = base.resolve(target);
			} catch (IllegalArgumentException e) {
				return; // one unresolvable Link cannot cancel the other offers of the response
			}
			for (String relation : HttpIce.relations(parameters)) {
				// A relation spelled exactly as the prefix is not an extension of it.
				if (relation.length() > prefix.length()
						&& relation.regionMatches(true, 0, prefix, 0, prefix.length())) {
					// The first URI for a relation wins; a repeated relation later in the Link
					// fields is ignored.
					extensions.putIfAbsent(relation, resolved);
				}
			}
		});
		return Collections.unmodifiableMap(extensions);
	}

	/**
	 * Returns a Bearer-authorization value.
	 *
	 * @param token the token, which is put on the wire verbatim.
	 */
	static String bearer(String token) {
		return "Bearer " + Objects.requireNonNull(token, "token");
	}

	/**
	 * Returns a Basic-authorization value.
	 */
	static String basic(String user, String password) {
		Objects.requireNonNull(user, "user");
		Objects.requireNonNull(password, "password");
		// A colon in the user would move the split point of user:password, so it is refused; the
		// password may hold colons.
		if (user.indexOf(':') >= 0) {
			throw new IllegalArgumentException("The user of Basic authentication must not contain a colon");
		}
		return "Basic " + Base64.getEncoder().encodeToString(
				(user + ":" + password).getBytes(StandardCharsets.UTF_8));
	}

	/**
	 * Checks and trims a list of codec names, which must not be empty or contain a blank name.
	 */
	static List<String> codecNames(String... names) {
		if (names.length == 0) {
			throw new IllegalArgumentException("Name at least one codec");
		}
		List<String> checked = new ArrayList<>();
		for (String name : names) {
			if (Objects.requireNonNull(name, "name").trim().isEmpty()) {
				throw new IllegalArgumentException("A codec name is blank");
			}
			// Names are stored trimmed; duplicates are kept as given.
			checked.add(name.trim());
		}
		return Collections.unmodifiableList(checked);
	}

	/**
	 * Validates an endpoint URL.
	 */
	static URI checkEndpoint(URI endpoint) {
		Objects.requireNonNull(endpoint, "endpoint");
		String scheme = endpoint.getScheme();
		// Loopback http is accepted only with the http scheme, not with other schemes naming
		// localhost.
		boolean local = "http".equalsIgnoreCase(scheme) && HttpCall.isLoopback(endpoint.getHost());

		if (!"https".equalsIgnoreCase(scheme) && !local) {
			throw new IllegalArgumentException("The endpoint must be an https URL, or an http one on this machine,"
					+ " such as http://localhost, got " + HttpCall.redacted(endpoint));
		}
		return endpoint;
	}
}
