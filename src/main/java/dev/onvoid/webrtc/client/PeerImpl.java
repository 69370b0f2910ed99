package dev.onvoid.webrtc.client;

import dev.onvoid.webrtc.PeerConnectionObserver;
import dev.onvoid.webrtc.RTCConfiguration;
import dev.onvoid.webrtc.RTCDataChannel;
import dev.onvoid.webrtc.RTCEncodedFrame;
import dev.onvoid.webrtc.RTCEncodedFrameTransformer;
import dev.onvoid.webrtc.RTCIceCandidate;
import dev.onvoid.webrtc.RTCIceGatheringState;
import dev.onvoid.webrtc.RTCIceServer;
import dev.onvoid.webrtc.RTCPeerConnection;
import dev.onvoid.webrtc.RTCPeerConnectionState;
import dev.onvoid.webrtc.RTCRtpEncodingParameters;
import dev.onvoid.webrtc.RTCRtpReceiver;
import dev.onvoid.webrtc.RTCRtpTransceiver;
import dev.onvoid.webrtc.RTCRtpTransceiverDirection;
import dev.onvoid.webrtc.RTCRtpTransceiverInit;
import dev.onvoid.webrtc.client.internal.EncodedFrames;
import dev.onvoid.webrtc.media.MediaStream;
import dev.onvoid.webrtc.media.MediaType;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Supplier;

/**
 * The {@link Peer} implementation.
 *
 * <p>Nearly everything runs on the peer's control thread &mdash; the serial
 * executor that every native call is posted to. Callbacks triggered from
 * native threads hop onto the control thread through
 * {@link SerialExecutor#execute(Runnable)}.
 *
 * <p>User callbacks are one more hop removed: they are delivered on the
 * runtime's event executor through a second serial executor, so they are
 * observed in emission order.
 */
final class PeerImpl implements Peer {

    static {
        // The static block registers access to the encoded frames once, when the class is
        // initialized.
        EncodedFrames.register(new EncodedFramesAccess());
    }

    final WebRtc rtc;
    final String name;

    /** Runs native calls, one at a time. */
    final SerialExecutor control;

    /** Runs user callbacks, strictly in emission order. */
    final SerialExecutor events;

    /** The id given to tracks the application adds without naming the media streams. */
    final String defaultStreamId = UUID.randomUUID().toString();

    // control-thread state
    final DataChannels channels;
    final ManualNegotiation manual;
    private final RemoteTracks tracks;
    private final StatsSampler statistics;
    private final SignalingLink signaling;
    private final PeerOptions options;
    private IceRecovery recovery;

    private final AtomicBoolean closing = new AtomicBoolean();
    private final CompletableFuture<Void> closedInternal = new CompletableFuture<>();
    private final CopyOnWriteArrayList<SenderImpl> senders = new CopyOnWriteArrayList<>();
    private volatile PeerState state = PeerState.NEW;
    private RTCPeerConnection connection;
    /** {@code true} once the peer can no longer be used; control thread only. */
    private boolean closed;
    /** {@code true} once teardown has begun. */
    private boolean teardownStarted;

    /** Orders the negotiation operations; control thread only. */
    private final OperationChain chain;

    /** Negotiation steps; control thread only. */
    private final NegotiationSteps steps;

    /** Perfect negotiation; control thread only. */
    private final PerfectNegotiation automatic;

    private PeerState deliveredState = PeerState.NEW;

    // user-facing, delivered on the event executor
    private final Handlers<PeerState> stateHandlers;
    private final Handlers<WebRtcException> errorHandlers;
    private final ClientFuture<Peer> connected = new ClientFuture<>();
    private final ClientFuture<Void> closedFuture = new ClientFuture<>();
    private volatile Consumer<RTCIceCandidate> candidateListener;
    private volatile Runnable gatheredListener;

    PeerImpl(WebRtc rtc, PeerOptions options, String name) {
        this.rtc = rtc;
        this.options = options;
        this.name = name;
        // native calls stay on the control thread
        control = new SerialExecutor(rtc.controlPool, rtc.controlWork, rtc::reportError, false, null);
        // user callbacks get their own serial lane, named when the runtime owns the event executor
        events = new SerialExecutor(rtc.eventExecutor, rtc.eventWork, rtc::reportError, true,
                rtc.ownsEventExecutor ? "webrtc-client-events-" + name : null);

        stateHandlers = new Handlers<>(rtc::reportError);
        errorHandlers = new Handlers<>(rtc::reportError);

        chain = new OperationChain(control, rtc.timer, rtc.operationTimeout, name, new ChainHost());

        CodecPreferences codecs = new CodecPreferences(this, options.e2ee != null);
        steps = new NegotiationSteps(control, rtc.timer, chain, () -> connection,
                options.gatheringTimeout, this::ignoresOffer,
                t -> {
                    // Errors from the negotiation steps are dropped once the peer is closed,
                    // because the close already rejected the waiting work with its own error.
                    if (!closed) {
                        deliverError(t);
                    }
                },
                codecs::apply);
        automatic = new PerfectNegotiation(this, options, chain, steps);

        statistics = new StatsSampler(this);
        channels = new DataChannels(this);
        tracks = new RemoteTracks(this, receiveTransforms(options));
        manual = new ManualNegotiation(this, options, chain, steps, tracks, codecs);
        signaling = new SignalingLink(this, options.signaling);

        // Tracking these futures with the event lane lets the runtime settle them if it closes
        // before the peer does.
        rtc.track(connected, events);
        rtc.track(closedFuture, events);
    }

    // === lifecycle ============================================================================

    /** Creates the native connection and waits until it exists. */
    void open() {
        CompletableFuture<Void> opened = new CompletableFuture<>();
        control.execute(() -> {
            if (closed) {
                opened.completeExceptionally(closedError());

                return;
            }

            try {
                connection = rtc.factory.createPeerConnection(options.toConfiguration(), new Observer());

                if (connection == null) {
                    throw new ConfigurationException("WebRTC refused the configuration of " + name
                            + ". Check the ICE server URLs and the values set through "
                            + "PeerOptions.Builder.configure");
                }

                // declare the receive-only transceivers, if the peer expects media
                for (MediaKind kind : options.receive) {
                    RTCRtpTransceiverInit init = new RTCRtpTransceiverInit();
                    init.direction = RTCRtpTransceiverDirection.RECV_ONLY;

                    RTCRtpTransceiver transceiver = connection.addTransceiver(
                            kind == MediaKind.AUDIO ? MediaType.AUDIO : MediaType.VIDEO, init);

                    // Only the transceiver's direction matters here, so the Java handle is
                    // released at once. The transceiver itself stays on the connection.
                    transceiver.dispose();
                }

                opened.complete(null);
            }
            catch (Throwable t) {
                // mark the peer closed so queued work is rejected
                closed = true;

                if (connection != null) {
                    connection.close();
                    connection = null;
                }

                opened.completeExceptionally(t);
            }
        }, () -> opened.completeExceptionally(
                new PeerClosedException("The runtime closed before " + name + " was created")));

        try {
            // The caller blocks until the control thread has created the connection. A
            // WebRtcException from the control thread is rethrown as it is, and any other failure
            // becomes a ConfigurationException.
            opened.get();
        }
        catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new WebRtcException("Interrupted while creating " + name, e);
        }
        catch (ExecutionException e) {
            Throwable cause = e.getCause();

            if (cause instanceof WebRtcException) {
                throw (WebRtcException) cause;
            }

            throw new ConfigurationException(
                    "Creating " + name + " failed: " + cause.getMessage(), cause);
        }

        // The signaling link is attached only once the connection exists, so incoming signals
        // never find a null connection.
        signaling.attach();

        if (options.recovery != null) {
            // The default recovery restarts ICE directly on the connection. The supplier is run by
            // IceRecovery on the control thread.
            startRecovery(options.recovery, () -> {
                connection.restartIce();

                return CompletableFuture.completedFuture(null);
            });
        }
    }

    @Override
    public String name() {
        return name;
    }

    @Override
    public PeerState state() {
        return state;
    }

    // === signaling ============================================================================

    @Override
    public void signal(SignalMessage message) {
        Objects.requireNonNull(message, "message");

        control.execute(() -> automatic.signal(message));
    }

    // === local tracks =========================================================================

    @Override
    public Sender addTrack(LocalTrack track, String... streamIds) {
        LocalTrackImpl local = checkTrack(track);

        List<String> streams = new ArrayList<>();

        for (String id : streamIds) {
            streams.add(Objects.requireNonNull(id, "streamId"));
        }

        // When no stream id is given, the track goes into the peer's default stream, the same one
        // the encodings overload uses.
        if (streams.isEmpty()) {
            streams.add(defaultStreamId);
        }

        // the native add runs on the control thread; a failure reaches the error handlers
        return addSender(local, streams, Collections.emptyList(), new CompletableFuture<>());
    }

    CompletableFuture<Void> addTrack(LocalTrack track, List<RTCRtpEncodingParameters> encodings) {
        // returns the completion of the attach instead of the sender
        CompletableFuture<Void> added = new CompletableFuture<>();

        addSender(checkTrack(track), List.of(defaultStreamId), encodings, added);

        return added;
    }

    /** Registers a sender and attaches its track on the control thread. */
    private SenderImpl addSender(LocalTrackImpl local, List<String> streams,
            List<RTCRtpEncodingParameters> encodings, CompletableFuture<Void> added) {
        SenderImpl sender = new SenderImpl(this, local);
        // The sender is listed at once so senders() shows it before the native attach runs. If the
        // attach fails or the peer is closed, it is removed again.
        senders.add(sender);

        control.execute(() -> {
            if (closed) {
                senders.remove(sender);
                // closedError builds a new exception on every call, so the sender and the future
                // each receive their own instance.
                sender.failAttach(closedError());
                added.completeExceptionally(closedError());

                return;
            }

            try {
                sender.attach(connection, streams, encodings,
                        guard(sendTransform(sender), "a sender of " + name));
                added.complete(null);
            }
            catch (Throwable t) {
                senders.remove(sender);
                sender.failAttach(t);
                deliverError(asWebRtcException(t, "Adding the track failed"));
                added.completeExceptionally(t);
            }
        }, () -> {
            senders.remove(sender);
            sender.failAttach(closedError());
            added.completeExceptionally(closedError());
        });

        return sender;
    }

    @Override
    public List<Sender> senders() {
        return Collections.unmodifiableList(new ArrayList<>(senders));
    }

    // === remote tracks ========================================================================

    @Override
    public Subscription onTrack(Consumer<RemoteTrack> handler) {
        return tracks.onTrack(handler);
    }

    @Override
    public List<RemoteTrack> remoteTracks() {
        return tracks.current();
    }

    // === data channels ========================================================================

    @Override
    public DataChannel createChannel(String label) {
        return createChannel(label, ChannelOptions.builder().build());
    }

    @Override
    public DataChannel createChannel(String label, ChannelOptions options) {
        return channels.create(label, options);
    }

    @Override
    public Subscription onChannel(Consumer<DataChannel> handler) {
        return channels.onChannel(handler);
    }

    // === handlers =============================================================================

    @Override
    public Subscription onStateChange(Consumer<PeerState> handler) {
        Objects.requireNonNull(handler, "handler");

        // late subscribers observe the state that was already delivered: the
        // replay is captured and registered in one event-executor step, so it
        // cannot duplicate or miss an event and it orders before any later one
        return subscribe(() -> {
            call(handler, deliveredState);

            return stateHandlers.add(handler);
        });
    }

    @Override
    public Subscription onError(Consumer<WebRtcException> handler) {
        Objects.requireNonNull(handler, "handler");

        return subscribe(() -> errorHandlers.add(handler));
    }

    @Override
    public CompletableFuture<Peer> whenConnected() {
        return ClientFuture.copyOf(connected);
    }

    @Override
    public CompletableFuture<Void> whenClosed() {
        return ClientFuture.copyOf(closedFuture);
    }

    // === manual negotiation ===================================================================

    @Override
    public Negotiator negotiator() {
        if (options.negotiation != Negotiation.MANUAL) {
            throw new IllegalStateException("The peer " + name + " negotiates automatically. "
                    + "Build it with Negotiation.MANUAL to drive the exchange by hand");
        }

        return manual;
    }

    /**
     * Registers the handlers of the local candidates and of completed gathering.
     *
     * @param candidates observes each local candidate, or {@code null}.
     * @param gathered runs when gathering completes, or {@code null}.
     */
    void onLocalCandidates(Consumer<RTCIceCandidate> candidates, Runnable gathered) {
        candidateListener = candidates;
        gatheredListener = gathered;
    }

    /** The PCM observations collected by the remote tracks. */
    Map<String, long[]> pcmObservations() {
        return tracks.pcmObservations();
    }

    // === statistics ===========================================================================

    @Override
    public CompletableFuture<PeerStats> stats() {
        return statistics.read();
    }

    @Override
    public Subscription onStats(Duration interval, Consumer<PeerStats> handler) {
        return statistics.subscribe(interval, handler);
    }

    // === transport ============================================================================

    /**
     * Starts observing the connection state and repairing failures.
     *
     * @param restart restarts ICE on the control thread.
     */
    void startRecovery(RecoveryPolicy policy, Supplier<CompletableFuture<Void>> restart) {
        control.execute(() -> {
            if (isClosing()) {
                return;
            }

            // A new policy replaces any running controller, and the old one is closed first so two
            // controllers never react to the same state.
            if (recovery != null) {
                recovery.close();
            }

            recovery = new IceRecovery(policy, control, rtc.timer, this::isClosing, restart,
                    new IceRecovery.Host() {

                        @Override
                        public CompletableFuture<List<RTCIceServer>> servers(int attempt) {
                            return recoveryServers(policy, attempt);
                        }

                        @Override
                        public void useServers(List<RTCIceServer> servers) {
                            // The current configuration is read and written back with only the ICE
                            // servers changed, which keeps every other setting as it was.
                            RTCConfiguration config = connection.getConfiguration();

                            config.iceServers = servers;

                            connection.setConfiguration(config);
                        }

                        @Override
                        public void event(RecoveryEvent event) {
                            events.execute(() -> call(policy.listener, event));
                        }
                    });

            // the connection state may have changed before the controller existed
            recovery.stateChanged(state);
        });
    }

    private CompletableFuture<List<RTCIceServer>> recoveryServers(
            RecoveryPolicy policy, int attempt) {
        // A null result means no server list is supplied, so the servers in use stay the same.
        if (policy.iceServers == null) {
            return CompletableFuture.completedFuture(null);
        }

        CompletableFuture<List<RTCIceServer>> result = new CompletableFuture<>();

        // The user's server function runs on the event lane, like every other user callback, and
        // never on the control thread.
        events.execute(() -> {
            if (isClosing()) {
                result.completeExceptionally(closedError());

                return;
            }

            try {
                // A null stage from the user function fails this lookup instead of being left
                // pending.
                Objects.requireNonNull(policy.iceServers.apply(attempt), "ICE server stage")
                        .whenComplete((servers, error) -> {
                            if (error != null) {
                                result.completeExceptionally(error);

                                return;
                            }

                            try {
                                result.complete(copyIceServers(servers));
                            }
                            catch (Throwable t) {
                                result.completeExceptionally(t);
                            }
                        });
            }
            catch (Throwable t) {
                result.completeExceptionally(t);
            }
        }, () -> result.completeExceptionally(closedError()));

        return result;
    }

    private static List<RTCIceServer> copyIceServers(List<RTCIceServer> servers) {
        // Each server is copied into a new object, and null URLs are rejected, so changes the user
        // makes to the list afterwards cannot reach the configuration that was applied.
        List<RTCIceServer> copy = new ArrayList<>();

        for (RTCIceServer server : Objects.requireNonNull(servers, "ICE servers")) {
            RTCIceServer item = new RTCIceServer();

            for (String url : server.urls) {
                item.urls.add(Objects.requireNonNull(url, "ICE server URL"));
            }

            item.username = server.username;
            item.password = server.password;
            copy.add(item);
        }

        return copy;
    }

    @Override
    public void restartIce() {
        control.execute(() -> {
            if (!closed) {
                connection.restartIce();
            }
        });
    }

    // === escape hatch =========================================================================

    @Override
    public <T> CompletableFuture<T> withNative(Function<RTCPeerConnection, T> action) {
        Objects.requireNonNull(action, "action");

        // chained behind any running negotiation step, so the action never races it
        CompletableFuture<T> result = new CompletableFuture<>();

        // The action is posted to the control thread and then queued on the operation chain, so it
        // runs between negotiation operations. A throw from the action fails the returned future.
        control.execute(() -> chain.enqueue(
                        () -> CompletableFuture.completedFuture(action.apply(connection)))
                .whenComplete((value, error) -> complete(result, value, error)));

        return toPublic(result);
    }

    // === close ================================================================================

    @Override
    public CompletableFuture<Void> closeAsync() {
        closeInternal();

        return ClientFuture.copyOf(closedFuture);
    }

    @Override
    public void close() {
        closeInternal();
    }

    @Override
    public String toString() {
        return "Peer[" + name + ", " + state + "]";
    }

    /** Starts the close, once; teardown runs on the control thread. */
    CompletableFuture<Void> closeInternal() {
        // Only the first caller posts the teardown. Every caller receives the same internal
        // future.
        if (closing.compareAndSet(false, true)) {
            control.execute(this::teardown);
        }

        return closedInternal;
    }

    // === internals shared with the other components ===========================================

    boolean isClosing() {
        return closing.get();
    }

    long channelSendLimit() {
        return options.channelSendLimit;
    }

    long channelReceiveLimit() {
        return options.channelReceiveLimit;
    }

    /**
     * Returns a client-owned view of {@code internal}, completed on the event
     * executor; a value that the view no longer accepts is handed to
     * {@code unclaimed}.
     */
    <T> CompletableFuture<T> toPublic(CompletableFuture<T> internal) {
        return toPublic(internal, value -> {
        });
    }

    <T> CompletableFuture<T> toPublic(CompletableFuture<T> internal,
            Consumer<? super T> unclaimed) {
        ClientFuture<T> result = new ClientFuture<>();

        rtc.track(result, events);

        internal.whenComplete((value, error) -> {
            Runnable deliver = () -> {
                // The value is handed to unclaimed only on success with a non-null value that the
                // client future refused, for example because the caller cancelled the view. This
                // lets the owner release a resource nobody will receive.
                if (!complete(result, value, error) && error == null && value != null) {
                    unclaimed.accept(value);
                }
            };
            // The same step serves as the rejection fallback, so the view settles even after the
            // event executor stops accepting work.
            events.execute(deliver, deliver);
        });

        return result;
    }

    /**
     * Takes an encoded-frame source on the control thread, so that taking it
     * cannot interleave with frame callbacks running there.
     */
    CompletableFuture<EncodedFrames.Source> encodedFrames(
            Supplier<EncodedFrames.Source> take) {
        CompletableFuture<EncodedFrames.Source> result = new CompletableFuture<>();

        // This future is tracked without an event lane, so it is completed directly and not on the
        // event executor.
        rtc.track(result, null);

        control.execute(() -> {
            // The future may have been settled before this step ran, and then nothing is taken.
            if (result.isDone()) {
                // already settled, e.g. because the runtime closed
                return;
            }

            try {
                EncodedFrames.Source source = take.get();

                // If the future was already settled, for example by the runtime closing, the
                // freshly taken source has no owner and is closed here so that it does not leak.
                if (!result.complete(source)) {
                    source.close();
                }
            }
            catch (Throwable t) {
                result.completeExceptionally(t);
            }
        }, () -> result.completeExceptionally(closedError()));

        return result;
    }

    /**
     * Wraps a user frame transform so that one failing frame drops that frame
     * instead of unwinding the native call. Only the first failure is reported.
     */
    RTCEncodedFrameTransformer guard(RTCEncodedFrameTransformer transform, String owner) {
        if (transform == null) {
            return null;
        }

        AtomicBoolean reported = new AtomicBoolean();

        return new RTCEncodedFrameTransformer() {

            @Override
            public void transform(RTCEncodedFrame frame) {
                try {
                    transform.transform(frame);
                }
                catch (Throwable t) {
                    // a frame the transform failed on must not leave at all
                    frame.drop();

                    // Only the first failure of each guarded transform is reported, which keeps a
                    // transform that fails on every frame from flooding the error handlers.
                    if (reported.compareAndSet(false, true)) {
                        deliverError(new WebRtcException("The transform of " + owner
                                + " failed, and drops each frame it fails on", t));
                    }
                }
            }

            @Override
            public boolean allowsPlaintextObservers() {
                return transform.allowsPlaintextObservers();
            }
        };
    }

    private RTCEncodedFrameTransformer sendTransform(SenderImpl sender) {
        if (options.e2ee != null) {
            // the encryptor can request key frames from the sender
            return options.e2ee.createEncryptor(sender::generateKeyFrame);
        }

        return options.sendTransform;
    }

    /** The factory of receive transforms, or {@code null} to attach none. */
    private static Function<Runnable, RTCEncodedFrameTransformer> receiveTransforms(
            PeerOptions options) {
        if (options.e2ee != null) {
            return options.e2ee::createDecryptor;
        }

        if (options.receiveTransform != null) {
            // the same transform for every receiver
            final RTCEncodedFrameTransformer transform = options.receiveTransform;

            return keyFrameRequest -> transform;
        }

        return null;
    }

    /** Delivers a runtime error to the handlers, or to the runtime default if there are none. */
    void deliverError(WebRtcException error) {
        events.execute(() -> {
            // With no error handlers registered, the error goes to the runtime's default reporter
            // so that it is not lost.
            if (errorHandlers.isEmpty()) {
                rtc.reportError(error);
            }
            else {
                errorHandlers.accept(error);
            }
        });
    }

    // === event executor plumbing ==============================================================

    Subscription subscribe(Supplier<Subscription> register) {
        // When already on the event lane, registration runs inline so the caller gets a live
        // subscription. Otherwise a deferred one is bound once the lane runs the registration.
        if (events.inExecutor()) {
            return register.get();
        }

        DeferredSubscription subscription = new DeferredSubscription();

        events.execute(() -> subscription.set(register.get()));

        return subscription;
    }

    /** Invokes a user handler, routing a failure to the runtime error sink. */
    <T> void call(Consumer<? super T> handler, T value) {
        try {
            handler.accept(value);
        }
        catch (Throwable t) {
            rtc.reportError(t);
        }
    }

    PeerClosedException closedError() {
        return new PeerClosedException("The peer " + name + " is closed");
    }

    // === control-thread callbacks =============================================================

    void forgetSender(SenderImpl sender) {
        senders.remove(sender);
    }

    boolean isClosed() {
        return closed;
    }

    /** Whether incoming offers are ignored right now. */
    private boolean ignoresOffer() {
        return automatic.ignoresOffer();
    }

    // === helpers ==============================================================================

    /** Peels wrappers introduced by the future combinators and executors. */
    static Throwable unwrap(Throwable error) {
        // Only CompletionException and ExecutionException wrappers that have a cause are peeled.
        // For example, a CompletionException wrapping an ExecutionException wrapping X yields X.
        while ((error instanceof CompletionException || error instanceof ExecutionException)
                && error.getCause() != null) {
            error = error.getCause();
        }

        return error;
    }

    static WebRtcException asWebRtcException(Throwable error, String message) {
        error = unwrap(error);

        if (error instanceof WebRtcException) {
            return (WebRtcException) error;
        }

        return new WebRtcException(message + ": " + error, error);
    }

    /**
     * Completes {@code future} from a combined result, fully unwrapping the
     * failure so that callers never have to peel wrappers themselves.
     *
     * @return {@code true} if the future accepted the outcome.
     */
    static <T> boolean complete(CompletableFuture<T> future, T value, Throwable error) {
        if (error != null) {
            return future.completeExceptionally(unwrap(error));
        }

        return future.complete(value);
    }

    private LocalTrackImpl checkTrack(LocalTrack track) {
        Objects.requireNonNull(track, "track");

        // A track from another runtime is rejected, because its native source belongs to a
        // different factory.
        if (!(track instanceof LocalTrackImpl) || ((LocalTrackImpl) track).rtc != rtc) {
            throw new IllegalArgumentException(
                    "The track was not created by the runtime of " + name);
        }

        return (LocalTrackImpl) track;
    }

    RTCPeerConnection connection() {
        return connection;
    }

    void sendLocalDescription() {
        signaling.send(SignalMessage.of(connection.getLocalDescription()));
    }

    // === backend observer callbacks ===========================================================

    private final class Observer implements PeerConnectionObserver {

        @Override
        public void onIceCandidate(RTCIceCandidate candidate) {
            control.execute(() -> {
                if (closed) {
                    return;
                }

                // The listener is read once into a local, so a concurrent onLocalCandidates call
                // cannot swap it between the null check and the call.
                Consumer<RTCIceCandidate> listener = candidateListener;

                if (listener != null) {
                    listener.accept(candidate);
                }

                // Candidates go to the registered listener and are also always sent over the
                // signaling link.
                signaling.send(SignalMessage.of(candidate));
            });
        }

        @Override
        public void onConnectionChange(RTCPeerConnectionState state) {
            control.execute(() -> connectionChanged(state));
        }

        @Override
        public void onIceGatheringChange(RTCIceGatheringState state) {
            control.execute(() -> gatheringChanged(state));
        }

        @Override
        public void onRenegotiationNeeded() {
            control.execute(automatic::negotiationNeeded);
        }

        @Override
        public void onTrack(RTCRtpTransceiver transceiver) {
            // the application never sees the backend's transceivers, so this
            // handle is disposed immediately
            control.execute(transceiver::dispose);
        }

        @Override
        public void onAddTrack(RTCRtpReceiver receiver, MediaStream[] mediaStreams) {
            control.execute(() -> tracks.added(receiver, mediaStreams));
        }

        @Override
        public void onRemoveTrack(RTCRtpReceiver receiver) {
            control.execute(() -> tracks.removed(receiver));
        }

        @Override
        public void onDataChannel(RTCDataChannel dataChannel) {
            // The channel wrapper is created on the native callback thread, and only its
            // registration moves to the control thread.
            DataChannelImpl channel = new DataChannelImpl(PeerImpl.this, dataChannel);

            control.execute(() -> channels.opened(channel));
        }
    }

    void connectionChanged(RTCPeerConnectionState nativeState) {
        if (closed) {
            return;
        }

        PeerState newState = PeerState.of(nativeState);

        // The volatile state is updated before the event hop, so state() can run ahead of what the
        // handlers have seen.
        state = newState;

        if (recovery != null) {
            recovery.stateChanged(newState);
        }

        // The fallback runs when the event executor rejects the delivery. It still settles
        // whenConnected, so that future does not stay pending once no handler can run.
        events.execute(() -> deliverState(newState), () -> settleConnected(newState));
    }

    private void gatheringChanged(RTCIceGatheringState gatheringState) {
        if (gatheringState == RTCIceGatheringState.COMPLETE) {
            // The negotiation steps learn of the completion even after close. Only the user
            // listener is skipped once the peer is closed.
            steps.gatheringComplete();

            Runnable listener = gatheredListener;

            if (listener != null && !closed) {
                listener.run();
            }
        }
    }

    /** The narrow part of the peer that the operation chain reaches. */
    private final class ChainHost implements OperationChain.Host {

        @Override
        public boolean isClosed() {
            return closed;
        }

        @Override
        public PeerClosedException closedError() {
            return PeerImpl.this.closedError();
        }

        @Override
        public CompletableFuture<Void> rollback() {
            return steps.rollback();
        }

        @Override
        public void abandon() {
            teardown();
        }
    }

    // === teardown =============================================================================

    private void teardown() {
        // Teardown can be reached from closeInternal and from the chain's abandon, so this flag
        // makes it run at most once.
        if (teardownStarted) {
            return;
        }

        teardownStarted = true;

        // from here on, control-thread callbacks see the peer as closed
        closing.set(true);

        closed = true;

        if (recovery != null) {
            recovery.close();
        }

        PeerClosedException error = closedError();

        // reject what is waiting before the connection is torn down under it
        chain.close(error);
        automatic.close();
        steps.close(error);
        channels.closeAll(error);

        for (SenderImpl sender : senders) {
            sender.closeFromPeer();
        }

        senders.clear();

        // release the remote views now, but deliver their end on the event executor later
        List<RemoteTrackImpl> ended = tracks.endAll();

        // A failure in the native close is only reported. The remaining teardown still runs, so
        // the futures always settle.
        try {
            if (connection != null) {
                connection.close();
            }
        }
        catch (Throwable t) {
            rtc.reportError(t);
        }

        state = PeerState.CLOSED;

        rtc.removePeer(this);

        // finish after the work already queued on the control thread
        Runnable finish = () -> finishTeardown(ended, error);
        // The finish step is posted again rather than run inline. Control work queued before the
        // close therefore drains first, and the closedInternal completion orders after it. The
        // rejection path runs the same finish so the futures still settle.
        control.execute(finish, finish);
    }

    private void finishTeardown(List<RemoteTrackImpl> ended, PeerClosedException error) {
        // completed on the control thread, after the work queued before the close
        closedInternal.complete(null);

        // The user-facing end of the peer is delivered on the event lane in a fixed order: track
        // ends, then CLOSED, then the futures, and only then are the handlers cleared, so every
        // handler still sees its final event.
        events.execute(() -> {
            signaling.detach();
            tracks.fireEnded(ended);
            channels.clearDelivered();
            deliverState(PeerState.CLOSED);
            connected.completeExceptionally(error);
            // Completing closedFuture only after deliverState(CLOSED) means a whenClosed
            // continuation observes the CLOSED state already delivered to the state handlers.
            closedFuture.complete(null);
            tracks.clearHandlers();
            channels.clearHandlers();
            stateHandlers.clear();
            errorHandlers.clear();
        }, () -> {
            signaling.detach();
            connected.completeExceptionally(error);
            closedFuture.complete(null);
        });
    }

    private void deliverState(PeerState newState) {
        // A repeated state is not delivered twice, and nothing is delivered after CLOSED, so a
        // late native change queued behind the teardown cannot revive the peer in the handlers'
        // view.
        if (newState == deliveredState || deliveredState == PeerState.CLOSED) {
            return;
        }

        deliveredState = newState;

        stateHandlers.accept(newState);

        // This runs after the handlers have run, so a state handler sees CONNECTED before a
        // whenConnected continuation does. Once the future is settled, a later FAILED does not
        // change it.
        settleConnected(newState);
    }

    private void settleConnected(PeerState newState) {
        if (newState == PeerState.CONNECTED) {
            connected.complete(this);
        }
        else if (newState == PeerState.FAILED) {
            connected.completeExceptionally(
                    new WebRtcException("The connection of " + name + " failed"));
        }
    }

}
