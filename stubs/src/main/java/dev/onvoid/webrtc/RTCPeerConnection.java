// Stand-in for the native engine's peer connection: the W3C signaling state machine with pending
// and current descriptions and rollback, ICE gathering and checks over the stand-in network
// (Ice), the data channels and the transceivers, all in this JVM with no sockets.
package dev.onvoid.webrtc;

import dev.onvoid.webrtc.internal.DisposableNativeObject;
import dev.onvoid.webrtc.media.MediaBridge;
import dev.onvoid.webrtc.media.MediaStream;
import dev.onvoid.webrtc.media.MediaStreamTrack;
import dev.onvoid.webrtc.media.MediaType;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

/**
 * A peer connection. Its state is guarded by {@link Ice#LOCK}; its observer is called, in order,
 * on a signaling thread of its own, never while the lock is held.
 */
public class RTCPeerConnection extends DisposableNativeObject {

	private static final AtomicLong SERIALS = new AtomicLong();

	/** The slot of the data section in {@link #slots}. */
	private static final Object DATA = "application";

	final long serial = SERIALS.incrementAndGet();
	final PeerConnectionObserver observer;
	private final ExecutorService thread;
	/** Receives the media, created with the first frame. */
	private ExecutorService mediaThread;
	private final ScheduledFuture<?> ticker;
	private final String fingerprint;
	private final long sessionId = Ice.randomSsrc();
	private int sessionVersion;

	RTCConfiguration config;
	boolean closed;
	RTCSignalingState signalingState = RTCSignalingState.STABLE;
	RTCSessionDescription currentLocal;
	RTCSessionDescription pendingLocal;
	RTCSessionDescription currentRemote;
	RTCSessionDescription pendingRemote;
	RTCIceGatheringState gatheringState = RTCIceGatheringState.NEW;
	RTCPeerConnectionState state = RTCPeerConnectionState.NEW;

	/** The credentials of the applied local description, and those before the pending offer. */
	String localUfrag;
	String localPwd;
	private String previousUfrag;
	private String previousPwd;
	/** The candidates gathered for the current credentials. */
	final List<String> localCandidates = new ArrayList<>();
	String remoteUfrag;
	String remotePwd;
	final List<String> remoteCandidates = new ArrayList<>();
	boolean restartPending;

	/** The connection at the other end of the selected pair, and the candidate types of the pair. */
	RTCPeerConnection peer;
	String localType;
	String remoteType;
	private long connectingSince;
	private long lostSince;
	private boolean tried;

	/** The m= sections in order: a transceiver, or {@link #DATA}. */
	final List<Object> slots = new ArrayList<>();
	/** The slots the pending offer added, removed again by its rollback. */
	private final List<Object> pendingSlots = new ArrayList<>();
	final List<Transceiver> transceivers = new ArrayList<>();
	final List<Channel> channels = new ArrayList<>();
	boolean dataWanted;
	/** The mid of the data section, once it has a slot. */
	private String dataMid;
	private boolean dataReady;
	private boolean sctp;
	/** Data-channel deliveries that wait for a blocked path, in the order sent. */
	private final List<Delivery> waiting = new ArrayList<>();

	long bytesSent;
	long bytesReceived;

	RTCPeerConnection(RTCConfiguration config, PeerConnectionObserver observer) {
		this.config = config;
		this.observer = observer;
		this.fingerprint = fingerprint();
		// Each connection gets its own signaling thread here, whereas the native engine runs one
		// signaling thread per factory and shares it across all of that factory's connections;
		// callbacks from different connections can therefore run at the same time in this stub.
		thread = Executors.newSingleThreadExecutor(task -> {
			Thread t = new Thread(task, "webrtc-stand-in-signaling-" + serial);
			t.setDaemon(true);
			return t;
		});
		// Connection state is re-evaluated by polling on this fixed-delay timer. The native engine
		// drives its checks by sending and answering STUN binding requests over real sockets.
		ticker = Ice.TIMER.scheduleWithFixedDelay(this::tick, Ice.TICK_MILLIS, Ice.TICK_MILLIS,
				TimeUnit.MILLISECONDS);
	}

	// === descriptions =========================================================================

	public void createOffer(RTCOfferOptions options, CreateSessionDescriptionObserver created) {
		RTCSessionDescription offer;

		synchronized (Ice.LOCK) {
			if (closed) {
				fail(created, "The peer connection is closed");
				return;
			}

			// The offer and answer options are never read in this stub, so none of them has an
			// effect. The native engine applies them; for example, an ICE restart requested in the
			// offer options yields new credentials there.
			offer = offer();
		}

		post(() -> created.onSuccess(offer));
	}

	public void createAnswer(RTCAnswerOptions options, CreateSessionDescriptionObserver created) {
		RTCSessionDescription answer;

		synchronized (Ice.LOCK) {
			if (closed || (signalingState != RTCSignalingState.HAVE_REMOTE_OFFER
					&& signalingState != RTCSignalingState.HAVE_LOCAL_PR_ANSWER)) {
				fail(created, "Cannot create an answer in the state " + signalingState);
				return;
			}

			answer = answer();
		}

		post(() -> created.onSuccess(answer));
	}

	/** Creates and applies an offer or an answer, as the signaling state calls for. */
	public void setLocalDescription(SetSessionDescriptionObserver applied) {
		RTCSessionDescription description;

		synchronized (Ice.LOCK) {
			if (closed) {
				fail(applied, "The peer connection is closed");
				return;
			}

			boolean answering = signalingState == RTCSignalingState.HAVE_REMOTE_OFFER
					|| signalingState == RTCSignalingState.HAVE_LOCAL_PR_ANSWER;
			description = answering ? answer() : offer();
		}

		setLocalDescription(description, applied);
	}

	public void setLocalDescription(RTCSessionDescription description, SetSessionDescriptionObserver applied) {
		List<String> gathered = null;
		String error;

		synchronized (Ice.LOCK) {
			error = closed ? "The peer connection is closed" : applyLocal(description);

			if (error == null && description.sdpType != RTCSdpType.ROLLBACK) {
				Sdp.Section transport = Sdp.parse(description.sdp).transport();

				if (transport != null && !transport.ufrag.equals(localUfrag)) {
					// New credentials start a new gathering, before the observer hears of success.
					localUfrag = transport.ufrag;
					localPwd = transport.pwd;
					localCandidates.clear();
					gathered = Ice.gather(this, config, localUfrag);
					gatheringState = RTCIceGatheringState.GATHERING;
				}
			}
		}

		if (error != null) {
			fail(applied, error);
			return;
		}

		post(applied::onSuccess);

		if (gathered != null) {
			gather(gathered);
		}

		afterDescription();
	}

	public void setRemoteDescription(RTCSessionDescription description, SetSessionDescriptionObserver applied) {
		List<Runnable> events = new ArrayList<>();
		String error;

		synchronized (Ice.LOCK) {
			error = closed ? "The peer connection is closed" : applyRemote(description, events);
		}

		if (error != null) {
			fail(applied, error);
			return;
		}

		events.forEach(this::post);
		post(applied::onSuccess);
		afterDescription();
	}

	public RTCSessionDescription getLocalDescription() {
		synchronized (Ice.LOCK) {
			return pendingLocal != null ? pendingLocal : currentLocal;
		}
	}

	public RTCSessionDescription getRemoteDescription() {
		synchronized (Ice.LOCK) {
			return pendingRemote != null ? pendingRemote : currentRemote;
		}
	}

	public RTCSignalingState getSignalingState() {
		synchronized (Ice.LOCK) {
			return signalingState;
		}
	}

	public RTCIceGatheringState getIceGatheringState() {
		synchronized (Ice.LOCK) {
			return gatheringState;
		}
	}

	// === ICE ==================================================================================

	public void addIceCandidate(RTCIceCandidate candidate, AddIceCandidateObserver added) {
		String error = null;

		synchronized (Ice.LOCK) {
			RTCSessionDescription remote = pendingRemote != null ? pendingRemote : currentRemote;

			if (closed) {
				error = "The peer connection is closed";
			}
			else if (remote == null) {
				error = "No remote description was set";
			}
			else if (!candidate.sdp.isEmpty()) {
				List<Sdp.Section> sections = Sdp.parse(remote.sdp).sections;
				boolean known = candidate.sdpMid != null
						? sections.stream().anyMatch(s -> candidate.sdpMid.equals(s.mid))
						: candidate.sdpMLineIndex >= 0 && candidate.sdpMLineIndex < sections.size();
				String ufrag = Ice.token(candidate.sdp, "ufrag");

				if (!known) {
					error = "The candidate names no m= section of the remote description";
				}
				else if (ufrag != null && !ufrag.equals(remoteUfrag)) {
					error = "The candidate's ufrag " + ufrag + " is not the remote one";
				}
				else if (!remoteCandidates.contains(candidate.sdp)) {
					remoteCandidates.add(candidate.sdp);
				}
			}
		}

		if (error != null) {
			String reason = error;
			post(() -> added.onFailure(reason));
		}
		else {
			post(added::onSuccess);
		}
	}

	/** Makes the next offer carry new ICE credentials. */
	public void restartIce() {
		synchronized (Ice.LOCK) {
			restartPending = true;
		}

		updateNegotiationNeeded();
	}

	public RTCConfiguration getConfiguration() {
		synchronized (Ice.LOCK) {
			return Ice.copy(config);
		}
	}

	/**
	 * @throws IllegalArgumentException for an unusable ICE server
	 */
	public void setConfiguration(RTCConfiguration configuration) {
		if (!Ice.valid(configuration)) {
			throw new IllegalArgumentException("Invalid ICE servers in the configuration");
		}

		synchronized (Ice.LOCK) {
			config = Ice.copy(configuration);
		}
	}

	// === tracks ===============================================================================

	/** Sends a track; {@code null} if refused. */
	public RTCRtpSender addTrack(MediaStreamTrack track, List<String> streamIds) {
		Transceiver transceiver = null;
		MediaType kind = "audio".equals(track.getKind()) ? MediaType.AUDIO : MediaType.VIDEO;

		synchronized (Ice.LOCK) {
			if (closed) {
				return null;
			}

			for (Transceiver t : transceivers) {
				if (t.track != null && MediaBridge.sameCore(t.track, track)) {
					return null;
				}
			}

			for (Transceiver t : transceivers) {
				// A transceiver that never sent is reused, as JSEP says.
				if (t.kind == kind && !t.stopped && t.track == null && !t.senderUsed) {
					transceiver = t;
					t.direction = Transceiver.direction(true, Transceiver.receives(t.direction));
					break;
				}
			}

			if (transceiver == null) {
				transceiver = new Transceiver(this, kind, RTCRtpTransceiverDirection.SEND_RECV);
				transceivers.add(transceiver);
			}

			transceiver.track = track;
			transceiver.senderUsed = true;
			transceiver.streamIds = new ArrayList<>(streamIds);
			transceiver.msidTrackId = track.getId();
			transceiver.msidChanged = true;
		}

		Media.update(transceiver);
		updateNegotiationNeeded();
		return new RTCRtpSender(transceiver);
	}

	public RTCRtpTransceiver addTransceiver(MediaStreamTrack track, RTCRtpTransceiverInit init) {
		MediaType kind = "audio".equals(track.getKind()) ? MediaType.AUDIO : MediaType.VIDEO;
		Transceiver transceiver = addTransceiver(kind, init, track);
		Media.update(transceiver);
		updateNegotiationNeeded();
		return new RTCRtpTransceiver(transceiver);
	}

	public RTCRtpTransceiver addTransceiver(MediaType kind, RTCRtpTransceiverInit init) {
		Transceiver transceiver = addTransceiver(kind, init, null);
		updateNegotiationNeeded();
		return new RTCRtpTransceiver(transceiver);
	}

	public void removeTrack(RTCRtpSender sender) {
		Transceiver t = sender.model;

		synchronized (Ice.LOCK) {
			if (closed || t.track == null) {
				return;
			}

			t.track = null;
			t.direction = Transceiver.direction(false, Transceiver.receives(t.direction));
		}

		Media.update(t);
		updateNegotiationNeeded();
	}

	public RTCRtpTransceiver[] getTransceivers() {
		synchronized (Ice.LOCK) {
			return transceivers.stream().map(RTCRtpTransceiver::new).toArray(RTCRtpTransceiver[]::new);
		}
	}

	// === data channels ========================================================================

	/** Creates a data channel; {@code null} if refused. */
	public RTCDataChannel createDataChannel(String label, RTCDataChannelInit init) {
		boolean first;
		Channel channel;

		synchronized (Ice.LOCK) {
			if (closed || (init.maxRetransmits >= 0 && init.maxPacketLifeTime >= 0)
					|| (init.negotiated && (init.id < 0 || init.id > 65534))) {
				return null;
			}

			channel = new Channel(this, label, init);
			channels.add(channel);
			first = !dataWanted;
			dataWanted = true;

			if (sctp) {
				open(channel);
			}
		}

		if (first) {
			updateNegotiationNeeded();
		}

		return new RTCDataChannel(channel);
	}

	// === stats and close ======================================================================

	public void getStats(RTCStatsCollectorCallback callback) {
		synchronized (Ice.LOCK) {
			if (closed) {
				throw new IllegalStateException("The peer connection is closed");
			}
		}

		post(() -> callback.onStatsDelivered(Stats.report(this)));
	}

	/** Ends everything at once; the observer hears nothing more. */
	@Override
	public void close() {
		synchronized (Ice.LOCK) {
			if (closed) {
				return;
			}

			closed = true;
			state = RTCPeerConnectionState.CLOSED;
			signalingState = RTCSignalingState.CLOSED;
			// Only what waits for a blocked path is dropped; the rest still arrives, before the closes below.
			waiting.removeIf(delivery -> Ice.blocked(this, delivery.target()));

			if (!waiting.isEmpty()) {
				transmit(this::deliverWaiting);
			}

			for (Channel channel : channels) {
				Channel target = channel.remote;
				channel.state = RTCDataChannelState.CLOSED;
				channel.remote = null;

				if (target != null) {
					// After the messages already queued, so they arrive first.
					transmit(target::remoteClosed);
				}
			}

			for (Transceiver t : transceivers) {
				t.stopped = true;
			}
		}

		for (Transceiver t : transceivers) {
			Media.update(t);
			// The engine's own wrapper of the remote track; the ones handed out stay usable.
			t.receiverTrack.dispose();
		}

		ticker.cancel(false);
		Ice.forget(this);
		thread.shutdown();

		synchronized (Ice.LOCK) {
			if (mediaThread != null) {
				mediaThread.shutdown();
			}
		}

		released();
	}

	// === internals ============================================================================

	/** Runs a callback on the signaling thread unless the connection is closed by then. */
	void post(Runnable task) {
		transmit(() -> callback(task));
	}

	/** Runs the task on the connection's media thread, unless it is closed. */
	void media(Runnable task) {
		ExecutorService media;

		synchronized (Ice.LOCK) {
			if (closed) {
				return;
			}

			if (mediaThread == null) {
				mediaThread = Executors.newSingleThreadExecutor(t -> {
					Thread thread = new Thread(t, "webrtc-stand-in-media-" + serial);
					thread.setDaemon(true);
					return thread;
				});
			}

			media = mediaThread;
		}

		try {
			media.execute(task);
		}
		catch (RejectedExecutionException e) {
			// Closed meanwhile.
		}
	}

	/** Runs the task on the signaling thread, also once the connection is closed. */
	void transmit(Runnable task) {
		try {
			thread.execute(task);
		}
		catch (RejectedExecutionException e) {
			// The connection is closed and its thread gone.
		}
	}

	/**
	 * Carries a data-channel delivery to the target now, or once the path is no longer blocked;
	 * signaling thread only.
	 */
	void carry(RTCPeerConnection target, Runnable task) {
		synchronized (Ice.LOCK) {
			waiting.add(new Delivery(target, task));
		}

		deliverWaiting();
	}

	/** Runs the waiting deliveries in order while their path is not blocked; signaling thread only. */
	private void deliverWaiting() {
		while (true) {
			Delivery next;

			synchronized (Ice.LOCK) {
				if (waiting.isEmpty() || Ice.blocked(this, waiting.get(0).target())) {
					return;
				}

				next = waiting.remove(0);
			}

			next.task().run();
		}
	}

	/** Runs a callback at once unless the connection is closed. */
	void callback(Runnable task) {
		synchronized (Ice.LOCK) {
			if (closed) {
				return;
			}
		}

		task.run();
	}

	/** Fires negotiation-needed if the connection is stable and has unnegotiated changes. */
	void updateNegotiationNeeded() {
		synchronized (Ice.LOCK) {
			if (closed || signalingState != RTCSignalingState.STABLE || !negotiationNeeded()) {
				return;
			}
		}

		post(observer::onRenegotiationNeeded);
	}

	void stop(Transceiver t) {
		synchronized (Ice.LOCK) {
			if (t.stopped) {
				return;
			}

			t.stopped = true;
		}

		Media.update(t);
		updateNegotiationNeeded();
	}

	private Transceiver addTransceiver(MediaType kind, RTCRtpTransceiverInit init, MediaStreamTrack track) {
		synchronized (Ice.LOCK) {
			Transceiver transceiver = new Transceiver(this, kind, init.direction);
			transceiver.track = track;
			transceiver.senderUsed = track != null;
			transceiver.streamIds = new ArrayList<>(init.streamIds);
			transceiver.msidTrackId = track != null ? track.getId() : transceiver.msidTrackId;

			for (RTCRtpEncodingParameters encoding : init.sendEncodings) {
				transceiver.encodings.add(RTCRtpSender.copy(encoding));
			}

			transceivers.add(transceiver);
			return transceiver;
		}
	}

	private boolean negotiationNeeded() {
		if (restartPending || (dataWanted && !slots.contains(DATA))) {
			return true;
		}

		Sdp local = currentLocal != null ? Sdp.parse(currentLocal.sdp) : null;

		for (Transceiver t : transceivers) {
			if (t.mid == null ? !t.stopped : t.codecsChanged || t.msidChanged
					|| (t.stopped ? local != null && open(local, t.mid) : t.direction != t.negotiatedDirection)) {
				return true;
			}
		}

		return false;
	}

	private static boolean open(Sdp sdp, String mid) {
		return sdp.sections.stream().anyMatch(s -> mid.equals(s.mid) && s.open());
	}

	/** Applies a local description; returns an error or {@code null}. */
	private String applyLocal(RTCSessionDescription description) {
		RTCSignalingState before = signalingState;

		switch (description.sdpType) {
			case OFFER -> {
				if (before != RTCSignalingState.STABLE && before != RTCSignalingState.HAVE_LOCAL_OFFER) {
					return "Cannot set a local offer in the state " + before;
				}

				Sdp sdp = parseOrNull(description.sdp);

				if (sdp == null) {
					return "The local offer is not a valid description";
				}

				if (before == RTCSignalingState.STABLE) {
					previousUfrag = localUfrag;
					previousPwd = localPwd;
				}

				assignOfferedMids(sdp);
				pendingLocal = description;
				signalingState = RTCSignalingState.HAVE_LOCAL_OFFER;
				restartPending = false;
				included(sdp);
			}
			case ANSWER, PR_ANSWER -> {
				if (before != RTCSignalingState.HAVE_REMOTE_OFFER && before != RTCSignalingState.HAVE_LOCAL_PR_ANSWER) {
					return "Cannot set a local answer in the state " + before;
				}

				Sdp sdp = parseOrNull(description.sdp);

				if (sdp == null || sdp.sections.size() != Sdp.parse(pendingRemote.sdp).sections.size()) {
					return "The local answer does not match the remote offer";
				}

				included(sdp);

				if (description.sdpType == RTCSdpType.PR_ANSWER) {
					pendingLocal = description;
					signalingState = RTCSignalingState.HAVE_LOCAL_PR_ANSWER;
				}
				else {
					stable(description, pendingRemote);
				}
			}
			case ROLLBACK -> {
				if (before != RTCSignalingState.HAVE_LOCAL_OFFER && before != RTCSignalingState.HAVE_REMOTE_PR_ANSWER) {
					return "Cannot roll back a local description in the state " + before;
				}

				rollbackLocal();
			}
		}

		return null;
	}

	/** Applies a remote description and collects its track events; returns an error or {@code null}. */
	private String applyRemote(RTCSessionDescription description, List<Runnable> events) {
		RTCSignalingState before = signalingState;

		if (description.sdpType == RTCSdpType.ROLLBACK) {
			if (before != RTCSignalingState.HAVE_REMOTE_OFFER && before != RTCSignalingState.HAVE_LOCAL_PR_ANSWER) {
				return "Cannot roll back a remote description in the state " + before;
			}

			// The transceivers the offer created go, and the reused ones lose the mids it gave them.
			for (Object slot : pendingSlots) {
				slots.remove(slot);

				if (slot instanceof Transceiver t) {
					t.mid = null;

					if (t.fromRemoteOffer) {
						transceivers.remove(t);
					}
				}
			}

			pendingSlots.clear();
			pendingRemote = null;
			signalingState = RTCSignalingState.STABLE;
			return null;
		}

		Sdp sdp = parseOrNull(description.sdp);

		if (sdp == null) {
			return "The remote description is not valid: it needs v=, well formed m= lines and ICE credentials";
		}

		if (description.sdpType == RTCSdpType.OFFER) {
			if (before == RTCSignalingState.HAVE_LOCAL_OFFER && config.enableImplicitRollback) {
				rollbackLocal();
			}
			else if (before != RTCSignalingState.STABLE && before != RTCSignalingState.HAVE_REMOTE_OFFER) {
				return "Cannot set a remote offer in the state " + before;
			}

			String error = associate(sdp);

			if (error != null) {
				return error;
			}

			pendingRemote = description;
			signalingState = RTCSignalingState.HAVE_REMOTE_OFFER;
		}
		else {
			if (before != RTCSignalingState.HAVE_LOCAL_OFFER && before != RTCSignalingState.HAVE_REMOTE_PR_ANSWER) {
				return "Cannot set a remote answer in the state " + before;
			}

			if (sdp.sections.size() != Sdp.parse(pendingLocal.sdp).sections.size()) {
				return "The remote answer does not match the local offer";
			}

			if (description.sdpType == RTCSdpType.PR_ANSWER) {
				pendingRemote = description;
				signalingState = RTCSignalingState.HAVE_REMOTE_PR_ANSWER;
			}
			else {
				stable(pendingLocal, description);
			}
		}

		Sdp.Section transport = sdp.transport();

		if (transport != null && !transport.ufrag.equals(remoteUfrag)) {
			remoteUfrag = transport.ufrag;
			remotePwd = transport.pwd;
			remoteCandidates.clear();
		}

		for (String candidate : sdp.candidates()) {
			String ufrag = Ice.token(candidate, "ufrag");

			if ((ufrag == null || ufrag.equals(remoteUfrag)) && !remoteCandidates.contains(candidate)) {
				remoteCandidates.add(candidate);
			}
		}

		remoteTracks(sdp, events);
		return null;
	}

	/** Matches the sections of a remote offer with transceivers, creating those missing. */
	private String associate(Sdp sdp) {
		pendingSlots.clear();

		for (Sdp.Section section : sdp.sections) {
			Object slot = slot(section.mid);

			if (section.kind.equals("application")) {
				if (slot == null) {
					dataMid = section.mid;
					slots.add(DATA);
					pendingSlots.add(DATA);
				}
				else if (slot != DATA) {
					return "The section " + section.mid + " changed its kind";
				}

				continue;
			}

			MediaType kind = section.kind.equals("audio") ? MediaType.AUDIO : MediaType.VIDEO;

			if (slot == null) {
				Transceiver reused = null;

				for (Transceiver t : transceivers) {
					if (t.mid == null && t.kind == kind && !t.stopped && t.senderUsed) {
						reused = t;
						break;
					}
				}

				if (reused == null) {
					reused = new Transceiver(this, kind, RTCRtpTransceiverDirection.RECV_ONLY);
					reused.fromRemoteOffer = true;
					transceivers.add(reused);
				}

				reused.mid = section.mid;
				slots.add(reused);
				pendingSlots.add(reused);
			}
			else if (slot == DATA || ((Transceiver) slot).kind != kind) {
				return "The section " + section.mid + " changed its kind";
			}

			if (!section.open()) {
				((Transceiver) slot(section.mid)).stopped = true;
			}
		}

		return null;
	}

	/** Fires the track events of the sections whose remote sending started or stopped. */
	private void remoteTracks(Sdp sdp, List<Runnable> events) {
		for (Sdp.Section section : sdp.sections) {
			if (!(slot(section.mid) instanceof Transceiver t)) {
				continue;
			}

			t.remotePayloadTypes = section.payloadTypes;
			t.remoteSsrc = section.ssrc;

			if (section.sends() && !t.stopped && !t.receiving) {
				t.receiving = true;
				t.remoteStreamIds = new ArrayList<>();

				for (String[] msid : section.msids) {
					t.remoteStreamIds.add(msid[0]);
				}

				if (!section.msids.isEmpty() && !section.msids.get(0)[1].equals(t.receiverTrack.getId())) {
					t.receiverTrack.dispose();
					t.receiverTrack = t.newReceiverTrack(section.msids.get(0)[1]);
				}

				MediaStream[] streams = t.remoteStreamIds.stream().filter(id -> !id.equals("-"))
						.map(MediaBridge::newStream).toArray(MediaStream[]::new);
				events.add(() -> observer.onTrack(new RTCRtpTransceiver(t)));
				events.add(() -> observer.onAddTrack(new RTCRtpReceiver(t), streams));
			}
			else if (t.receiving && (!section.sends() || t.stopped)) {
				t.receiving = false;
				events.add(() -> observer.onRemoveTrack(new RTCRtpReceiver(t)));
			}
		}
	}

	/** Reached STABLE through an answer: the negotiated directions and the data section. */
	private void stable(RTCSessionDescription local, RTCSessionDescription remote) {
		currentLocal = local;
		currentRemote = remote;
		pendingLocal = null;
		pendingRemote = null;
		signalingState = RTCSignalingState.STABLE;
		pendingSlots.clear();
		List<Sdp.Section> locals = Sdp.parse(local.sdp).sections;
		List<Sdp.Section> remotes = Sdp.parse(remote.sdp).sections;

		for (int i = 0; i < locals.size() && i < remotes.size(); i++) {
			Sdp.Section l = locals.get(i);
			Sdp.Section r = remotes.get(i);
			Object slot = slot(l.mid);

			if (slot == DATA) {
				dataReady = l.open() && r.open();
			}
			else if (slot instanceof Transceiver t) {
				t.currentDirection = Transceiver.direction(l.sends() && r.receives(), l.receives() && r.sends());
				Sdp.Section answer = currentLocal.sdpType == RTCSdpType.ANSWER ? l : r;
				t.sendMime = null;

				for (int pt : answer.payloadTypes) {
					RTCRtpCodecCapability codec = PeerConnectionFactory.codec(pt);

					if (codec != null && PeerConnectionFactory.isMedia(codec)) {
						t.sendMime = codec.getMimeType();
						break;
					}
				}

				if (!l.open() || !r.open()) {
					t.stopped = true;
				}
			}
		}
	}

	private void rollbackLocal() {
		for (Object slot : pendingSlots) {
			slots.remove(slot);

			if (slot instanceof Transceiver t) {
				t.mid = null;
			}
		}

		pendingSlots.clear();
		pendingLocal = null;
		signalingState = RTCSignalingState.STABLE;

		if (previousUfrag != null && !previousUfrag.equals(localUfrag)) {
			localUfrag = previousUfrag;
			localPwd = previousPwd;
			localCandidates.clear();
			localCandidates.addAll(Ice.gather(this, config, localUfrag));
		}
	}

	/** Marks what a local description includes as negotiated. */
	private void included(Sdp sdp) {
		for (Sdp.Section section : sdp.sections) {
			if (slot(section.mid) instanceof Transceiver t) {
				t.negotiatedDirection = t.direction;
				t.codecsChanged = false;
				t.msidChanged = false;
			}
		}
	}

	/** Gives the sections a local offer added their mids, in the order the offer was written. */
	private void assignOfferedMids(Sdp sdp) {
		List<Object> fresh = unassigned();

		for (Sdp.Section section : sdp.sections) {
			if (slot(section.mid) == null && !fresh.isEmpty()) {
				Object slot = fresh.remove(0);

				if (slot instanceof Transceiver t) {
					t.mid = section.mid;
				}
				else {
					dataMid = section.mid;
				}

				slots.add(slot);
				pendingSlots.add(slot);
			}
		}
	}

	/** The transceivers and data section an offer adds, in the order it writes them. */
	private List<Object> unassigned() {
		List<Object> fresh = new ArrayList<>();

		for (Transceiver t : transceivers) {
			if (t.mid == null && !t.stopped) {
				fresh.add(t);
			}
		}

		if (dataWanted && !slots.contains(DATA)) {
			fresh.add(DATA);
		}

		return fresh;
	}

	private Object slot(String mid) {
		for (Object slot : slots) {
			if (mid != null && mid.equals(slot == DATA ? dataMid : ((Transceiver) slot).mid)) {
				return slot;
			}
		}

		return null;
	}

	private RTCSessionDescription offer() {
		String ufrag = localUfrag;
		String pwd = localPwd;

		if (restartPending || ufrag == null) {
			ufrag = Ice.random(4);
			pwd = Ice.random(24);
		}

		List<Object> sections = new ArrayList<>(slots);
		int next = nextMid();

		for (Object slot : unassigned()) {
			sections.add(slot);
		}

		StringBuilder out = header();
		List<String> mids = new ArrayList<>();
		List<String> written = new ArrayList<>();

		for (Object slot : sections) {
			String mid = slot == DATA ? (slots.contains(DATA) ? dataMid : null) : ((Transceiver) slot).mid;

			if (mid == null) {
				mid = String.valueOf(next++);
			}

			written.add(mid);
			boolean open = slot == DATA || !((Transceiver) slot).stopped;

			if (open) {
				mids.add(mid);
			}
		}

		bundle(out, mids);
		boolean first = true;

		for (int i = 0; i < sections.size(); i++) {
			Object slot = sections.get(i);
			String mid = written.get(i);
			boolean open = mids.contains(mid);
			List<String> candidates = open && first && ufrag.equals(localUfrag) ? localCandidates : List.of();
			first &= !open;

			if (slot == DATA) {
				data(out, mid, ufrag, pwd, "actpass", candidates);
			}
			else {
				Transceiver t = (Transceiver) slot;
				media(out, t, mid, open, t.direction, t.offeredCodecs(), ufrag, pwd, "actpass", candidates);
			}
		}

		return new RTCSessionDescription(RTCSdpType.OFFER, out.toString());
	}

	private RTCSessionDescription answer() {
		Sdp remote = Sdp.parse(pendingRemote.sdp);
		String ufrag = localUfrag;
		String pwd = localPwd;
		Sdp.Section transport = remote.transport();
		Sdp.Section current = currentRemote != null ? Sdp.parse(currentRemote.sdp).transport() : null;
		String previous = current != null ? current.ufrag : null;

		if (ufrag == null || (transport != null && previous != null && !previous.equals(transport.ufrag))) {
			ufrag = Ice.random(4);
			pwd = Ice.random(24);
		}

		StringBuilder out = header();
		List<String> mids = new ArrayList<>();

		for (Sdp.Section section : remote.sections) {
			Object slot = slot(section.mid);

			if (section.open() && !(slot instanceof Transceiver t && t.stopped)) {
				mids.add(section.mid);
			}
		}

		bundle(out, mids);
		boolean first = true;

		for (Sdp.Section section : remote.sections) {
			Object slot = slot(section.mid);
			boolean open = mids.contains(section.mid);
			List<String> candidates = open && first && ufrag.equals(localUfrag) ? localCandidates : List.of();
			first &= !open;

			if (slot == DATA) {
				data(out, section.mid, ufrag, pwd, "active", candidates);
				continue;
			}

			Transceiver t = (Transceiver) slot;
			boolean send = section.receives() && Transceiver.sends(t.direction) && t.track != null;
			boolean receive = section.sends() && Transceiver.receives(t.direction);
			List<RTCRtpCodecCapability> codecs = new ArrayList<>();

			for (RTCRtpCodecCapability codec : t.offeredCodecs()) {
				// Codecs are matched on payload type number alone, and each codec has one fixed
				// number in this stub. The native engine matches a remote offer's codecs by name,
				// clock rate and parameters, so an offer that numbers them differently still
				// negotiates there.
				if (section.payloadTypes.contains(PeerConnectionFactory.payloadType(codec))) {
					codecs.add(codec);
				}
			}

			media(out, t, section.mid, open, Transceiver.direction(send, receive), codecs, ufrag, pwd,
					"active", candidates);
		}

		return new RTCSessionDescription(RTCSdpType.ANSWER, out.toString());
	}

	private int nextMid() {
		int next = 0;

		for (Object slot : slots) {
			String mid = slot == DATA ? dataMid : ((Transceiver) slot).mid;

			try {
				next = Math.max(next, Integer.parseInt(mid) + 1);
			}
			catch (NumberFormatException e) {
				next = Math.max(next, slots.size());
			}
		}

		return next;
	}

	private StringBuilder header() {
		return new StringBuilder("v=0\r\no=- ").append(sessionId).append(' ').append(++sessionVersion)
				.append(" IN IP4 127.0.0.1\r\ns=-\r\nt=0 0\r\n");
	}

	private static void bundle(StringBuilder out, List<String> mids) {
		if (!mids.isEmpty()) {
			out.append("a=group:BUNDLE ").append(String.join(" ", mids)).append("\r\n");
		}

		out.append("a=ice-options:trickle\r\na=msid-semantic: WMS *\r\n");
	}

	private void transport(StringBuilder out, String mid, String ufrag, String pwd, String setup) {
		out.append("c=IN IP4 0.0.0.0\r\na=mid:").append(mid).append("\r\na=ice-ufrag:").append(ufrag)
				.append("\r\na=ice-pwd:").append(pwd).append("\r\na=ice-options:trickle\r\n")
				.append("a=fingerprint:sha-256 ").append(fingerprint).append("\r\na=setup:").append(setup)
				.append("\r\n");
	}

	private void data(StringBuilder out, String mid, String ufrag, String pwd, String setup, List<String> candidates) {
		out.append("m=application 9 UDP/DTLS/SCTP webrtc-datachannel\r\n");
		transport(out, mid, ufrag, pwd, setup);
		out.append("a=sctp-port:5000\r\na=max-message-size:").append(Channel.MAX_MESSAGE_SIZE).append("\r\n");
		candidates.forEach(c -> out.append("a=").append(c).append("\r\n"));
	}

	private void media(StringBuilder out, Transceiver t, String mid, boolean open,
			RTCRtpTransceiverDirection direction, List<RTCRtpCodecCapability> codecs, String ufrag,
			String pwd, String setup, List<String> candidates) {
		out.append("m=").append(t.kindName()).append(open ? " 9" : " 0").append(" UDP/TLS/RTP/SAVPF");

		for (RTCRtpCodecCapability codec : codecs) {
			out.append(' ').append(PeerConnectionFactory.payloadType(codec));
		}

		out.append("\r\n");
		transport(out, mid, ufrag, pwd, setup);
		out.append("a=").append(open ? Transceiver.sdpName(direction) : "inactive").append("\r\n");
		out.append("a=rtcp-mux\r\na=rtcp-rsize\r\n");

		if (open && Transceiver.sends(direction)) {
			for (String stream : t.streamIds.isEmpty() ? List.of("-") : t.streamIds) {
				out.append("a=msid:").append(stream).append(' ').append(t.msidTrackId).append("\r\n");
			}
		}

		String primaryPayloadType = null;

		for (RTCRtpCodecCapability codec : codecs) {
			int pt = PeerConnectionFactory.payloadType(codec);
			out.append("a=rtpmap:").append(pt).append(' ').append(codec.getName()).append('/')
					.append(codec.getClockRate());

			if (codec.getChannels() != null && codec.getChannels() > 1) {
				out.append('/').append(codec.getChannels());
			}

			out.append("\r\n");

			// Only the first codec listed gets an apt pairing for rtx here. The native engine
			// offers a separate rtx payload type for each video codec, each pointing back to its
			// own codec.
			if (codec.getName().equals("rtx") && primaryPayloadType != null) {
				out.append("a=fmtp:").append(pt).append(" apt=").append(primaryPayloadType).append("\r\n");
			}
			else if (!codec.getSDPFmtp().isEmpty()) {
				StringBuilder fmtp = new StringBuilder();
				codec.getSDPFmtp().forEach((k, v) -> fmtp.append(fmtp.length() > 0 ? ";" : "").append(k).append('=').append(v));
				out.append("a=fmtp:").append(pt).append(' ').append(fmtp).append("\r\n");
			}

			if (primaryPayloadType == null) {
				primaryPayloadType = String.valueOf(pt);
			}
		}

		if (open && !t.encodings.isEmpty() && t.encodings.get(0).rid != null) {
			List<String> rids = new ArrayList<>();

			for (RTCRtpEncodingParameters encoding : t.encodings) {
				out.append("a=rid:").append(encoding.rid).append(" send\r\n");
				rids.add(encoding.rid);
			}

			out.append("a=simulcast:send ").append(String.join(";", rids)).append("\r\n");
		}

		// The CNAME is the same fixed text on every connection and transceiver. The native engine
		// generates a random CNAME for each connection.
		out.append("a=ssrc:").append(t.ssrc).append(" cname:stand-in").append("\r\n");
		candidates.forEach(c -> out.append("a=").append(c).append("\r\n"));
	}

	/** Emits the gathered candidates and the end of the gathering, in order. */
	private void gather(List<String> gathered) {
		String ufrag = localUfrag;
		post(() -> observer.onIceGatheringChange(RTCIceGatheringState.GATHERING));

		for (String candidate : gathered) {
			post(() -> {
				RTCIceCandidate emitted;

				synchronized (Ice.LOCK) {
					if (!ufrag.equals(localUfrag)) {
						return;
					}

					localCandidates.add(candidate);
					pendingLocal = withCandidate(pendingLocal, candidate);
					currentLocal = withCandidate(currentLocal, candidate);
					RTCSessionDescription local = pendingLocal != null ? pendingLocal : currentLocal;
					Sdp sdp = Sdp.parse(local.sdp);
					Sdp.Section transport = sdp.transport();
					emitted = new RTCIceCandidate(transport.mid, sdp.sections.indexOf(transport), candidate);
				}

				observer.onIceCandidate(emitted);
			});
		}

		post(() -> {
			synchronized (Ice.LOCK) {
				if (!ufrag.equals(localUfrag)) {
					return;
				}

				gatheringState = RTCIceGatheringState.COMPLETE;
			}

			observer.onIceGatheringChange(RTCIceGatheringState.COMPLETE);
		});
	}

	private RTCSessionDescription withCandidate(RTCSessionDescription description, String candidate) {
		if (description == null) {
			return null;
		}

		Sdp.Section transport = Sdp.parse(description.sdp).transport();

		if (transport == null || !transport.ufrag.equals(localUfrag) || description.sdp.contains(candidate)) {
			return description;
		}

		return new RTCSessionDescription(description.sdpType, Sdp.withCandidate(description.sdp, candidate));
	}

	private void afterDescription() {
		List<Transceiver> all;

		synchronized (Ice.LOCK) {
			all = new ArrayList<>(transceivers);
		}

		all.forEach(Media::update);
		updateNegotiationNeeded();
		Ice.TIMER.execute(this::tick);
	}

	/** The connectivity checks, consent and connection states; runs on the ICE timer. */
	private void tick() {
		List<Runnable> events = new ArrayList<>();

		synchronized (Ice.LOCK) {
			if (closed || localUfrag == null || remoteUfrag == null) {
				return;
			}

			long now = System.nanoTime();
			RTCPeerConnectionState before = state;

			if (state == RTCPeerConnectionState.NEW) {
				state = RTCPeerConnectionState.CONNECTING;
				connectingSince = now;
				events.add(() -> observer.onConnectionChange(RTCPeerConnectionState.CONNECTING));
				before = state;
			}

			if (peer == null || !valid(peer)) {
				peer = null;

				for (String candidate : remoteCandidates) {
					// A remote candidate is resolved to another connection in this JVM rather than
					// being probed over the network as the native engine does. Among the reachable
					// ones, the lowest rank of candidate type wins, host before srflx, prflx and
					// relay.
					Ice.Endpoint endpoint = Ice.resolve(candidate);
					tried |= !localCandidates.isEmpty();

					if (endpoint != null && endpoint.ufrag().equals(endpoint.connection().localUfrag)
							&& valid(endpoint.connection())
							&& (peer == null || rank(endpoint.type()) < rank(remoteType))) {
						peer = endpoint.connection();
						remoteType = endpoint.type();
					}
				}

				if (peer != null) {
					localType = bestType(this);

					// The other side learns this one as peer reflexive, if it did not know it.
					if (peer.peer != this || !peer.valid(this)) {
						peer.peer = this;
						peer.localType = bestType(peer);
						peer.remoteType = localType;
					}
				}
			}

			if (peer != null) {
				lostSince = 0;
				state = RTCPeerConnectionState.CONNECTED;
			}
			else if (state == RTCPeerConnectionState.CONNECTED || state == RTCPeerConnectionState.DISCONNECTED) {
				lostSince = lostSince == 0 ? now : lostSince;
				long lost = now - lostSince;

				if (lost >= Ice.failedTimeout.toNanos()) {
					state = RTCPeerConnectionState.FAILED;
				}
				else if (lost >= Ice.consentTimeout.toNanos()) {
					state = RTCPeerConnectionState.DISCONNECTED;
				}
			}
			else if (state == RTCPeerConnectionState.CONNECTING && tried
					&& now - connectingSince >= Ice.failTimeout.toNanos()) {
				state = RTCPeerConnectionState.FAILED;
			}

			if (state != before) {
				RTCPeerConnectionState changed = state;
				events.add(() -> observer.onConnectionChange(changed));
			}

			if (!waiting.isEmpty()) {
				transmit(this::deliverWaiting);
			}

			// The state change is posted before the channels open, so a connection is connected first.
			events.forEach(this::post);

			if (state == RTCPeerConnectionState.CONNECTED && !sctp && dataReady && peer.state == RTCPeerConnectionState.CONNECTED
					&& peer.dataReady && !peer.sctp) {
				sctp = true;
				peer.sctp = true;
				channels.forEach(this::open);
				peer.channels.forEach(peer::open);
			}
		}
	}

	/** Whether the other connection answers this one's checks now. */
	private boolean valid(RTCPeerConnection other) {
		return !other.closed && other != this && other.localUfrag != null
				&& other.localUfrag.equals(remoteUfrag) && other.localPwd.equals(remotePwd)
				&& localUfrag.equals(other.remoteUfrag) && !localCandidates.isEmpty()
				&& !other.localCandidates.isEmpty() && !Ice.blocked(this, other);
	}

	private static String bestType(RTCPeerConnection connection) {
		String best = null;

		for (String candidate : connection.localCandidates) {
			String type = Ice.token(candidate, "typ");

			if (best == null || rank(type) < rank(best)) {
				best = type;
			}
		}

		return best;
	}

	private static int rank(String type) {
		return type == null ? 9 : List.of("host", "srflx", "prflx", "relay").indexOf(type);
	}

	/** Opens a channel over the association; the other side hears of an in-band one. */
	private void open(Channel channel) {
		if (channel.state != RTCDataChannelState.CONNECTING || peer == null) {
			return;
		}

		if (channel.init.negotiated) {
			for (Channel other : peer.channels) {
				if (other.init.negotiated && other.id == channel.id) {
					channel.remote = other;
					other.remote = channel;
				}
			}
		}
		else {
			channel.id = channelId();
			Channel remote = new Channel(peer, channel.label, channel.init);
			remote.id = channel.id;
			remote.state = RTCDataChannelState.OPEN;
			remote.remote = channel;
			channel.remote = remote;
			peer.channels.add(remote);
			RTCPeerConnection other = peer;
			other.post(() -> other.observer.onDataChannel(new RTCDataChannel(remote)));
		}

		channel.state = RTCDataChannelState.OPEN;
		post(channel::stateChanged);
	}

	/** The lowest free stream id of this side's parity: even for the older connection. */
	private int channelId() {
		// The parity of the stream id is chosen by which connection was created first. The native
		// engine takes it from the DTLS role instead: the DTLS client uses even ids and the server
		// odd ones.
		int id = serial < peer.serial ? 0 : 1;

		while (true) {
			int candidate = id;

			if (channels.stream().noneMatch(c -> c.id == candidate) && peer.channels.stream().noneMatch(c -> c.id == candidate)) {
				return id;
			}

			id += 2;
		}
	}

	private record Delivery(RTCPeerConnection target, Runnable task) {
	}

	private static Sdp parseOrNull(String text) {
		try {
			return Sdp.parse(text);
		}
		catch (IllegalArgumentException e) {
			return null;
		}
	}

	private void fail(CreateSessionDescriptionObserver observer, String error) {
		transmit(() -> observer.onFailure(error));
	}

	private void fail(SetSessionDescriptionObserver observer, String error) {
		transmit(() -> observer.onFailure(error));
	}

	private static String fingerprint() {
		StringBuilder out = new StringBuilder();

		// The fingerprint is 32 random bytes and is not the hash of any certificate, since no DTLS
		// takes place here. The native engine advertises the SHA-256 hash of its actual DTLS
		// certificate.
		for (int i = 0; i < 32; i++) {
			out.append(i > 0 ? ":" : "").append(String.format("%02X", Ice.randomSsrc() & 0xFF));
		}

		return out.toString();
	}
}
