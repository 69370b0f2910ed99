// Stand-in for the native engine's window capturer: it lists the windows of the stand-in system.
package dev.onvoid.webrtc.media.video.desktop;

/**
 * Lists the windows.
 */
public class WindowCapturer extends DesktopCapturer {

	public WindowCapturer() {
		super(true);
	}
}
