package dev.onvoid.webrtc.client;

/**
 * An endpoint answered an operation with a failing HTTP status, with the problem details it
 * gave, if any.
 */
public class HttpStatusException extends WebRtcException {

	private static final long serialVersionUID = 1L;

	private final int status;

	private final String problemType;

	private final String title;

	private final String detail;

	/**
	 * Creates the error of an operation answered with the status.
	 *
	 * @param message     a human-readable account of the failure, credentials excluded.
	 * @param status      the status the endpoint answered with.
	 * @param problemType the problem type, or {@code null} if the endpoint named none.
	 * @param title       the problem title, or {@code null}.
	 * @param detail      the problem detail, or {@code null}.
	 */
	public HttpStatusException(String message, int status, String problemType, String title,
			String detail) {
		// Only the message goes to the superclass; the status and problem fields are kept apart so
		// callers can branch on them.
		super(message);
		// The status is stored as given, with no check that it is a failing code.
		this.status = status;
		// The problem fields may each be null on their own, as the endpoint sent them.
		this.problemType = problemType;
		this.title = title;
		this.detail = detail;
	}

	/**
	 * Returns the status the endpoint answered with.
	 *
	 * @return the HTTP status.
	 */
	public int status() {
		return status;
	}

	/**
	 * Returns the problem type.
	 *
	 * @return the type, or {@code null}.
	 */
	public String problemType() {
		return problemType;
	}

	/**
	 * Returns the problem title.
	 *
	 * @return the title, or {@code null}.
	 */
	public String title() {
		return title;
	}

	/**
	 * Returns the problem detail.
	 *
	 * @return the detail, or {@code null}.
	 */
	public String detail() {
		return detail;
	}
}
