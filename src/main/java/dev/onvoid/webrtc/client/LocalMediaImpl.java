package dev.onvoid.webrtc.client;

import dev.onvoid.webrtc.media.MediaDevices;
import dev.onvoid.webrtc.media.audio.AudioDeviceModuleBase;
import dev.onvoid.webrtc.media.audio.AudioOptions;
import dev.onvoid.webrtc.media.audio.AudioTrack;
import dev.onvoid.webrtc.media.audio.AudioTrackSource;
import dev.onvoid.webrtc.media.audio.CustomAudioSource;
import dev.onvoid.webrtc.media.video.CustomVideoSource;
import dev.onvoid.webrtc.media.video.VideoCaptureCapability;
import dev.onvoid.webrtc.media.video.VideoDesktopSource;
import dev.onvoid.webrtc.media.video.VideoDevice;
import dev.onvoid.webrtc.media.video.VideoDeviceSource;
import dev.onvoid.webrtc.media.video.VideoTrack;
import dev.onvoid.webrtc.media.video.VideoTrackSource;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The local media subsystem of one runtime: devices and the creation of local tracks.
 * <p>
 * It registers the created tracks, keeps track of the creations in progress so that closing the runtime waits for
 * them, and shares open cameras between the tracks which use them with the same options.
 */
final class LocalMediaImpl implements LocalMedia
{
    /**
     * The {@link WebRtc} runtime which made this controller.
     */
    final WebRtc rtc;

    /**
     * The serialized execution subsystem of the local media.
     */
    final SerialExecutor executor;

    /**
     * The subsystem on which the events of the local tracks are dispatched.
     */
    final SerialExecutor events;

    /**
     * The audio device module passed to the devices subsystem when it is first opened.
     */
    private final AudioDeviceModuleBase audioModule;

    /**
     * The tracks to close with the runtime.
     */
    private final Set<LocalTrackImpl> tracks;

    /**
     * The creations in progress, to wait for them when closing.
     */
    private final Set<CompletableFuture<Void>> creations;

    /**
     * The open cameras, shared between the tracks of the same runtime which use the same options.
     */
    private final Map<String, SharedCamera> cameras;

    /**
     * Created lazily by devices() and cleared by dispose(); guarded by the monitor of this object.
     */
    private DevicesImpl devices;

    LocalMediaImpl(WebRtc rtc, AudioDeviceModuleBase audioModule)
    {
        tracks = Collections.newSetFromMap(new ConcurrentHashMap<>());
        creations = Collections.newSetFromMap(new ConcurrentHashMap<>());
        // A plain map, since every access to it is made while holding its own monitor.
        cameras = new HashMap<>();
        this.rtc = rtc;
        this.audioModule = audioModule;
        executor = new SerialExecutor(rtc.controlPool, rtc.controlWork, rtc::reportError, false, null);
        events = new SerialExecutor(rtc.eventExecutor, rtc.eventWork, rtc::reportError, true,
                rtc.ownsEventExecutor ? "webrtc-client-events-media" : null);
    }

    @Override
    public synchronized Devices devices()
    {
        rtc.checkOpen();
        if (devices == null) {
            devices = new DevicesImpl(this, audioModule);
        }

        return devices;
    }

    @Override
    public LocalCamera camera()
    {
        return camera(CameraOptions.builder().build());
    }

    @Override
    public LocalCamera camera(CameraOptions options)
    {
        Objects.requireNonNull(options, "options");

        // The creation is closed on every exit, normal or exceptional, so that the runtime never
        // waits for it forever.
        try (Creation creation = begin()) {
            VideoDevice device = options.device;
            if (device == null) {
                // Without an explicit device, the first camera listed is used; an empty list fails
                // rather than opening nothing.
                List<VideoDevice> cameras = devices().cameras();
                if (cameras.isEmpty()) {
                    throw new MediaException("No camera was found");
                }
                device = cameras.get(0);
            }
            // The options carry the resolved device from here on, so that two requests for the
            // default camera share the same key and compare equal.
            CameraOptions resolved = options.withDevice(device);

            SharedCamera shared = openCamera(resolved);
            // The camera was opened or shared above, so a failure from here on must give back that
            // use, or the camera stays open without any track.
            try {
                VideoTrack track = rtc.factory.createVideoTrack(newId("camera"), shared.source);
                return register(new LocalCameraImpl(this, track, shared));
            }
            catch (RuntimeException e) {
                releaseCamera(shared);
                throw new MediaException("The track of the camera " + device.getName() + " could not be created", e);
            }
        }
    }

    @Override
    public LocalAudio microphone()
    {
        // The default microphone turns on every processing option; callers who want raw audio pass
        // their own options.
        AudioOptions options = new AudioOptions();
        options.echoCancellation = true;
        options.noiseSuppression = true;
        options.autoGainControl = true;
        options.highpassFilter = true;

        return microphone(options);
    }

    @Override
    public LocalAudio microphone(AudioOptions options)
    {
        Objects.requireNonNull(options, "options");

        try (Creation creation = begin()) {
            // Only a runtime built with AudioMode.DEVICES opens the microphone.
            if (rtc.audioMode != AudioMode.DEVICES) {
                throw new ConfigurationException("The runtime was built with AudioMode." + rtc.audioMode +
                        ", which never opens the microphone. Build it with AudioMode.DEVICES to capture the " +
                        "microphone, or use customAudio() to push audio");
            }

            // Once created, the source belongs to the track, which disposes of it on release;
            // before that, the catch below does it.
            AudioTrackSource source = rtc.factory.createAudioSource(options);
            try {
                AudioTrack track = rtc.factory.createAudioTrack(newId("microphone"), source);
                return register(new LocalAudioImpl(this, track, source::dispose, true));
            }
            catch (RuntimeException e) {
                source.dispose();
                throw new MediaException("The microphone track could not be created", e);
            }
        }
    }

    @Override
    public LocalVideo screen(ScreenOptions options)
    {
        Objects.requireNonNull(options, "options");

        try (Creation creation = begin()) {
            VideoDesktopSource source = new VideoDesktopSource();
            try {
                source.setSourceId(options.source.id, options.window);
                source.setFrameRate(options.frameRate);
                // A zero or negative maximum width leaves the frame size unbounded, and then the
                // maximum height is ignored.
                if (options.maxWidth > 0) {
                    source.setMaxFrameSize(options.maxWidth, options.maxHeight);
                }

                // The capture starts before the track is created, so that a capture which cannot start fails here.
                source.start();

                VideoTrack track = rtc.factory.createVideoTrack(
                        newId(options.window ? "window" : "screen"), source);
                return register(new LocalVideoImpl(this, track, () -> {
                    source.stop();
                    source.dispose();
                }));
            }
            catch (RuntimeException e) {
                // The source may not have started; only dispose is called here, while a registered
                // track stops it before disposing of it.
                source.dispose();
                throw new MediaException("Capturing " + options.source.title + " failed: " + e.getMessage(), e);
            }
        }
    }

    @Override
    public CustomVideo customVideo(String label)
    {
        Objects.requireNonNull(label, "label");

        try (Creation creation = begin()) {
            CustomVideoSource source = new CustomVideoSource();
            try {
                VideoTrack track = rtc.factory.createVideoTrack(label, source);
                return register(new CustomVideoImpl(this, track, source));
            }
            catch (RuntimeException e) {
                source.dispose();
                // The original exception is rethrown untouched, unlike the device-backed creations
                // which wrap theirs in a MediaException.
                throw e;
            }
        }
    }

    @Override
    public LocalVideo videoTrack(String label, VideoTrackSource source)
    {
        Objects.requireNonNull(label, "label");
        Objects.requireNonNull(source, "source");

        try (Creation creation = begin()) {
            // The source belongs to the caller: the track releases nothing of it, hence the empty
            // release below.
            VideoTrack track = rtc.factory.createVideoTrack(label, source);
            return register(new LocalVideoImpl(this, track, () -> {
            }));
        }
    }

    @Override
    public LocalAudio audioTrack(String label, AudioTrackSource source)
    {
        Objects.requireNonNull(label, "label");
        Objects.requireNonNull(source, "source");

        try (Creation creation = begin()) {
            // A captured source needs the devices, a pushed source does not.
            boolean pushed = source instanceof CustomAudioSource;
            if (!pushed && rtc.audioMode != AudioMode.DEVICES) {
                throw new ConfigurationException("A captured audio source needs a runtime built with " +
                        "AudioMode.DEVICES; this one was built with AudioMode." + rtc.audioMode);
            }

            AudioTrack track = rtc.factory.createAudioTrack(label, source);
            return register(new LocalAudioImpl(this, track, () -> {
            }, !pushed));
        }
    }

    @Override
    public CustomAudio customAudio(String label)
    {
        Objects.requireNonNull(label, "label");

        try (Creation creation = begin()) {
            CustomAudioSource source = new CustomAudioSource();
            try {
                AudioTrack track = rtc.factory.createAudioTrack(label, source);
                return register(new CustomAudioImpl(this, track, source));
            }
            catch (RuntimeException e) {
                source.dispose();
                throw e;
            }
        }
    }

    /**
     * Opens the creation of a local track, which the runtime waits for before it can reach its closed state.
     *
     * @return An open creation.
     */
    Creation begin()
    {
        Creation creation = new Creation();
        // The creation is registered before the closing check below; in the other order a closing
        // could collect the creations just before this one was added and never wait for it.
        creations.add(creation.done);

        // Re-check after the registration so that a closing which overlaps cannot leave the creation pending.
        if (rtc.isClosing()) {
            creation.close();
            throw new PeerClosedException("The runtime is closed");
        }

        return creation;
    }

    /**
     * Starts the closing of all the non-closed tracks and collects the creations in progress.
     *
     * @return The futures which complete once all of these operations are over.
     */
    List<CompletableFuture<Void>> closeAll()
    {
        // The creations are snapshotted as they stand; one which begins later sees the runtime
        // closing and ends at once.
        List<CompletableFuture<Void>> closing = new ArrayList<>(creations);
        // The tracks are copied because each closing removes its track from the set through
        // forget().
        for (LocalTrackImpl track : new ArrayList<>(tracks)) {
            closing.add(track.closeInternal());
        }

        return closing;
    }

    /**
     * Completes a public future on the event subsystem once the given future completes, and registers the result with
     * the runtime.
     *
     * @param internal A future completed by the internal subsystems.
     * @param <T> The type of the values of the future.
     * @return A future which completes on the event subsystem.
     */
    <T> CompletableFuture<T> toPublic(CompletableFuture<T> internal)
    {
        ClientFuture<T> result = new ClientFuture<>();

        // The result is delivered on the event subsystem, in order with the events already queued there.
        internal.whenComplete((value, error) -> {
            // The event executor is given the same task as its fallback, so that the result is
            // still delivered if the normal path cannot be taken.
            Runnable deliver = () -> PeerImpl.complete(result, value, error);
            events.execute(deliver, deliver);
        });

        // The runtime tracks the public future, so that it is handled along with the other public
        // futures of the runtime.
        rtc.track(result, events);
        return result;
    }

    /**
     * Releases the devices of this subsystem.
     */
    synchronized void dispose()
    {
        if (devices != null) {
            devices.dispose();
            devices = null;
        }
    }

    /**
     * Forgets the given track.
     *
     * @param track A closed track.
     */
    void forget(LocalTrackImpl track)
    {
        tracks.remove(track);
    }

    /**
     * Registers the given track.
     *
     * @param track A local track.
     * @param <T> The type of the track.
     * @return The track.
     */
    <T extends LocalTrackImpl> T register(T track)
    {
        tracks.add(track);
        return track;
    }

    /**
     * Opens, or shares with the tracks already open, the camera of the given options.
     *
     * @param options The camera options, with a resolved device.
     * @return The open camera.
     */
    SharedCamera openCamera(CameraOptions options)
    {
        // Cameras are keyed by device descriptor: one device is open at most once per runtime,
        // whatever the options.
        String key = options.device.getDescriptor();
        synchronized (cameras) {
            SharedCamera camera = cameras.get(key);
            if (camera != null) {
                // A second track on the same device must ask for exactly the same options;
                // different ones fail instead of silently changing the capture of the first track.
                if (camera.options.equals(options)) {
                    camera.users++;
                    return camera;
                }
                throw new MediaException("The camera " + options.device.getName() + " is already open with " +
                        camera.options + ". Open it with the same options to share it");
            }

            // The device is opened while holding the lock, so that two concurrent first users
            // cannot both open it.
            VideoDeviceSource source = new VideoDeviceSource();
            try {
                source.setVideoCaptureDevice(options.device);

                VideoCaptureCapability capability = nearest(
                        MediaDevices.getVideoCaptureCapabilities(options.device), options);
                if (capability != null) {
                    source.setVideoCaptureCapability(capability);
                }
                // When no capability is reported, the device starts with its own default format.
                source.start();
            }
            catch (Throwable e) {
                source.dispose();
                throw new MediaException("The camera " + options.device.getName() + " could not be opened: " +
                        e.getMessage(), e);
            }

            camera = new SharedCamera(key, options, source);
            // The camera enters the map only once started, so that a failed opening leaves no
            // entry behind.
            camera.users = 1;
            cameras.put(key, camera);
            return camera;
        }
    }

    /**
     * Tells whether the given camera has a single user.
     *
     * @param camera An open camera.
     * @return true if exactly one track uses the camera.
     */
    boolean isOnlyUser(SharedCamera camera)
    {
        synchronized (cameras) {
            return camera.users == 1;
        }
    }

    /**
     * Decreases the number of users of the given camera and closes it when it reaches zero.
     *
     * @param camera An open camera.
     */
    void releaseCamera(SharedCamera camera)
    {
        synchronized (cameras) {
            // For example, with two users the first release only brings the count down to 1 and
            // leaves the camera running.
            if (--camera.users > 0) {
                return;
            }
            // The two-argument remove takes out this exact camera only, never one opened later
            // under the same key.
            cameras.remove(camera.key, camera);
        }

        // Stopping and disposing happen outside the lock, so that slow native calls do not block
        // the openings of other cameras.
        camera.source.stop();
        camera.source.dispose();
    }

    /**
     * Retrieves the capability which is the nearest to the requested options: the one with the lowest score, where
     * the absolute differences of width and height are weighted by 1000 and the absolute difference of frame rate by
     * one. Unspecified options do not count; on equal scores the first capability wins.
     *
     * @param capabilities The capabilities supported by the device.
     * @param options The requested options.
     * @return The best capability or null if none was found.
     */
    static VideoCaptureCapability nearest(List<VideoCaptureCapability> capabilities, CameraOptions options)
    {
        if (capabilities == null || capabilities.isEmpty()) {
            return null;
        }

        VideoCaptureCapability best = capabilities.get(0);
        // Starting at the maximum makes the first capability always win its comparison, even when
        // its score is large.
        long bestScore = Long.MAX_VALUE;

        for (VideoCaptureCapability capability : capabilities) {
            long score = 0;
            if (options.width > 0) {
                // Widths and heights are widened to long before being weighted. For example,
                // asking 1280x720 at 30 against 1920x1080 at 30 scores 1000 * (640 + 360) =
                // 1,000,000, and against 1280x720 at 15 scores 15: the size always outweighs the
                // frame rate.
                score += 1_000L * (Math.abs(capability.width - (long) options.width)
                        + Math.abs(capability.height - (long) options.height));
            }
            if (options.frameRate > 0) {
                score += Math.abs(capability.frameRate - (long) options.frameRate);
            }
            // A strict comparison keeps the earliest of equal scores.
            if (score < bestScore) {
                best = capability;
                bestScore = score;
            }
        }

        return best;
    }

    private static String newId(String kind)
    {
        // A random UUID keeps the ids of tracks of the same kind distinct.
        return kind + "-" + UUID.randomUUID();
    }

    /**
     * A track creation in progress which the runtime waits for before closing.
     */
    final class Creation implements AutoCloseable
    {
        /**
         * Completed exactly once, when the creation closes; the runtime waits on it while closing.
         */
        final CompletableFuture<Void> done = new CompletableFuture<>();

        @Override
        public void close()
        {
            // Removed before being completed, so that a closeAll() running afterwards does not
            // collect a finished creation.
            creations.remove(done);
            done.complete(null);
        }
    }

    /**
     * A camera open on the system and shared between the tracks.
     */
    static final class SharedCamera
    {
        final String key;
        final CameraOptions options;
        final VideoDeviceSource source;
        /**
         * The number of tracks using the camera; read and written only while holding the monitor
         * of the cameras map.
         */
        int users;

        SharedCamera(String key, CameraOptions options, VideoDeviceSource source)
        {
            this.key = key;
            this.options = options;
            this.source = source;
        }
    }
}
