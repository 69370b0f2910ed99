// Stand-in for the devices of the system as the native engine sees them: the cameras, microphones,
// speakers, screens and windows, which tests add, remove and break through this class.
package dev.onvoid.webrtc.media;

import dev.onvoid.webrtc.logging.Logging;
import dev.onvoid.webrtc.media.audio.AudioDevice;
import dev.onvoid.webrtc.media.video.VideoCaptureCapability;
import dev.onvoid.webrtc.media.video.VideoDevice;
import dev.onvoid.webrtc.media.video.desktop.DesktopSource;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.BiConsumer;

/**
 * The devices of the stand-in system.
 * <p>
 * By default there are one camera (640x480@30, 1280x720@30 and 320x240@15), one microphone, one
 * speaker, one screen (id 0, 1280x720) and one window (id 1, 640x480). A change updates the lists
 * first, then tells the {@link DeviceChangeListener}s, one after the other on a daemon thread.
 * Screens and windows are not devices, so their changes are told to no listener.
 */
public final class DeviceRegistry {

	private static final Object LOCK = new Object();

	/** Guarded by the lock, like every field below up to the listeners. */
	private static final Map<String, Camera> cameras = new LinkedHashMap<>();
	private static final List<AudioDevice> microphones = new ArrayList<>();
	private static final List<AudioDevice> speakers = new ArrayList<>();
	private static final List<Desktop> screens = new ArrayList<>();
	private static final List<Desktop> windows = new ArrayList<>();
	private static long nextDesktopId;

	private static final CopyOnWriteArrayList<DeviceChangeListener> listeners = new CopyOnWriteArrayList<>();

	private static final ExecutorService notifier = Executors.newSingleThreadExecutor(runnable -> {
		Thread thread = new Thread(runnable, "webrtc-device-changes");
		thread.setDaemon(true);
		return thread;
	});

	static {
		defaults();
	}

	private DeviceRegistry() {
	}

	/**
	 * Connects a camera.
	 *
	 * @throws IllegalArgumentException if a camera with the descriptor is connected.
	 */
	public static VideoDevice addCamera(String name, String descriptor, List<VideoCaptureCapability> capabilities) {
		VideoDevice camera = new VideoDevice(name, descriptor);
		List<VideoCaptureCapability> copy = List.copyOf(capabilities);

		synchronized (LOCK) {
			if (cameras.containsKey(descriptor)) {
				throw new IllegalArgumentException("A camera " + descriptor + " is connected already");
			}
			cameras.put(descriptor, new Camera(camera, copy));
		}

		announce(DeviceChangeListener::deviceConnected, List.of(camera));
		return camera;
	}

	/**
	 * Connects a microphone.
	 *
	 * @throws IllegalArgumentException if a microphone with the descriptor is connected.
	 */
	public static AudioDevice addMicrophone(String name, String descriptor) {
		return addAudio(microphones, new AudioDevice(name, descriptor), "microphone");
	}

	/**
	 * Connects a speaker.
	 *
	 * @throws IllegalArgumentException if a speaker with the descriptor is connected.
	 */
	public static AudioDevice addSpeaker(String name, String descriptor) {
		return addAudio(speakers, new AudioDevice(name, descriptor), "speaker");
	}

	/**
	 * Adds a screen with a new id.
	 */
	public static DesktopSource addScreen(String title, int width, int height) {
		return addDesktop(screens, title, width, height);
	}

	/**
	 * Opens a window with a new id.
	 */
	public static DesktopSource addWindow(String title, int width, int height) {
		return addDesktop(windows, title, width, height);
	}

	/**
	 * Disconnects a camera, or a microphone or speaker (from both lists). Nothing happens for a
	 * device that is not connected.
	 */
	public static void remove(Device device) {
		Objects.requireNonNull(device, "device");

		boolean removed;
		synchronized (LOCK) {
			if (device instanceof VideoDevice) {
				removed = cameras.remove(device.getDescriptor()) != null;
			}
			else {
				// Both run: a device may be a microphone and a speaker.
				removed = microphones.remove(device) | speakers.remove(device);
			}
		}

		if (removed) {
			announce(DeviceChangeListener::deviceDisconnected, List.of(device));
		}
	}

	/**
	 * Removes a screen or a window. Nothing happens for one that is not listed.
	 */
	public static void removeDesktop(DesktopSource source) {
		Objects.requireNonNull(source, "source");

		synchronized (LOCK) {
			screens.removeIf(desktop -> desktop.source.id == source.id);
			windows.removeIf(desktop -> desktop.source.id == source.id);
		}
	}

	/**
	 * Makes a camera fail to open, or open again.
	 *
	 * @throws IllegalArgumentException if the camera is not connected.
	 */
	public static void failToOpen(VideoDevice camera, boolean fail) {
		Objects.requireNonNull(camera, "camera");

		synchronized (LOCK) {
			Camera entry = cameras.get(camera.getDescriptor());
			if (entry == null) {
				throw new IllegalArgumentException("The camera " + camera.getName() + " is not connected");
			}
			entry.fails = fail;
		}
	}

	/**
	 * Goes back to the default devices, telling the listeners what changed.
	 */
	public static void reset() {
		List<Device> before;
		List<Device> after;
		synchronized (LOCK) {
			before = devices();
			defaults();
			after = devices();
		}

		List<Device> disconnected = new ArrayList<>(before);
		disconnected.removeAll(after);
		List<Device> connected = new ArrayList<>(after);
		connected.removeAll(before);

		announce(DeviceChangeListener::deviceDisconnected, disconnected);
		announce(DeviceChangeListener::deviceConnected, connected);
	}

	/**
	 * Stand-in internals: whether a camera source can open the camera, that is it is connected and
	 * not made to fail.
	 */
	public static boolean opens(VideoDevice camera) {
		synchronized (LOCK) {
			Camera entry = cameras.get(camera.getDescriptor());
			return entry != null && !entry.fails;
		}
	}

	/**
	 * Stand-in internals: the screens, or the windows.
	 */
	public static List<DesktopSource> desktopSources(boolean window) {
		synchronized (LOCK) {
			List<DesktopSource> sources = new ArrayList<>();
			for (Desktop desktop : window ? windows : screens) {
				sources.add(desktop.source);
			}
			return sources;
		}
	}

	/**
	 * Stand-in internals: the size of a screen or window.
	 *
	 * @return the width and height, or {@code null} if none has the id.
	 */
	public static int[] desktopSize(long id, boolean window) {
		synchronized (LOCK) {
			for (Desktop desktop : window ? windows : screens) {
				if (desktop.source.id == id) {
					return new int[] { desktop.width, desktop.height };
				}
			}
			return null;
		}
	}

	static List<VideoDevice> cameras() {
		synchronized (LOCK) {
			List<VideoDevice> devices = new ArrayList<>();
			for (Camera camera : cameras.values()) {
				devices.add(camera.device);
			}
			return devices;
		}
	}

	static List<AudioDevice> microphones() {
		synchronized (LOCK) {
			return new ArrayList<>(microphones);
		}
	}

	static List<AudioDevice> speakers() {
		synchronized (LOCK) {
			return new ArrayList<>(speakers);
		}
	}

	/**
	 * @return the capabilities, empty for a camera that is not connected.
	 */
	static List<VideoCaptureCapability> capabilities(VideoDevice camera) {
		synchronized (LOCK) {
			Camera entry = cameras.get(camera.getDescriptor());
			return entry == null ? new ArrayList<>() : new ArrayList<>(entry.capabilities);
		}
	}

	static void addListener(DeviceChangeListener listener) {
		Objects.requireNonNull(listener, "listener");
		listeners.addIfAbsent(listener);
	}

	static void removeListener(DeviceChangeListener listener) {
		listeners.remove(listener);
	}

	private static AudioDevice addAudio(List<AudioDevice> list, AudioDevice device, String kind) {
		synchronized (LOCK) {
			if (list.contains(device)) {
				throw new IllegalArgumentException("A " + kind + " " + device.getDescriptor() + " is connected already");
			}
			list.add(device);
		}

		announce(DeviceChangeListener::deviceConnected, List.of(device));
		return device;
	}

	private static DesktopSource addDesktop(List<Desktop> list, String title, int width, int height) {
		Objects.requireNonNull(title, "title");
		if (width <= 0 || height <= 0) {
			throw new IllegalArgumentException("Invalid size " + width + "x" + height);
		}

		synchronized (LOCK) {
			DesktopSource source = new DesktopSource(title, nextDesktopId++);
			list.add(new Desktop(source, width, height));
			return source;
		}
	}

	/** Callers hold the lock. */
	private static void defaults() {
		cameras.clear();
		microphones.clear();
		speakers.clear();
		screens.clear();
		windows.clear();

		cameras.put("stand-in-camera", new Camera(new VideoDevice("Stand-in Camera", "stand-in-camera"), List.of(
				new VideoCaptureCapability(640, 480, 30),
				new VideoCaptureCapability(1280, 720, 30),
				new VideoCaptureCapability(320, 240, 15))));
		microphones.add(new AudioDevice("Stand-in Microphone", "stand-in-microphone"));
		speakers.add(new AudioDevice("Stand-in Speaker", "stand-in-speaker"));
		screens.add(new Desktop(new DesktopSource("Stand-in Screen", 0), 1280, 720));
		windows.add(new Desktop(new DesktopSource("Stand-in Window", 1), 640, 480));
		nextDesktopId = 2;
	}

	/** Callers hold the lock. */
	private static List<Device> devices() {
		List<Device> devices = new ArrayList<>();
		for (Camera camera : cameras.values()) {
			devices.add(camera.device);
		}
		devices.addAll(microphones);
		devices.addAll(speakers);
		return devices;
	}

	/**
	 * Tells the listeners registered now, later on the notifier thread.
	 */
	private static void announce(BiConsumer<DeviceChangeListener, Device> event, List<? extends Device> devices) {
		if (devices.isEmpty()) {
			return;
		}

		List<DeviceChangeListener> targets = new ArrayList<>(listeners);
		notifier.execute(() -> {
			for (Device device : devices) {
				for (DeviceChangeListener listener : targets) {
					try {
						event.accept(listener, device);
					}
					catch (RuntimeException e) {
						Logging.error("A device change listener failed", e);
					}
				}
			}
		});
	}

	private static final class Camera {

		final VideoDevice device;
		final List<VideoCaptureCapability> capabilities;
		/** Guarded by the lock. */
		boolean fails;

		Camera(VideoDevice device, List<VideoCaptureCapability> capabilities) {
			this.device = device;
			this.capabilities = capabilities;
		}
	}

	private record Desktop(DesktopSource source, int width, int height) {
	}
}
