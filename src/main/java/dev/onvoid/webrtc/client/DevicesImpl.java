package dev.onvoid.webrtc.client;

import dev.onvoid.webrtc.media.AudioBackendUnavailableException;
import dev.onvoid.webrtc.media.Device;
import dev.onvoid.webrtc.media.DeviceChangeListener;
import dev.onvoid.webrtc.media.MediaDevices;
import dev.onvoid.webrtc.media.audio.AudioDevice;
import dev.onvoid.webrtc.media.audio.AudioDeviceModuleBase;
import dev.onvoid.webrtc.media.video.VideoDevice;
import dev.onvoid.webrtc.media.video.desktop.DesktopCapturer;
import dev.onvoid.webrtc.media.video.desktop.DesktopSource;
import dev.onvoid.webrtc.media.video.desktop.ScreenCapturer;
import dev.onvoid.webrtc.media.video.desktop.WindowCapturer;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.CompletableFuture;
import java.util.function.Consumer;
import java.util.function.Supplier;

/**
 * Enumerates the media devices through a snapshot cache refreshed on the device-change notifications.
 *
 * <p>
 * The initial enumeration runs synchronously at construction. Later lists come from a snapshot updated on the media
 * executor upon each {@linkplain DeviceChangeListener device-change notification}, so {@link #cameras()},
 * {@link #microphones()} and {@link #speakers()} do not trigger a fresh scan of the devices. When the changes cannot
 * be watched, each of these calls reads the devices. {@link #screens()} and {@link #windows()} always perform a fresh
 * scan since the desktop is not observed.
 */
final class DevicesImpl implements Devices {

    /**
     * Supplies the enumerations and the watching of the devices, one member per enumerated list.
     */
    interface Source {

        /** The default source, backed by the OS enumeration of the media devices. */
        Source SYSTEM = new Source() {

            @Override
            public List<VideoDevice> cameras() {
                return MediaDevices.getVideoCaptureDevices();
            }

            @Override
            public List<AudioDevice> microphones() {
                return MediaDevices.getAudioCaptureDevices();
            }

            @Override
            public List<AudioDevice> speakers() {
                return MediaDevices.getAudioRenderDevices();
            }

            @Override
            public void watch(DeviceChangeListener listener) {
                MediaDevices.addDeviceChangeListener(listener);
            }

            @Override
            public void unwatch(DeviceChangeListener listener) {
                MediaDevices.removeDeviceChangeListener(listener);
            }
        };

        /** Returns the camera devices available at the moment of the call. */
        List<VideoDevice> cameras();

        /** Returns the microphone devices available at the moment of the call. */
        List<AudioDevice> microphones();

        /** Returns the speaker devices available at the moment of the call. */
        List<AudioDevice> speakers();

        /** Registers the listener of the changes of the devices. */
        void watch(DeviceChangeListener listener);

        /** Unregisters the listener of the changes of the devices. */
        void unwatch(DeviceChangeListener listener);
    }

    /** The local media owning these devices. */
    private final LocalMediaImpl media;

    /** The module temporarily stopped at each device switch. */
    private final AudioDeviceModuleBase audioModule;

    /** The source of the enumerations. */
    private final Source source;

    /** The handlers of the changes of the devices. */
    private final Handlers<Devices> handlers;

    /** The listener of the changes of the devices. */
    private final DeviceChangeListener listener;

    /** Whether the changes of the devices are observed. */
    private final boolean watching;

    /**
     * The lists read by {@link #cameras()}, {@link #microphones()} and {@link #speakers()} while watching.
     *
     * <p>
     * Replaced together by the synchronized refresh. Each {@code Snapshot} is immutable and pairs the list with its
     * error: a list that failed to be read makes its read fail, the others return.
     * </p>
     */
    private volatile Snapshot<VideoDevice> cameras = Snapshot.empty();

    /**
     * Each field is replaced whole, never mutated, so a reader sees one complete list even while a
     * refresh runs.
     */
    private volatile Snapshot<AudioDevice> microphones = Snapshot.empty();

    private volatile Snapshot<AudioDevice> speakers = Snapshot.empty();

    /**
     * Creates the devices of a runtime provisioned by {@code media}, read from the system. The initial enumeration
     * runs on the calling thread.
     *
     * @param media the local media owning this devices access.
     * @param audioModule the module temporarily stopped at each device switch.
     */
    DevicesImpl(LocalMediaImpl media, AudioDeviceModuleBase audioModule) {
        this(media, audioModule, Source.SYSTEM);
    }

    /**
     * Creates the devices read through {@code source}.
     *
     * @param media the local media owning this devices access.
     * @param audioModule the module temporarily stopped at each device switch.
     * @param source the source of the enumerations.
     */
    DevicesImpl(LocalMediaImpl media, AudioDeviceModuleBase audioModule, Source source) {
        this.media = media;
        this.audioModule = audioModule;
        this.source = source;
        // Failures of the change handlers go to the runtime error report rather than to the
        // notifying thread.
        handlers = new Handlers<>(media.rtc::reportError);
        listener = new DeviceChangeListener() {
            @Override
            public void deviceConnected(Device device) {
                changed();
            }

            @Override
            public void deviceDisconnected(Device device) {
                changed();
            }
        };
        // Registration comes before the initial refresh, so a change that lands between the two
        // still triggers another refresh and is not missed.
        watching = watch();
        if (watching) {
            // The initial snapshot; on failure the listener is unregistered again.
            try {
                refresh();
            }
            catch (Throwable e) {
                // The listener is unregistered before rethrowing, so a failed construction leaves
                // no listener behind in the source.
                unwatch(e);
                throw e;
            }
        }
    }

    /**
     * {@inheritDoc}
     *
     * <p>
     * When the changes are not watched, each call reads the devices.
     * </p>
     */
    @Override
    public List<VideoDevice> cameras() {
        // While watching, the cached snapshot is read and no scan happens; otherwise a fresh
        // reading is made, whose failure surfaces from get() as a MediaException.
        return (watching ? cameras : read("cameras", source::cameras)).get();
    }

    @Override
    public List<AudioDevice> microphones() {
        return (watching ? microphones : read("microphones", source::microphones)).get();
    }

    @Override
    public List<AudioDevice> speakers() {
        return (watching ? speakers : read("speakers", source::speakers)).get();
    }

    /** {@inheritDoc} */
    @Override
    public List<DesktopSource> screens() {
        // A new capturer is made for each call and is disposed in desktopSources, so nothing stays
        // open between calls.
        return desktopSources(new ScreenCapturer());
    }

    /** {@inheritDoc} */
    @Override
    public List<DesktopSource> windows() {
        return desktopSources(new WindowCapturer());
    }

    /** {@inheritDoc} */
    @Override
    public CompletableFuture<Void> useMicrophone(AudioDevice device) {
        Objects.requireNonNull(device, "device");
        return onMediaExecutor(() -> {
            // Only the DEVICES mode records from a microphone; any other mode fails the future
            // with a ConfigurationException before the module is touched.
            if (media.rtc.audioMode != AudioMode.DEVICES) {
                throw new ConfigurationException("A runtime built with AudioMode." + media.rtc.audioMode +
                        " captures no microphone");
            }

            switchDevice(() -> audioModule.setRecordingDevice(device), audioModule::stopRecording, () -> {
                audioModule.initRecording();
                audioModule.startRecording();
            });
            return null;
        });
    }

    /** {@inheritDoc} */
    @Override
    public CompletableFuture<Void> useSpeaker(AudioDevice device) {
        Objects.requireNonNull(device, "device");
        return onMediaExecutor(() -> {
            // Every mode except HEADLESS has a playout device, which is why this check differs
            // from the microphone check.
            if (media.rtc.audioMode == AudioMode.HEADLESS) {
                throw new ConfigurationException(
                        "A runtime built with AudioMode.HEADLESS plays to no speakers");
            }

            switchDevice(() -> audioModule.setPlayoutDevice(device), audioModule::stopPlayout, () -> {
                audioModule.initPlayout();
                audioModule.startPlayout();
            });
            return null;
        });
    }

    /** {@inheritDoc} */
    @Override
    public Subscription onChange(Consumer<Devices> handler) {
        return handlers.add(Objects.requireNonNull(handler, "handler"));
    }

    /** Disposes what this instance registered to observe the devices. */
    void dispose() {
        if (watching) {
            source.unwatch(listener);
        }
        handlers.clear();
    }

    /**
     * Selects a device while the streams may run.
     *
     * <p>
     * When {@code select} fails with anything but an {@link IllegalArgumentException}, the module is stopped, the
     * device is selected again, and the module is restarted, even when the second selection fails.
     * </p>
     *
     * <p>
     * An {@link IllegalArgumentException} is rethrown as it is, without stopping the module.
     * </p>
     *
     * @param select selects the device.
     * @param stop stops the transfer of the device.
     * @param start starts the transfer of the device.
     *
     * @throws IllegalArgumentException when the first selection rejects the device.
     * @throws RuntimeException when the second selection or the restart fails, with the other failures suppressed.
     */
    static void switchDevice(Runnable select, Runnable stop, Runnable start) {
        // The first attempt selects the device while the streams run; the stop, reselect and
        // restart path is used only when that attempt fails.
        try {
            select.run();
            return;
        }
        catch (IllegalArgumentException e) {
            throw e;
        }
        catch (Throwable refused) {
            // The restart runs even when the stop or the second selection failed, so the module is
            // not left stopped.
            Throwable failure = null;
            try {
                stop.run();
                select.run();
            }
            catch (Throwable e) {
                failure = e;
            }
            try {
                start.run();
            }
            catch (Throwable e) {
                // When both steps fail, the first failure stays primary and the restart failure is
                // added to it as suppressed.
                failure = suppress(failure, e);
            }
            if (failure != null) {
                // The first refusal is attached as suppressed; sneakyThrow lets a checked
                // Throwable through without being declared.
                throw sneakyThrow(suppress(failure, refused));
            }
        }
    }

    /** Refreshes the lists on the media executor, then notifies the handlers. */
    private void changed() {
        // The refresh runs before the handlers are notified, so a handler calling cameras() sees
        // the new lists.
        media.executor.execute(() -> {
            refresh();
            // The handlers run on the events executor, not on the media executor.
            media.events.execute(() -> handlers.accept(this));
        });
    }

    /**
     * Replaces the three lists by a new reading.
     *
     * <p>
     * Synchronized, because the initial refresh of the constructor and the refreshes of the media executor may run
     * from two threads.
     * </p>
     */
    private synchronized void refresh() {
        cameras = read("cameras", source::cameras);
        microphones = read("microphones", source::microphones);
        speakers = read("speakers", source::speakers);
    }

    private static <T> Snapshot<T> read(String kind, Supplier<List<T>> query) {
        try {
            List<T> devices = query.get();
            // A null list reads as empty; the copy is wrapped, so later changes to the returned
            // list cannot reach the snapshot.
            return devices == null ? Snapshot.empty() : new Snapshot<>(Collections.unmodifiableList(new ArrayList<>(devices)), kind, null);
        }
        catch (Throwable e) {
            // Errors propagate; any other failure is stored, so only reading that kind fails while
            // the other kinds still return.
            if (e instanceof Error) {
                throw (Error) e;
            }
            return new Snapshot<>(Collections.emptyList(), kind, e);
        }
    }

    /**
     * Registers the observation of the changes, and reports whether it is registered.
     *
     * <p>
     * When the registration fails, the lists are read on each call instead. An unavailable audio backend is not
     * reported; other exceptions are reported to the runtime, errors propagate.
     * </p>
     */
    private boolean watch() {
        try {
            source.watch(listener);
            return true;
        }
        catch (Throwable e) {
            // An unavailable audio backend is an expected condition, so it quietly falls back to
            // reading on each call.
            if (e instanceof AudioBackendUnavailableException) {
                return false;
            }
            if (e instanceof Error) {
                throw (Error) e;
            }
            media.rtc.reportError(new MediaException("Watching the devices failed, so they are read on each call: " +
                    e.getMessage(), e));
            return false;
        }
    }

    /** Ends the observation after the failure of the initial snapshot. */
    private void unwatch(Throwable failure) {
        try {
            source.unwatch(listener);
        }
        catch (Throwable e) {
            suppress(failure, e);
        }
    }

    /**
     * Queries one kind of desktop source, and disposes the temporary capturer used for the query.
     */
    private static List<DesktopSource> desktopSources(DesktopCapturer capturer) {
        try {
            List<DesktopSource> sources = capturer.getDesktopSources();
            // The copy is wrapped so later changes to the capturer's list do not show through;
            // null becomes an empty list.
            return sources == null ? Collections.emptyList() : Collections.unmodifiableList(new ArrayList<>(sources));
        }
        catch (Throwable e) {
            throw new MediaException("Reading the capture sources failed: " + e.getMessage(), e);
        }
        finally {
            // The capturer is disposed on success and on failure alike.
            capturer.dispose();
        }
    }

    private static Throwable suppress(Throwable failure, Throwable other) {
        if (failure == null) {
            return other;
        }

        // Guards against adding a throwable as suppressed to itself, which addSuppressed rejects
        // with an IllegalArgumentException.
        if (other != failure) {
            failure.addSuppressed(other);
        }
        return failure;
    }

    @SuppressWarnings("unchecked")
    private static <E extends Throwable> E sneakyThrow(Throwable e) throws E {
        throw (E) e;
    }

    /**
     * Runs an action on the media executor.
     *
     * @param action the action, yielding the result of the future it completes.
     *
     * @param <T> the result type.
     *
     * @return a future completed with the result of the action, or completed exceptionally with the failure, with a
     * {@link MediaException} wrapping what is not a {@link WebRtcException}, or with a {@link PeerClosedException}
     * when the runtime is closed.
     */
    private <T> CompletableFuture<T> onMediaExecutor(Supplier<T> action) {
        CompletableFuture<T> result = new CompletableFuture<>();
        LocalMediaImpl.Creation operation;
        try {
            // When the runtime is already closed, begin throws, and the future is completed
            // without anything being scheduled.
            operation = media.begin();
        }
        catch (PeerClosedException e) {
            result.completeExceptionally(e);
            return result;
        }

        media.rtc.track(result, null);
        media.executor.execute(() -> {
            try {
                result.complete(action.get());
            }
            catch (Throwable e) {
                // Failures that are already WebRtcException pass through unchanged; any other
                // failure is wrapped as a MediaException.
                result.completeExceptionally(e instanceof WebRtcException ?
                        e :
                        new MediaException("Switching the device failed: " + e.getMessage(), e));
            }
            finally {
                // The operation is closed on every path, including the rejection path below, so
                // begin is always matched by a close.
                operation.close();
            }
        }, () -> {
            operation.close();
            result.completeExceptionally(new PeerClosedException("The runtime is closed"));
        });

        return media.toPublic(result);
    }

    /**
     * The outcome of one reading of a kind of device: the list, or the failure it stands for.
     *
     * <p>
     * Stored as-is so that reading it throws the failure when called.
     * </p>
     */
    private static final class Snapshot<T> {

        /**
         * One shared empty instance with no failure; the unchecked cast in empty() holds because
         * its list is empty and immutable.
         */
        private static final Snapshot<?> EMPTY = new Snapshot<>(Collections.emptyList(), null, null);

        @SuppressWarnings("unchecked")
        static <T> Snapshot<T> empty() {
            return (Snapshot<T>) EMPTY;
        }

        private final List<T> devices;

        private final String kind;

        private final Throwable failure;

        Snapshot(List<T> devices, String kind, Throwable failure) {
            this.devices = devices;
            this.kind = kind;
            this.failure = failure;
        }

        /**
         * Provides the list of this kind, unmodifiable.
         *
         * @return the list.
         *
         * @throws MediaException when reading the devices failed.
         */
        List<T> get() {
            if (failure != null) {
                throw new MediaException("Reading the " + kind + " failed: " + failure.getMessage(), failure);
            }

            return devices;
        }
    }
}
