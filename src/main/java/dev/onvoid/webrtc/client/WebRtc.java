package dev.onvoid.webrtc.client;

import dev.onvoid.webrtc.PeerConnectionFactory;
import dev.onvoid.webrtc.media.audio.AudioDeviceModule;
import dev.onvoid.webrtc.media.audio.AudioDeviceModuleBase;

import java.net.http.HttpClient;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.LongSupplier;

/**
 * The WebRTC runtime: it owns the native factory, the threads and the local media, and creates the
 * peers. One runtime serves any number of peers; tracks and peers of one runtime can't be mixed
 * with those of another.
 *
 * <pre>{@code
 * try (WebRtc rtc = WebRtc.builder().audioMode(AudioMode.HEADLESS).build()) {
 *     Peer peer = rtc.createPeer(options);
 * }
 * }</pre>
 *
 * <p>Closing the runtime closes its peers and local tracks and fails the futures still pending
 * with a {@link PeerClosedException}.
 */
public final class WebRtc implements AutoCloseable {

	/** The threads under the control lanes of the peers and the local media; at least two, since a
	 * camera switch waits on the control pool for the peers' lanes. */
	static final int CONTROL_THREADS = 2;

	/** The threads of the event executor the runtime creates. */
	static final int EVENT_THREADS = 2;

	/** The threads under the frame and audio dispatch lanes. */
	static final int FRAME_THREADS = 2;

	/** The limit of each negotiation operation and of a camera switch. */
	static final Duration OPERATION_TIMEOUT = Duration.ofSeconds(10);

	/** The default dispatch buffer of received audio. */
	static final Duration AUDIO_BUFFER = Duration.ofMillis(200);

	private static final System.Logger LOG = System.getLogger(WebRtc.class.getName());

	final PeerConnectionFactory factory;
	final AudioMode audioMode;
	final ScheduledExecutorService timer;
	final ScheduledExecutorService audioPacer;
	/**
	 * A monotonic clock for the workloads, so that changes of the wall clock do not bend the busy
	 * times.
	 */
	final LongSupplier clock = System::nanoTime;
	final Duration operationTimeout = OPERATION_TIMEOUT;
	final Duration audioBuffer = AUDIO_BUFFER;
	final ExecutorService controlPool;
	final Executor eventExecutor;
	final ExecutorService framePool;
	final boolean ownsEventExecutor;
	final Workload controlWork;
	final Workload eventWork;
	final Workload videoWork;
	final Workload audioWork;

	/** The audio module, or {@code null} in {@link AudioMode#HEADLESS}. */
	private final AudioDeviceModuleBase audioModule;
	/** Whether the runtime created the audio module, and so releases it. */
	private final boolean ownsAudioModule;
	private final LocalMediaImpl media;
	/**
	 * Set once by the first close; every later entry point checks it and refuses work from then
	 * on.
	 */
	private final AtomicBoolean closing = new AtomicBoolean();
	/**
	 * Counts unnamed peers only, so the third unnamed peer is "peer-3" even when named peers came
	 * between.
	 */
	private final AtomicInteger peerCount = new AtomicInteger();
	/** Keyed by identity, since peer names need not be unique. */
	private final Set<PeerImpl> peers = ConcurrentHashMap.newKeySet();
	/** The pending public futures, with the event lane to settle each on, if any. */
	private final ConcurrentHashMap<CompletableFuture<?>, Lane> pending = new ConcurrentHashMap<>();
	/** One client for each value of the authorization flag, created on first use. */
	private final HttpClient[] httpClients = new HttpClient[2];

	private WebRtc(Builder builder) {
		audioMode = builder.audioMode;

		// HEADLESS runs with no module at all; only DEVICES creates one, and so only DEVICES
		// releases one.
		switch (audioMode) {
			case DEVICES -> {
				audioModule = new AudioDeviceModule();
				ownsAudioModule = true;
			}
			case CUSTOM -> {
				audioModule = Objects.requireNonNull(builder.audioModule,
						"AudioMode.CUSTOM needs the caller's audio module");
				ownsAudioModule = false;
			}
			default -> {
				audioModule = null;
				ownsAudioModule = false;
			}
		}

		// The factory is built on the module, so the module must outlive it; close disposes them
		// in that order.
		factory = audioModule != null ? new PeerConnectionFactory(audioModule) : new PeerConnectionFactory();

		timer = Executors.newSingleThreadScheduledExecutor(threads("webrtc-client-timer"));
		audioPacer = Executors.newSingleThreadScheduledExecutor(threads("webrtc-client-audio-pacer"));
		controlPool = Executors.newFixedThreadPool(CONTROL_THREADS, threads("webrtc-client-control"));
		framePool = Executors.newFixedThreadPool(FRAME_THREADS, threads("webrtc-client-frames"));
		// A given executor is never shut down here, and load reports zero event threads for it,
		// since its size is unknown.
		ownsEventExecutor = builder.eventExecutor == null;
		eventExecutor = ownsEventExecutor
				? Executors.newFixedThreadPool(EVENT_THREADS, threads("webrtc-client-events"))
				: builder.eventExecutor;

		// One workload per kind of thread, all on the same clock, so their snapshots compare.
		controlWork = new Workload(clock);
		eventWork = new Workload(clock);
		videoWork = new Workload(clock);
		audioWork = new Workload(clock);

		// The media reads the pools and workloads at once, so it is built after them.
		media = new LocalMediaImpl(this, audioModule);
	}

	/**
	 * Starts building a runtime.
	 */
	public static Builder builder() {
		return new Builder();
	}

	/**
	 * Creates a peer and its native connection.
	 *
	 * @throws ConfigurationException if the connection configuration is refused
	 * @throws PeerClosedException if the runtime is closed
	 */
	public Peer createPeer(PeerOptions options) {
		Objects.requireNonNull(options, "options");
		checkOpen();

		String name = options.name != null ? options.name : "peer-" + peerCount.incrementAndGet();
		PeerImpl peer = new PeerImpl(this, options, name);
		// Added before open, so a runtime close that starts meanwhile closes this peer as well.
		peers.add(peer);

		try {
			peer.open();
		}
		catch (RuntimeException | Error e) {
			// The close settles the futures the peer already registered, and forgets the peer.
			peers.remove(peer);
			peer.closeInternal();
			throw e;
		}

		return peer;
	}

	/**
	 * The local media of this runtime: devices, cameras, microphones and pushed media.
	 */
	public LocalMedia media() {
		return media;
	}

	/**
	 * Runs a pre-call check. A closed runtime fails the result.
	 *
	 * @throws IllegalArgumentException if a track of the check was not created by this runtime
	 */
	public CompletableFuture<CallCheckResult> check(CallCheck check) {
		Objects.requireNonNull(check, "check");

		// A closed runtime fails the future rather than throwing, unlike createPeer.
		if (isClosing()) {
			return CompletableFuture.failedFuture(closedError());
		}

		return CallChecker.start(this, check);
	}

	/**
	 * How busy the threads of this runtime are, right now.
	 */
	public LoadStats load() {
		return new LoadStats(controlWork.snapshot(), eventWork.snapshot(), videoWork.snapshot(),
				audioWork.snapshot(), CONTROL_THREADS, ownsEventExecutor ? EVENT_THREADS : 0, FRAME_THREADS);
	}

	/**
	 * Closes the peers and local tracks, fails the pending futures and releases the threads and
	 * the native factory. Closing again does nothing.
	 */
	@Override
	public void close() {
		// Only the first caller tears down; a concurrent second call returns at once, possibly
		// before the teardown ends.
		if (!closing.compareAndSet(false, true)) {
			return;
		}

		// Teardown runs on the control pool, which stays alive until the tracks are released.
		List<CompletableFuture<Void>> peersClosed = new ArrayList<>();

		// A snapshot, so peers that leave the set while closing do not disturb the loop.
		for (PeerImpl peer : new ArrayList<>(peers)) {
			peersClosed.add(peer.closeInternal());
		}

		// Peers first, then the local tracks they may send; both before the pools shut down, since
		// their teardown runs there.
		await(peersClosed);
		await(media.closeAll());

		// One error instance is shared by every pending future.
		PeerClosedException closed = closedError();

		// A copy, since each settled future removes its own entry through the whenComplete of
		// track.
		for (var entry : new ArrayList<>(pending.entrySet())) {
			CompletableFuture<?> future = entry.getKey();
			Runnable settle = () -> future.completeExceptionally(closed);

			if (entry.getValue().lane != null) {
				// Settled on the future's event lane, so the failure reaches the application in
				// the same order as its other events.
				entry.getValue().lane.execute(settle, settle);
			}
			else {
				settle.run();
			}
		}

		media.dispose();

		// Scheduled tasks are dropped at once; the control and frame pools instead finish what is
		// already queued.
		timer.shutdownNow();
		audioPacer.shutdownNow();
		controlPool.shutdown();
		framePool.shutdown();

		if (ownsEventExecutor) {
			((ExecutorService) eventExecutor).shutdown();
		}

		// The factory goes before the audio module it was built on.
		factory.dispose();

		// A module given in CUSTOM mode stays with the caller, who releases it.
		if (ownsAudioModule) {
			audioModule.dispose();
		}
	}

	/**
	 * Passes on an error that the error handler itself raised. Never throws.
	 */
	static void uncaught(Throwable e) {
		try {
			Thread thread = Thread.currentThread();
			thread.getUncaughtExceptionHandler().uncaughtException(thread, e);
		}
		catch (Throwable ignored) {
			// The last resort has nowhere left to report to.
		}
	}

	/**
	 * The error sink of the runtime, for errors no handler of the application takes.
	 */
	void reportError(Throwable e) {
		LOG.log(System.Logger.Level.ERROR, "WebRTC client error", e);
	}

	/**
	 * Registers a pending public future, which the close fails if it is still pending then.
	 *
	 * @param lane the lane to complete it on, or {@code null} to complete it directly
	 */
	void track(CompletableFuture<?> future, SerialExecutor lane) {
		// A finished future needs no entry; close has nothing to fail in it.
		if (future.isDone()) {
			return;
		}

		pending.put(future, new Lane(lane));
		// Registered after the put, so a future that completes in between runs this at once and
		// leaves no entry behind.
		future.whenComplete((value, error) -> pending.remove(future));
	}

	/**
	 * @throws PeerClosedException once the runtime is closing
	 */
	void checkOpen() {
		if (isClosing()) {
			throw closedError();
		}
	}

	boolean isClosing() {
		return closing.get();
	}

	void removePeer(PeerImpl peer) {
		peers.remove(peer);
	}

	/**
	 * The HTTP client for WHIP and WHEP calls.
	 *
	 * @throws RejectedExecutionException once the runtime is closing
	 */
	HttpClient httpClient(boolean withAuthorization) {
		// Checked before creating, so no new client appears once closing has begun.
		if (isClosing()) {
			throw new RejectedExecutionException("The runtime is closed");
		}

		// Index 1 holds the client for calls with authorization, index 0 the other.
		int index = withAuthorization ? 1 : 0;

		// Serializes first use, so each flag value gets exactly one client even under concurrent
		// calls.
		synchronized (httpClients) {
			if (httpClients[index] == null) {
				// A client with an Authenticator drops the Authorization header a request sets, so
				// only calls without explicit credentials get the default Authenticator.
				httpClients[index] = HttpCall.newClient(!withAuthorization);
			}

			return httpClients[index];
		}
	}

	private static PeerClosedException closedError() {
		return new PeerClosedException("The runtime is closed");
	}

	/** Waits for the futures, at most twice the operation timeout in all; failures are ignored. */
	private void await(List<CompletableFuture<Void>> futures) {
		try {
			// Each wait lasts at most 20,000 ms, so the two waits of close take at most 40 s in
			// all.
			CompletableFuture.allOf(futures.toArray(CompletableFuture[]::new))
					.get(OPERATION_TIMEOUT.toMillis() * 2, TimeUnit.MILLISECONDS);
		}
		catch (InterruptedException e) {
			// The interrupt flag is restored for the caller, while close goes on with the next
			// step.
			Thread.currentThread().interrupt();
		}
		catch (Exception e) {
			// A failed or late close goes on with the next step, so the runtime still closes.
		}
	}

	private static ThreadFactory threads(String name) {
		// One counter per factory, so threads are named like "webrtc-client-control-1" and
		// "webrtc-client-control-2".
		AtomicInteger count = new AtomicInteger();

		return task -> {
			Thread thread = new Thread(task, name + "-" + count.incrementAndGet());
			// Daemon threads, so a runtime that is never closed does not keep the JVM alive.
			thread.setDaemon(true);
			return thread;
		};
	}

	/** The lane of a tracked future; a record, since the lane may be {@code null}. */
	private record Lane(SerialExecutor lane) {
	}

	/**
	 * Builds a {@link WebRtc} runtime.
	 */
	public static final class Builder {

		/**
		 * The default needs no module from the caller.
		 */
		private AudioMode audioMode = AudioMode.DEVICES;
		private AudioDeviceModuleBase audioModule;
		private Executor eventExecutor;

		private Builder() {
		}

		/**
		 * How the runtime drives the audio layer; {@link AudioMode#DEVICES} by default.
		 */
		public Builder audioMode(AudioMode audioMode) {
			this.audioMode = Objects.requireNonNull(audioMode, "audioMode");
			return this;
		}

		/**
		 * The caller's own audio layer, required by {@link AudioMode#CUSTOM}.
		 */
		public Builder audioModule(AudioDeviceModuleBase audioModule) {
			// Null is accepted here; only the build in CUSTOM mode refuses it.
			this.audioModule = audioModule;
			return this;
		}

		/**
		 * The executor that runs the application's callbacks. The runtime creates one when none
		 * is given; a given one is not shut down when the runtime closes.
		 */
		public Builder eventExecutor(Executor eventExecutor) {
			// Null lets the runtime create and own its event threads.
			this.eventExecutor = eventExecutor;
			return this;
		}

		/**
		 * Builds the runtime.
		 *
		 * @throws NullPointerException if {@link AudioMode#CUSTOM} has no audio module
		 */
		public WebRtc build() {
			return new WebRtc(this);
		}
	}
}
