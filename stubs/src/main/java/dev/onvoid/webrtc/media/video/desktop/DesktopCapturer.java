// Stand-in for the native engine's desktop capturer, used here only to list the screens or windows
// of the stand-in system (DeviceRegistry).
package dev.onvoid.webrtc.media.video.desktop;

import dev.onvoid.webrtc.internal.DisposableNativeObject;
import dev.onvoid.webrtc.media.DeviceRegistry;

import java.util.List;

/**
 * Lists the screens or the windows that can be captured.
 */
public abstract class DesktopCapturer extends DisposableNativeObject {

	private final boolean window;

	DesktopCapturer(boolean window) {
		this.window = window;
	}

	/**
	 * The screens or windows now.
	 */
	public List<DesktopSource> getDesktopSources() {
		return DeviceRegistry.desktopSources(window);
	}
}
