// Stand-in for the native engine's screen capturer: it lists the screens of the stand-in system.
package dev.onvoid.webrtc.media.video.desktop;

/**
 * Lists the screens.
 */
public class ScreenCapturer extends DesktopCapturer {

	public ScreenCapturer() {
		super(false);
	}
}
