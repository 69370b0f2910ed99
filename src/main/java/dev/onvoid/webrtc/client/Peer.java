package dev.onvoid.webrtc.client;

import dev.onvoid.webrtc.RTCPeerConnection;

import java.time.Duration;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Consumer;
import java.util.function.Function;

/**
 * Contract-oriented access to one WebRTC connection.
 */
public interface Peer extends AutoCloseable {

	/**
	 * @return the peer name, for diagnostics
	 */
	String name();

	/**
	 * @return the peer state
	 */
	PeerState state();

	/**
	 * Feeds a candidate or a description coming from the remote peer into this peer.
	 *
	 * @param message the remote signaling message
	 * @throws PeerClosedException if the peer is closed
	 */
	void signal(SignalMessage message);

	/**
	 * Adds a local media track and its outgoing control.
	 *
	 * @param track the local media track
	 * @param streamIds the stream ids
	 * @return the outgoing track control
	 */
	Sender addTrack(LocalTrack track, String... streamIds);

	/**
	 * @return the controls for the stable outgoing tracks
	 */
	List<Sender> senders();

	/**
	 * Registers a consumer for remote tracks. Tracks delivered before the subscription are
	 * delivered as well.
	 *
	 * @param listener the consumer of new connected remote tracks
	 * @return the remote track subscription
	 */
	Subscription onTrack(Consumer<RemoteTrack> listener);

	/**
	 * @return the connected remote tracks
	 */
	List<RemoteTrack> remoteTracks();

	/**
	 * Creates a data channel.
	 *
	 * @param label the channel label
	 * @return the data channel
	 */
	DataChannel createChannel(String label);

	/**
	 * Creates a data channel.
	 *
	 * @param label the channel label
	 * @param options the channel options
	 * @return the data channel
	 */
	DataChannel createChannel(String label, ChannelOptions options);

	/**
	 * Registers a consumer for data channels opened by the remote peer. Channels delivered
	 * before the subscription are delivered as well.
	 *
	 * @param listener the consumer of new incoming channels
	 * @return the data channel subscription
	 */
	Subscription onChannel(Consumer<DataChannel> listener);

	/**
	 * Registers a consumer for observable peer state transitions.
	 *
	 * @param listener the state change consumer
	 * @return the state change subscription
	 */
	Subscription onStateChange(Consumer<PeerState> listener);

	/**
	 * Registers a consumer for diagnosable irrecoverable errors. The operation returning the error also
	 * fails with it.
	 * <p>
	 * The consumer must be quick, non-blocking and not throw.
	 *
	 * @param listener the error consumer
	 * @return the error subscription
	 */
	Subscription onError(Consumer<WebRtcException> listener);

	/**
	 * Completes when the negotiated connection exists.
	 *
	 * @return a future holding this peer
	 */
	CompletableFuture<Peer> whenConnected();

	/**
	 * Completes when the peer is closed completely.
	 *
	 * @return a future completed after close
	 */
	CompletableFuture<Void> whenClosed();

	/**
	 * @return the negotiation steps of this peer
	 */
	Negotiator negotiator();

	/**
	 * @return a typed snapshot of the native statistics
	 */
	CompletableFuture<PeerStats> stats();

	/**
	 * Periodically emits native statistics until the subscription is canceled or the peer is
	 * closed.
	 *
	 * @param interval the interval between emissions
	 * @param listener the statistics consumer
	 * @return the statistics subscription
	 */
	Subscription onStats(Duration interval, Consumer<PeerStats> listener);

	/**
	 * Periodically reports the peer health until the subscription is canceled or the peer is
	 * closed. The first report is the baseline; after that, a report is emitted only when the
	 * state or one of the total conditions changed, so an unchanging peer stays silent.
	 *
	 * @param interval the interval between evaluations
	 * @param handler the diagnostics consumer
	 * @return the diagnostics subscription
	 */
	default Subscription onDiagnostics(Duration interval, Consumer<PeerDiagnostics> handler) {
		// Checked up front so a null handler fails at subscription rather than on the first
		// statistics emission.
		Objects.requireNonNull(handler, "handler");
		// The last report is kept across calls so that only changes in state or conditions are
		// passed on.
		var previous = new AtomicReference<PeerDiagnostics>();
		return onStats(interval, stats -> {
			var diagnosis = stats.diagnostics();
			// The first report always finds no previous one and is delivered as the baseline.
			var before = previous.getAndSet(diagnosis);
			// The timestamp is left out of the comparison, so reports that differ only in time
			// stay silent.
			if (before == null || before.state() != diagnosis.state()
					|| !before.conditions().equals(diagnosis.conditions())) {
				handler.accept(diagnosis);
			}
		});
	}

	/**
	 * Requests a new ICE collection.
	 *
	 * @throws PeerClosedException if the peer is closed
	 */
	void restartIce();

	/**
	 * Reads the native connection. Calls before or after the peer lifetime complete
	 * exceptionally.
	 *
	 * @param action the native read operation
	 * @param <T> the result kind
	 * @return a future holding the result
	 */
	<T> CompletableFuture<T> withNative(Function<RTCPeerConnection, T> action);

	/**
	 * Starts closing and returns the completion.
	 *
	 * @return the close future
	 */
	CompletableFuture<Void> closeAsync();

	/**
	 * Closes the peer.
	 */
	@Override
	void close();
}
