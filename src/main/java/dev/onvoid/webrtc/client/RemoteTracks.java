package dev.onvoid.webrtc.client;

import dev.onvoid.webrtc.RTCEncodedFrameTransformer;
import dev.onvoid.webrtc.RTCRtpReceiver;
import dev.onvoid.webrtc.RTCRtpTransceiver;
import dev.onvoid.webrtc.media.MediaStream;
import dev.onvoid.webrtc.media.MediaStreamTrack;
import dev.onvoid.webrtc.media.audio.AudioTrack;
import dev.onvoid.webrtc.media.video.VideoTrack;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BiConsumer;
import java.util.function.Consumer;
import java.util.function.Function;

/**
 * The remote tracks of a peer: converts each received track from the media stack's own
 * type to the matching public type, routes it to the track added handlers, and ends the
 * tracks that are removed. The current tracks can be read lock-free through
 * {@link #current()}.
 */
final class RemoteTracks {

	private final PeerImpl peer;

	private final Function<Runnable, RTCEncodedFrameTransformer> transforms;

	private final BiConsumer<RTCRtpReceiver, RTCEncodedFrameTransformer> installTransform;

	/**
	 * The current tracks, read in any thread.
	 */
	private final CopyOnWriteArrayList<RemoteTrackImpl> tracks = new CopyOnWriteArrayList<>();

	/**
	 * The current tracks by track id, used to drop a repeated announcement of a track id.
	 */
	private final Map<String, RemoteTrackImpl> byId = new HashMap<>();

	/**
	 * The kinds of media whose tracks are released instead of surfaced.
	 */
	private final Set<MediaKind> declined = EnumSet.noneOf(MediaKind.class);

	/**
	 * The tracks delivered to the handlers, in order. Event thread only.
	 */
	private final List<RemoteTrack> delivered = new ArrayList<>();

	private final Handlers<RemoteTrack> handlers;

	/**
	 * Creates the tracks with a receive transformer per receiver made by the given factory,
	 * if any.
	 */
	RemoteTracks(PeerImpl peer, Function<Runnable, RTCEncodedFrameTransformer> transforms) {
		this(peer, transforms, RTCRtpReceiver::setTransform);
	}

	/**
	 * Creates the tracks with one receive transformer for every receiver, if any, set with
	 * the given installer.
	 */
	RemoteTracks(PeerImpl peer, RTCEncodedFrameTransformer transformer,
			BiConsumer<RTCRtpReceiver, RTCEncodedFrameTransformer> installTransform) {

		// A single transformer ignores the key-frame callback and is shared by every receiver.
		this(peer, transformer == null ? null : (Runnable requestKeyFrame) -> transformer,
				installTransform);
	}

	/**
	 * Creates the tracks with a receive transform per receiver, set with the given installer.
	 */
	private RemoteTracks(PeerImpl peer, Function<Runnable, RTCEncodedFrameTransformer> transforms,
			BiConsumer<RTCRtpReceiver, RTCEncodedFrameTransformer> installTransform) {

		this.peer = peer;
		this.installTransform = installTransform;
		this.transforms = transforms;
		handlers = new Handlers<>(peer.rtc::reportError);
	}

	/**
	 * Returns the current tracks, lock-free and in any thread.
	 */
	List<RemoteTrack> current() {
		// The list is copied into a snapshot, so a caller can iterate it while tracks are added or
		// removed.
		return Collections.unmodifiableList(new ArrayList<>(tracks));
	}

	/**
	 * Returns the observations of the current audio tracks, keyed by track id, for
	 * the statistics snapshot.
	 */
	Map<String, long[]> pcmObservations() {
		Map<String, long[]> result = new HashMap<>();

		for (RemoteTrackImpl track : tracks) {
			if (track instanceof RemoteAudioImpl) {
				long[] observation = ((RemoteAudioImpl) track).pcmObservation();
				// A null observation means the audio track has none yet, and it is left out of the
				// map.
				if (observation != null) {
					result.put(track.id(), observation);
				}
			}
		}
		return result;
	}

	/**
	 * Registers the track added handler. Every track already delivered is replayed to the
	 * handler first.
	 */
	Subscription onTrack(Consumer<RemoteTrack> handler) {
		Objects.requireNonNull(handler, "handler");
		
		return peer.subscribe(() -> {
			// The replay runs on a copy before the handler is registered, so a track is neither
			// missed nor given twice to the same handler.
			for (RemoteTrack track : new ArrayList<>(delivered)) {
				peer.call(handler, track);
			}
			return handlers.add(handler);
		});
	}

	/**
	 * Declines the kind of media, so its tracks are released instead of surfaced.
	 */
	void decline(MediaKind kind) {
		declined.add(kind);
	}

	/**
	 * Handles an added receiver: either releases it or surfaces its track.
	 */
	void added(RTCRtpReceiver receiver, MediaStream[] streams) {
		List<String> streamIds = new ArrayList<>();
		// The stream wrappers are needed only for their ids and are disposed straight away, even
		// if the track is later dropped.
		for (MediaStream stream : streams) {
			streamIds.add(stream.id());
			stream.dispose();
		}
		if (peer.isClosed()) {
			// The peer is closed: the receiver is only released.
			receiver.dispose();
			return;
		}
		MediaStreamTrack track = receiver.getTrack();
		String id = track.getId();

		if (declined.contains(track instanceof VideoTrack ? MediaKind.VIDEO : MediaKind.AUDIO)) {
			// A declined kind is released, not surfaced.
			track.dispose();
			receiver.dispose();
			return;
		}
		// A repeated id is released, so byId and tracks hold one entry per id.
		if (byId.containsKey(id)) {
			track.dispose();
			receiver.dispose();
			return;
		}

		// The transformer's key-frame request reaches the track once it is published.
		var published = new AtomicReference<RemoteTrackImpl>();
		if (transforms != null) {
			String owner = "the track " + id + " of " + peer.name;
			try {
				RTCEncodedFrameTransformer transformer = transforms.apply(() -> {
					RemoteTrackImpl surfaced = published.get();
					if (surfaced instanceof RemoteVideoImpl) {
						((RemoteVideoImpl) surfaced).requestKeyFrame();
					}
				});
				installTransform.accept(receiver, peer.guard(transformer, owner));
			} catch (Throwable e) {
				// Stop and release the receiver; if it cannot be stopped, close the peer.
				try {
					// When the transform cannot be installed, the receiver is stopped so no media
					// flows without it; if even that fails, the whole peer is closed.
					stopReceiver(receiver);
				} catch (Throwable stopError) {
					e.addSuppressed(stopError);
					peer.close();
					peer.connection().close();
				} finally {
					// The nested finally makes sure the receiver is disposed even when disposing
					// the track throws.
					try {
						track.dispose();
					} finally {
						receiver.dispose();
					}
				}
				peer.deliverError(PeerImpl.asWebRtcException(e, "Setting the receive transform of " + owner + " failed"));
				return;
			}
		}

		RemoteTrackImpl remote = track instanceof VideoTrack
				? new RemoteVideoImpl(peer, receiver, (VideoTrack) track, id, streamIds)
				: new RemoteAudioImpl(peer, receiver, (AudioTrack) track, id, streamIds);

		// Published before the track is delivered to the handlers.
		byId.put(id, remote);
		tracks.add(remote);
		published.set(remote);

		peer.events.execute(() -> {
			delivered.add(remote);
			handlers.accept(remote);
		});
	}

	/**
	 * Immediately stops the transceiver the receiver belongs to.
	 *
	 * @throws IllegalStateException if no transceiver has the receiver
	 */
	private void stopReceiver(RTCRtpReceiver receiver) {
		RTCRtpTransceiver[] transceivers = peer.connection().getTransceivers();
		try {
			for (RTCRtpTransceiver transceiver : transceivers) {
				RTCRtpReceiver candidate = transceiver.getReceiver();
				try {
					// Each candidate receiver wrapper is disposed whether or not it matches, and
					// every transceiver is disposed on all paths.
					if (!receiver.equals(candidate)) {
						continue;
					}
					transceiver.stopImmediately();
					
					return;
				} finally {
					candidate.dispose();
				}
			}
		} finally {
			for (RTCRtpTransceiver transceiver : transceivers) {
				transceiver.dispose();
			}
		}
		
		// Reached only when no transceiver owns the receiver; add() then adds this as suppressed
		// and closes the peer.
		throw new IllegalStateException("The receiver has no transceiver to stop");
	}

	/**
	 * Forgets a removed receiver and ends its track.
	 */
	void removed(RTCRtpReceiver receiver) {
		MediaStreamTrack track = receiver.getTrack();
		String id = track.getId();

		// Released whether or not its track was surfaced.
		track.dispose();
		receiver.dispose();

		RemoteTrackImpl remote = byId.remove(id);
		// On a closed peer, ending is left to endAll and fireEnded, so it is not done twice.
		if (remote == null || peer.isClosed()) {
			return;
		}
		tracks.remove(remote);
		// The track is ended here at once so that later control operations are skipped; the
		// handlers are told later, on the event thread.
		remote.end();
		peer.events.execute(() -> {
			delivered.remove(remote);
			remote.fireEnded();
		});
	}

	/**
	 * Ends every track and returns the ended tracks.
	 */
	List<RemoteTrackImpl> endAll() {
		List<RemoteTrackImpl> ended = new ArrayList<>(tracks);
		for (RemoteTrackImpl remote : ended) {
			remote.end();
		}
		// The lists are cleared after the loop because ending works on the copy; the handlers are
		// told separately through fireEnded on the event thread.
		tracks.clear();
		byId.clear();
		
		return ended;
	}

	/**
	 * Delivers the end of the tracks ended by {@link #endAll()} and discards their handlers.
	 */
	void fireEnded(List<RemoteTrackImpl> ended) {
		for (RemoteTrackImpl remote : ended) {
			remote.fireEnded();
		}
		delivered.clear();
	}

	/**
	 * Discards the track added handlers.
	 */
	void clearHandlers() {
		handlers.clear();
	}
}
