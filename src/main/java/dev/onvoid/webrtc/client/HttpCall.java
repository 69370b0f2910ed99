package dev.onvoid.webrtc.client;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.Authenticator;
import java.net.CookieHandler;
import java.net.InetAddress;
import java.net.PasswordAuthentication;
import java.net.URI;
import java.net.UnknownHostException;
import java.net.http.HttpClient;
import java.net.http.HttpHeaders;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.net.http.HttpTimeoutException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.time.DateTimeException;
import java.time.Duration;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.Flow;
import java.util.concurrent.Future;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

/**
 * Sends a single HTTP request and reads the response.
 * <p>
 * An {@code Authorization} header with the given value and the extra headers are added to the request. When enabled
 * with {@link #followRedirects}, redirects with 307 or 308 are followed, at most {@link #MAX_REDIRECTS} times; a
 * redirect to another origin gets neither the {@code Authorization} header nor the extra headers. When
 * enabled with {@link #retry}, a response with one of the retryable statuses and a {@code Retry-After} header is
 * retried after the delay if it ends before the deadline.
 * <p>
 * The whole call, including redirects and retries, is limited by the timeout. {@link #abort} stops the call and
 * completes the returned future exceptionally.
 */
final class HttpCall {

	/**
	 * The maximum number of consecutive redirects.
	 */
	static final int MAX_REDIRECTS = 5;

	/**
	 * The limit of the bodies read for statuses that are neither 2xx nor listed in {@link #readBodies}; longer bodies are
	 * truncated.
	 */
	static final int MAX_ERROR_BODY = 1024;

	/**
	 * The minimum wait in ms before a request is sent again after a retryable status.
	 */
	static final long MIN_RETRY_MILLIS = 1000;

	private final HttpClient client;

	private final URI uri;

	private final String method;

	private final String authorization;

	private final Duration timeout;

	private final long start;

	private final long limit;

	private final Map<String, String> headers = new LinkedHashMap<>();

	private final CompletableFuture<Response> result = new CompletableFuture<>();

	private boolean followRedirects;

	private ScheduledExecutorService retryTimer;

	private Set<Integer> retryStatuses = Collections.emptySet();

	private Set<Integer> answerStatuses = Collections.emptySet();

	private CompletableFuture<?> exchange;

	private Future<?> retry;

	private Body body;

	private boolean aborted;

	/**
	 * Creates a call for the given URL. The client should be created with {@link #newClient}.
	 */
	HttpCall(HttpClient client, URI uri, String method, String authorization, Duration timeout) {
		this.client = client;
		this.uri = uri;
		this.method = method;
		this.authorization = authorization;
		this.timeout = timeout;
		this.start = System.nanoTime();

		long nanos;
		try {
			// Durations beyond about 292 years overflow toNanos; they are clamped to effectively
			// no deadline.
			nanos = timeout.toNanos();
		} catch (ArithmeticException e) {
			nanos = Long.MAX_VALUE;
		}
		this.limit = nanos;
	}

	/**
	 * Creates a client that does not follow redirects itself. Cookies go to the default {@code CookieHandler} when one is
	 * installed, and authentication uses the default {@code Authenticator} when {@code authenticates} is set.
	 */
	static HttpClient newClient(boolean authenticates) {
		HttpClient.Builder builder = HttpClient.newBuilder()
				.followRedirects(HttpClient.Redirect.NEVER)
				.cookieHandler(new DefaultCookieHandler());

		if (authenticates) {
			builder.authenticator(new DefaultAuthenticator());
		}
		return builder.build();
	}

	/**
	 * Allows the retryable statuses to be retried after their {@code Retry-After} delay. The delays are run with the given
	 * timer.
	 */
	HttpCall retry(ScheduledExecutorService timer, Set<Integer> statuses) {
		this.retryTimer = timer;
		this.retryStatuses = statuses;
		return this;
	}

	/**
	 * Sets a header of the request.
	 */
	HttpCall header(String name, String value) {
		headers.put(name, value);
		return this;
	}

	/**
	 * Sets the statuses other than 2xx whose bodies are read up to the full limit and not truncated.
	 */
	HttpCall readBodies(Set<Integer> statuses) {
		this.answerStatuses = statuses;
		return this;
	}

	/**
	 * Enables following 307 and 308 redirects to the URL in {@code Location}, at most {@link #MAX_REDIRECTS} times.
	 */
	HttpCall followRedirects() {
		this.followRedirects = true;
		return this;
	}

	/**
	 * Sends the request to the URL. When {@code content} is present, it is sent with {@code Content-Type} and
	 * {@code Accept} set to {@code contentType}. The body of 2xx and listed statuses is limited by {@code maxBody}. The
	 * action is run with the status and the headers of each response that is not a followed redirect.
	 */
	CompletableFuture<Response> send(String contentType, byte[] content, int maxBody, Consumer<Response> action) {
		CompletableFuture<Void> timeoutFuture = new CompletableFuture<>();
		// This watchdog aborts the whole call once the total deadline passes, however many
		// redirects or retries are in flight. Completing the result completes the watchdog, so it
		// never fires after the call ends.
		timeoutFuture.orTimeout(Math.max(0, remainingNanos()), TimeUnit.NANOSECONDS).exceptionally(e -> {
			abort();
			return null;
		});
		// This runs on every outcome, so the timer is disarmed once the result is complete.
		result.whenComplete((r, e) -> timeoutFuture.complete(null));

		try {
			// This first exchange runs on the caller's thread, so a runtime failure building it is
			// turned into a failed future instead of being thrown.
			exchange(uri, contentType, content, maxBody, action, 0);
		} catch (RuntimeException e) {
			result.completeExceptionally(e);
		}
		return result;
	}

	/**
	 * Stops the exchange, the body reading and a scheduled retry, and completes the returned future exceptionally with a
	 * timeout when the deadline elapsed and with an {@code IOException} otherwise.
	 */
	void abort() {
		// The reason is computed before the aborted check; a deadline that has passed reports a
		// timeout rather than a plain abort.
		IOException reason = ((remainingNanos() <= 0) ? timedOut() : new IOException("The request to " + redacted(uri) + " was aborted"));

		CompletableFuture<?> currentExchange;
		Body currentBody;
		Future<?> scheduledRetry;

		// The in-flight parts are read and aborted is set under the same lock that exchange, head
		// and retryLater use to publish them. That way nothing started afterwards escapes
		// cancellation.
		synchronized (this) {
			if (aborted) {
				return;
			}
			aborted = true;
			currentExchange = exchange;
			currentBody = body;
			scheduledRetry = retry;
		}
		// The result is completed first, so later completions from the canceled exchange or body
		// are ignored.
		result.completeExceptionally(reason);
		if (scheduledRetry != null) {
			scheduledRetry.cancel(false);
		}
		if (currentBody != null) {
			currentBody.stop(reason);
		}
		if (currentExchange != null) {
			currentExchange.cancel(true);
		}
	}

	/* Internal methods */

	/**
	 * Sends one request to the URL, with the number of the redirects already followed.
	 */
	private void exchange(URI target, String contentType, byte[] content, int maxBody, Consumer<Response> action, int redirects) {
		// Each request, including a redirect or retry, gets only the time still left, not the full
		// timeout.
		long left = remainingNanos();
		if (left <= 0) {
			result.completeExceptionally(timedOut());
			return;
		}

		HttpRequest request;
		try {
			HttpRequest.Builder builder = HttpRequest.newBuilder(target).timeout(Duration.ofNanos(left));
			// The credentials and the extra headers go only to the origin of the URL, not to another
			// origin that a redirect names.
			boolean sameOrigin = (redirects == 0 || origin(target).equals(origin(uri)));
			if (authorization != null && sameOrigin) {
				builder.header("Authorization", authorization);
			}
			if (sameOrigin) {
				headers.forEach(builder::header);
			}

			if (content != null) {
				builder.header("Content-Type", contentType).header("Accept", contentType)
						.method(method, HttpRequest.BodyPublishers.ofByteArray(content));
			} else {
				builder.method(method, HttpRequest.BodyPublishers.noBody());
			}
			request = builder.build();
		} catch (IllegalArgumentException e) {
			// The message includes only the redacted URL, so credentials or query data are not
			// exposed.
			result.completeExceptionally(new IOException("The request to " + redacted(target) + " is invalid"));
			return;
		}

		CompletableFuture<HttpResponse<String>> response;
		// A request is never sent after abort; if abort has already run, it has completed the
		// result.
		synchronized (this) {
			if (aborted) {
				return;
			}
			response = client.sendAsync(request, info -> head(info, target, maxBody, action));
			exchange = response;
		}

		response.whenComplete((r, e) -> {
			if (e != null) {
				result.completeExceptionally(unwrap(e));
				return;
			}

			String location = r.headers().firstValue("Location").orElse(null);
			if (isRedirect(r.statusCode(), location) == false) {
				// Only listed statuses are retried. A missing or unparsable Retry-After gives -1
				// and completes with the response as is.
				long wait = (retryStatuses.contains(r.statusCode()))
						? retryDelayMillis(r.headers().firstValue("Retry-After").orElse(null), System.currentTimeMillis())
						: -1;
				// A wait is never shorter than MIN_RETRY_MILLIS, so "Retry-After: 0" still waits
				// 1000 ms. The retry reuses the same target and redirect count.
				if (wait < 0 || retryLater(Math.max(wait, MIN_RETRY_MILLIS), () -> exchange(target, contentType, content, maxBody, action, redirects))
						== false) {
					result.complete(new Response(target, r.statusCode(), r.headers(), r.body()));
				}
				return;
			}

			// The redirect count starts at 0, so the request is sent at most MAX_REDIRECTS + 1
			// times before this error.
			if (redirects == MAX_REDIRECTS) {
				result.completeExceptionally(new IOException("The request to " + redacted(uri) + " was redirected more than " + MAX_REDIRECTS + " times"));
				return;
			}

			try {
				exchange(redirectTarget(target, location), contentType, content, maxBody, action, redirects + 1);
			} catch (IOException e1) {
				result.completeExceptionally(e1);
			}
		}).exceptionally(e -> {
			result.completeExceptionally(unwrap(e));
			return null;
		});
	}

	/**
	 * Answers to the headers with a body subscriber: redirects read no body, 2xx and listed statuses read at most
	 * {@code maxBody} bytes and fail beyond, and the other statuses are truncated to {@link #MAX_ERROR_BODY} bytes. The
	 * action is run with the headers for responses that are not followed redirects.
	 */
	private HttpResponse.BodySubscriber<String> head(HttpResponse.ResponseInfo info, URI target, int maxBody, Consumer<Response> action) {
		int status = info.statusCode();
		boolean redirect = isRedirect(status, info.headers().firstValue("Location").orElse(null));
		// For example, 200 or a listed 409 reads up to maxBody and fails beyond it, 500 is
		// truncated to 1024 bytes, and a followed 307 reads 0 bytes.
		boolean success = (status / 100 == 2 || answerStatuses.contains(status));
		boolean truncate = (success == false || redirect);
		Body subscriber = new Body((redirect) ? 0 : (success) ? maxBody : MAX_ERROR_BODY, truncate);

		// body is published under the lock so a concurrent abort either sees it and stops it or
		// has already stopped this subscriber.
		synchronized (this) {
			if (aborted) {
				subscriber.stop(new IOException("The request to " + redacted(uri) + " was aborted"));
				return subscriber;
			}
			this.body = subscriber;

			if (redirect == false) {
				try {
					// The action sees the headers before the body is read, with a null body. If it
					// throws, the body read fails with that exception.
					action.accept(new Response(target, status, info.headers(), null));
				} catch (RuntimeException e) {
					subscriber.stop(e);
				}
			}
			return subscriber;
		}
	}

	/**
	 * Schedules the given action after the delay when it ends before the deadline. Returns {@code false} when the
	 * response should be completed instead.
	 */
	private boolean retryLater(long waitMillis, Runnable action) {
		// A retry that would end at or after the deadline is not scheduled, and the response is
		// completed instead.
		if (TimeUnit.MILLISECONDS.toNanos(waitMillis) >= remainingNanos()) {
			return false;
		}

		synchronized (this) {
			if (aborted) {
				// True here means the result was already completed by abort, so the caller must
				// not complete it with the response.
				return true;
			}
			try {
				retry = retryTimer.schedule(action, waitMillis, TimeUnit.MILLISECONDS);
			} catch (RejectedExecutionException e) {
				return false;
			}
			// Clearing these keeps abort from canceling a finished exchange; during the wait only
			// the scheduled retry is canceled.
			exchange = null;
			body = null;
			return true;
		}
	}

	/**
	 * Returns the number of milliseconds to wait according to a {@code Retry-After} value, or a negative value when the
	 * value is absent or cannot be parsed. Decimal seconds and RFC 1123 date-times are supported; seconds that overflow
	 * give {@code Long.MAX_VALUE}.
	 */
	static long retryDelayMillis(String value, long nowMillis) {
		if (value == null) {
			return -1;
		}
		String field = value.trim();
		// Only an all-digit field is read as seconds, so "-5" and "1.5" are tried as date-times
		// and usually give -1.
		if (field.isEmpty() || field.chars().allMatch(Character::isDigit) == false) {
			// Not decimal seconds; assume date-time.
		} else {
			try {
				// For example, "120" gives 120000. Digit strings too long for a long, or products
				// that overflow, give Long.MAX_VALUE, which then exceeds any deadline.
				return Math.multiplyExact(Long.parseLong(field), 1000L);
			} catch (NumberFormatException | ArithmeticException e) {
				return Long.MAX_VALUE;
			}
		}

		try {
			long date = ZonedDateTime.parse(field, DateTimeFormatter.RFC_1123_DATE_TIME).toInstant().toEpochMilli();
			// A date in the past gives 0, which the caller raises to MIN_RETRY_MILLIS.
			return Math.max(0, Math.subtractExact(date, nowMillis));
		} catch (DateTimeException | ArithmeticException e) {
			return -1;
		}
	}

	/**
	 * Checks whether a response is a redirect to follow: 307 or 308, which keep the method and body, with a
	 * {@code Location}.
	 */
	private boolean isRedirect(int status, String location) {
		return (followRedirects && (status == 307 || status == 308) && location != null);
	}

	/**
	 * Resolves the redirect target against the source and checks that it is http or https, does not downgrade from
	 * https, and uses plain http only for loopback hosts.
	 */
	private static URI redirectTarget(URI from, String location) throws IOException {
		URI target;
		try {
			// Relative locations such as "/next" resolve against the URL that answered, not the
			// first URL.
			target = from.resolve(location.trim());
		} catch (IllegalArgumentException e) {
			throw new IOException("The server redirected to an invalid URL");
		}
		String scheme = target.getScheme();
		if ("http".equalsIgnoreCase(scheme) == false && "https".equalsIgnoreCase(scheme) == false) {
			throw new IOException("The server redirected to a URL that is not http: " + redacted(target));
		}
		if ("https".equalsIgnoreCase(from.getScheme()) && "https".equalsIgnoreCase(scheme) == false) {
			throw new IOException("The server redirected to a URL without TLS: " + redacted(target));
		}
		if ("https".equalsIgnoreCase(scheme) == false && isLoopback(target.getHost()) == false) {
			throw new IOException("The server redirected to a URL without TLS: " + redacted(target));
		}
		return target;
	}

	/**
	 * Returns the scheme, host and port of the URL in lower case, with the default port of the scheme when none is given.
	 */
	private static String origin(URI url) {
		int port = (url.getPort() != -1) ? url.getPort() : ("https".equalsIgnoreCase(url.getScheme())) ? 443 : 80;
		return (url.getScheme() + "://" + url.getHost() + ":" + port).toLowerCase(Locale.ROOT);
	}

	/**
	 * Checks whether the host is {@code localhost} or a loopback IP address literal; host names are not resolved.
	 */
	static boolean isLoopback(String host) {
		if (host == null) {
			return false;
		}
		String name = ((host.startsWith("[")) && (host.endsWith("]"))) ? host.substring(1, host.length() - 1) : host;

		if (name.equalsIgnoreCase("localhost")) {
			return true;
		}
		// Only dotted quads and strings with a colon reach getByName. For IP literals it parses
		// without a DNS lookup, so a name like "example.com" never causes a lookup here.
		if (name.matches("\\d{1,3}(\\.\\d{1,3}){3}") == false && name.contains(":") == false) {
			return false; // Not an IP address literal; resolving it could block.
		}

		try {
			return InetAddress.getByName(name).isLoopbackAddress();
		} catch (UnknownHostException e) {
			return false;
		}
	}

	/**
	 * Returns the URL with the scheme and the host and port but without the user information, the path, the query and
	 * the fragment.
	 */
	static String redacted(URI uri) {
		String scheme = (uri.getScheme() != null) ? uri.getScheme() + ":" : "";
		String authority = uri.getRawAuthority();
		if (authority == null) {
			return (scheme.isEmpty()) ? "a URL without a scheme" : scheme;
		}
		return scheme + "//" + authority.substring(authority.lastIndexOf('@') + 1);
	}

	/**
	 * Returns the time left for the total deadline, or a non-positive value on expiry.
	 */
	private long remainingNanos() {
		// The subtraction of nanoTime values stays correct across numeric wraparound. With a limit
		// of Long.MAX_VALUE the result only decreases from there.
		return limit - (System.nanoTime() - start);
	}

	/**
	 * Returns the timeout exception to the deadline that was reached.
	 */
	private HttpTimeoutException timedOut() {
		return new HttpTimeoutException("The request to " + redacted(uri) + " did not complete within " + timeout);
	}

	/**
	 * Returns the cause of a {@code CompletionException}, or the error itself.
	 */
	private static Throwable unwrap(Throwable error) {
		return (error instanceof CompletionException) && (error.getCause() != null) ? error.getCause() : error;
	}

	/**
	 * Reads the response body as UTF-8 text up to a byte limit, either failing or truncating when it is exceeded.
	 */
	private final class Body implements HttpResponse.BodySubscriber<String> {

		private final CompletableFuture<String> text = new CompletableFuture<>();

		private final ByteArrayOutputStream out = new ByteArrayOutputStream();

		private final int max;

		private final boolean truncate;

		private Flow.Subscription subscription;

		private boolean done;

		/**
		 * Creates a new subscriber with the body limit and the behavior for the bytes over the limit.
		 */
		Body(int max, boolean truncate) {
			this.max = max;
			this.truncate = truncate;
		}

		@Override
		public CompletionStage<String> getBody() {
			return text;
		}

		@Override
		public void onSubscribe(Flow.Subscription subscription) {
			// If stop ran before subscribing, done is already set and the late subscription is
			// canceled at once.
			synchronized (this) {
				if (done) {
					subscription.cancel();
					return;
				}
				this.subscription = subscription;
			}

			// Nothing is to be read; complete with an empty body.
			if (max == 0) {
				stop(null);
				return;
			}
			subscription.request(Long.MAX_VALUE);
		}

		@Override
		public void onNext(List<ByteBuffer> items) {
			if (remainingNanos() <= 0) {
				stop(timedOut());
				return;
			}
			for (ByteBuffer item : items) {
				byte[] bytes = new byte[item.remaining()];
				item.get(bytes);

				// A chunk crossing the limit keeps only the bytes up to max when truncating. For
				// example, with max 1024 and 1000 held, only 24 bytes of the next chunk are kept.
				if (out.size() + bytes.length > max) {
					if (truncate == false) {
						stop(new IOException("The response is larger than " + max + " bytes"));
						return;
					}
					out.write(bytes, 0, max - out.size());
					stop(null);
					return;
				}
				out.write(bytes, 0, bytes.length);
			}
		}

		@Override
		public void onError(Throwable e) {
			finish(e);
		}

		@Override
		public void onComplete() {
			finish(null);
		}

		/**
		 * Cancels the subscription once and completes the returned text, exceptionally when an error is given.
		 */
		void stop(Throwable e) {
			Flow.Subscription subscription;
			synchronized (this) {
				if (done) {
					return;
				}
				done = true;
				subscription = this.subscription;
			}

			if (subscription != null) {
				subscription.cancel();
			}
			finish(e);
		}

		/**
		 * Completes the returned text.
		 */
		private void finish(Throwable e) {
			if (e != null) {
				text.completeExceptionally(e);
				return;
			}
			// A cut may split a multi-byte UTF-8 sequence; the decoder replaces the partial
			// sequence instead of failing.
			text.complete(new String(out.toByteArray(), StandardCharsets.UTF_8));
		}
	}

	/**
	 * The URL, status, headers and body of a response.
	 */
	static final class Response {

		final URI uri;
		final int status;
		final HttpHeaders headers;
		final String body;

		/**
		 * Creates a new response.
		 */
		Response(URI uri, int status, HttpHeaders headers, String body) {
			this.uri = uri;
			this.status = status;
			this.headers = headers;
			this.body = body;
		}

		/**
		 * Returns the first value of the header in the response, or {@code null}.
		 */
		String header(String name) {
			return headers.firstValue(name).orElse(null);
		}

		/**
		 * Returns the status and the error reason included in body.
		 */
		String describe() {
			String description = "status " + status;

			Map<?, ?> problem = problemDetails();
			if (problem != null) {
				List<String> parts = new ArrayList<>();
				String title = member(problem, "title");
				String detail = member(problem, "detail");
				String type = member(problem, "type");
				if (title != null) {
					parts.add(title);
				}
				if (detail != null) {
					parts.add(detail);
				}
				// The type member is shown only when it is the sole information and is not the
				// default "about:blank".
				if (parts.isEmpty() && type != null && "about:blank".equals(type) == false) {
					parts.add(type);
				}
				return (parts.isEmpty()) ? description : description + ": " + String.join(": ", parts);
			}

			if (body != null && body.isEmpty() == false) {
				return description + ": " + ((body.length() > MAX_ERROR_BODY) ? body.substring(0, MAX_ERROR_BODY) : body);
			}
			return description;
		}

		/**
		 * Returns an exception with the status and the error reason included in body.
		 */
		HttpStatusException error(String message) {
			Map<?, ?> problem = problemDetails();
			if (problem == null) {
				return new HttpStatusException(message, status, null, null, null);
			}
			return new HttpStatusException(message, status, member(problem, "type"), member(problem, "title"), member(problem, "detail"));
		}

		/**
		 * Returns the RFC 7807 problem details of the body when the content type and the body refer to them.
		 */
		private Map<?, ?> problemDetails() {
			String type = header("Content-Type");
			if (body == null || type == null
					|| type.split(";", 2)[0].trim().equalsIgnoreCase("application/problem+json") == false) {
				return null;
			}
			Object parsed;
			try {
				parsed = Json.parse(body);
			} catch (IllegalArgumentException e) {
				return null;
			}
			return (parsed instanceof Map) ? (Map<?, ?>) parsed : null;
		}

		/**
		 * Returns the member as a trimmed string when it is a non-blank string.
		 */
		private static String member(Map<?, ?> members, String name) {
			Object value = members.get(name);
			return ((value instanceof String) && ((String) value).trim().isEmpty() == false) ? ((String) value).trim() : null;
		}
	}

	/**
	 * Passes authentication requests on to the default authenticator.
	 */
	private static final class DefaultAuthenticator extends Authenticator {

		@Override
		protected PasswordAuthentication getPasswordAuthentication() {
			return Authenticator.requestPasswordAuthentication(getRequestingHost(), getRequestingSite(), getRequestingPort(),
					getRequestingProtocol(), getRequestingPrompt(), getRequestingScheme(), getRequestingURL(), getRequestorType());
		}
	}

	/**
	 * Passes cookies on to the default {@code CookieHandler} when one is installed at the time of the request.
	 */
	private static final class DefaultCookieHandler extends CookieHandler {

		@Override
		public Map<String, List<String>> get(URI uri, Map<String, List<String>> headers) throws IOException {
			CookieHandler handler = CookieHandler.getDefault();
			// The default handler is looked up on every request, so one installed after the client
			// was built still takes effect.
			return (handler != null) ? handler.get(uri, headers) : Collections.emptyMap();
		}

		@Override
		public void put(URI uri, Map<String, List<String>> headers) throws IOException {
			CookieHandler handler = CookieHandler.getDefault();
			if (handler != null) {
				handler.put(uri, headers);
			}
		}
	}
}
