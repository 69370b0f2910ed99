package dev.onvoid.webrtc.media.video.desktop;

/**
 * A screen or a window that can be captured.
 */
public class DesktopSource {

	/** The title to show to a user. */
	public final String title;

	/** The identifier of the screen or window. */
	public final long id;

	/**
	 * @param title The title to show to a user.
	 * @param id The identifier of the screen or window.
	 */
	public DesktopSource(String title, long id) {
		// The title is stored unchecked and may be null; the id is kept as given.
		this.title = title;
		this.id = id;
	}
}
