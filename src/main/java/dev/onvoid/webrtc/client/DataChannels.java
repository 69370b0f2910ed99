/*
 * Tracks the data channels of one peer and announces channels from the remote side to subscribers.
 * create returns a DataChannelImpl at once; later, on the control executor, it creates and binds
 * the native channel or closes the wrapper with the error. channels holds live wrappers on the
 * control side, while delivered holds announced ones on the events executor, so handlers that
 * subscribe later get them replayed. closed and closeAll keep both lists in step as channels end.
 */
package dev.onvoid.webrtc.client;

import dev.onvoid.webrtc.RTCDataChannel;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.function.Consumer;

/**
 * Data channels are returned immediately, while the native channel is created
 * and bound later on the control executor.
 */
final class DataChannels {

    private final PeerImpl peer;
    /**
     * Live wrappers with a native channel; closeAll walks this list.
     */
    private final List<DataChannelImpl> channels = new ArrayList<>();
    /**
     * Channels already announced to handlers, replayed to each new subscriber.
     */
    private final List<DataChannel> delivered = new ArrayList<>();
    private final Handlers<DataChannel> handlers;

    DataChannels(PeerImpl peer) {
        this.peer = peer;
        handlers = new Handlers<>(peer.rtc::reportError);
    }

    DataChannel create(String label, ChannelOptions options) {
        Objects.requireNonNull(label, "label");
        Objects.requireNonNull(options, "options");
        DataChannelImpl channel = new DataChannelImpl(peer, label);
        peer.control.execute(() -> {
            // If the peer is already closed, the wrapper is failed instead of creating a native
            // channel.
            if (peer.isClosed()) {
                channel.closeFromPeer(peer.closedError());
                return;
            }
            try {
                RTCDataChannel nativeChannel = peer.connection().createDataChannel(label, options.toInit());
                // A null result becomes an exception, so the catch below closes the wrapper and
                // reports it.
                if (nativeChannel == null) {
                    throw new ConfigurationException("WebRTC refused the data channel " + label);
                }
                // Added before bind, so a CLOSED state seen during bind can still remove it
                // through closed.
                channels.add(channel);
                channel.bind(nativeChannel);
            } catch (Throwable e) {
                WebRtcException error = PeerImpl.asWebRtcException(e, "Creating the data channel " + label + " failed");
                channel.closeFromPeer(error);
                peer.deliverError(error);
            }
        });
        return channel;
    }

    Subscription onChannel(Consumer<DataChannel> handler) {
        Objects.requireNonNull(handler, "handler");
        return peer.subscribe(() -> {
            // Replays from a copy of delivered, then registers the handler for later channels.
            for (DataChannel channel : new ArrayList<>(delivered)) {
                peer.call(handler, channel);
            }
            return handlers.add(handler);
        });
    }

    /**
     * Takes in a channel opened from the remote side, unless the peer is already closed; the
     * announcement runs on the events executor.
     */
    void opened(DataChannelImpl channel) {
        if (peer.isClosed()) {
            channel.closeFromPeer(peer.closedError());
            return;
        }
        channels.add(channel);
        peer.events.execute(() -> {
            delivered.add(channel);
            handlers.accept(channel);
        });
    }

    void closed(DataChannelImpl channel) {
        channels.remove(channel);
        peer.events.execute(() -> delivered.remove(channel));
    }

    void closeAll(PeerClosedException error) {
        // Iterates a copy because closeFromPeer calls closed, which removes entries from channels.
        for (DataChannelImpl channel : new ArrayList<>(channels)) {
            channel.closeFromPeer(error);
        }
        channels.clear();
    }

    void clearDelivered() {
        delivered.clear();
    }

    void clearHandlers() {
        handlers.clear();
    }
}
