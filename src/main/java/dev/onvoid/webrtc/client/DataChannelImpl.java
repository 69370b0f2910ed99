/*
 * Wraps one native WebRTC data channel, queuing outgoing messages and holding incoming ones under
 * separate byte budgets. A send reserves its bytes in held. The control executor then appends it
 * to pending, and pump passes messages to the native channel while native buffered plus in-flight
 * bytes stays under HIGH_WATER_MARK; each send callback releases the bytes and pumps again.
 * Incoming messages are counted in received on the native callback thread and passed to the events
 * executor, which delivers them or keeps them in early until a handler subscribes. State changes
 * go from the observer through the control executor to the events executor, and closeFromPeer
 * tears everything down once.
 */
package dev.onvoid.webrtc.client;

import dev.onvoid.webrtc.RTCDataChannel;
import dev.onvoid.webrtc.RTCDataChannelBuffer;
import dev.onvoid.webrtc.RTCDataChannelObserver;
import dev.onvoid.webrtc.RTCDataChannelSendObserver;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Consumer;
import java.util.function.Supplier;

/**
 * Preserves message boundaries and send ordering while respecting the explicit
 * send and receive limits.
 */
final class DataChannelImpl implements DataChannel {

    /**
     * Ceiling on native buffered plus in-flight bytes, above which pump stops passing messages on;
     * 1024 * 1024 is 1048576 bytes.
     */
    static final long HIGH_WATER_MARK = 1024 * 1024;

    private final PeerImpl peer;
    private final String label;
    private final long sendLimit;
    /**
     * Bytes accepted by send but not yet settled, read from any thread; reserved in enqueue and
     * released on completion, on rejection after closing, or in failPending.
     */
    private final AtomicLong held = new AtomicLong();
    private final long receiveLimit;
    /**
     * Bytes received but not yet delivered or dropped; added on the native callback thread and
     * released after delivery, on discard, or when early messages are replayed.
     */
    private final AtomicLong received = new AtomicLong();
    /**
     * Set once the receive budget is exceeded, so later messages are dropped and
     * receiveLimitExceeded is scheduled only once.
     */
    private final AtomicBoolean overflowed = new AtomicBoolean();
    private volatile ChannelState state = ChannelState.CONNECTING;
    /**
     * Native buffered amount last sampled by pump, so bufferedAmount can read it from other
     * threads.
     */
    private volatile long nativeBuffered;

    // Control-executor state:
    private RTCDataChannel channel;
    /**
     * Messages already counted in held but not yet passed to the native channel, kept in send
     * order.
     */
    private final ArrayDeque<Pending> pending = new ArrayDeque<>();
    /**
     * Bytes passed to sendAsync whose callback has not yet arrived.
     */
    private long inFlight;
    private boolean released;

    // Events executor:
    private ChannelState deliveredState = ChannelState.CONNECTING;
    /**
     * Messages that arrived while no message handler was registered; earlyBytes is their total
     * size, still counted in received.
     */
    private final ArrayDeque<Message> early = new ArrayDeque<>();
    private long earlyBytes;
    private final Handlers<Message> messageHandlers;
    private final Handlers<ChannelState> stateHandlers;
    private final ClientFuture<DataChannel> opened = new ClientFuture<>();

    DataChannelImpl(PeerImpl peer, String label) {
        this.peer = peer;
        this.label = label;
        sendLimit = peer.channelSendLimit();
        receiveLimit = peer.channelReceiveLimit();
        messageHandlers = new Handlers<>(peer.rtc::reportError);
        stateHandlers = new Handlers<>(peer.rtc::reportError);
        peer.rtc.track(opened, peer.events);
    }

    /**
     * Unlike bind, this schedules a non-CONNECTING initial state on the control executor instead
     * of applying it directly.
     */
    DataChannelImpl(PeerImpl peer, RTCDataChannel remote) {
        this(peer, remote.getLabel());
        channel = remote;
        remote.registerObserver(new Observer(remote));
        ChannelState current = ChannelState.of(remote.getState());
        if (current != ChannelState.CONNECTING) {
            peer.control.execute(() -> stateChanged(current));
        }
    }

    /**
     * Runs on the control executor once the native channel exists; a state already past CONNECTING
     * is applied at once, so queued sends can start.
     */
    void bind(RTCDataChannel created) {
        channel = created;
        created.registerObserver(new Observer(created));
        ChannelState current = ChannelState.of(created.getState());
        if (current != ChannelState.CONNECTING) {
            stateChanged(current);
        }
    }

    @Override
    public String label() {
        return label;
    }

    @Override
    public ChannelState state() {
        return state;
    }

    @Override
    public CompletableFuture<DataChannel> whenOpen() {
        return ClientFuture.copyOf(opened);
    }

    @Override
    public CompletableFuture<Void> send(String text) {
        Objects.requireNonNull(text, "text");
        // Quick check before encoding: UTF-8 needs at least one byte per char, so if the char
        // count alone overflows the limit, the encoded text would too; e.g. held 900, limit 1000
        // and 150 chars fails without encoding.
        long waiting = held.get();
        if (waiting + text.length() > sendLimit) {
            return full(waiting, "at least " + text.length());
        }
        byte[] encoded = text.getBytes(StandardCharsets.UTF_8);
        return enqueue(encoded.length, false, () -> encoded);
    }

    @Override
    public CompletableFuture<Void> send(byte[] data) {
        Objects.requireNonNull(data, "data");
        // Cloned so later writes to the caller's array do not change the queued message.
        return enqueue(data.length, true, data::clone);
    }

    @Override
    public CompletableFuture<Void> send(ByteBuffer data) {
        Objects.requireNonNull(data, "data");
        int size = data.remaining();
        return enqueue(size, true, () -> {
            byte[] copy = new byte[size];
            // duplicate reads the remaining bytes without moving the caller's buffer position.
            data.duplicate().get(copy);
            return copy;
        });
    }

    @Override
    public long bufferedAmount() {
        return held.get() + nativeBuffered;
    }

    @Override
    public Subscription onMessage(Consumer<Message> handler) {
        Objects.requireNonNull(handler, "handler");
        return peer.subscribe(() -> {
            // The handler is registered first; kept early messages then go to this handler alone,
            // in arrival order.
            Subscription subscription = messageHandlers.add(handler);
            if (!early.isEmpty()) {
                List<Message> kept = new ArrayList<>(early);
                long keptBytes = earlyBytes;
                early.clear();
                earlyBytes = 0;
                for (Message message : kept) {
                    peer.call(handler, message);
                }
                // Their bytes are released only after the replay, so the receive budget still
                // counts them while they are handed out.
                received.addAndGet(-keptBytes);
            }
            return subscription;
        });
    }

    @Override
    public Subscription onStateChange(Consumer<ChannelState> handler) {
        Objects.requireNonNull(handler, "handler");
        return peer.subscribe(() -> {
            // The new handler first gets the last delivered state, then is registered for later
            // changes.
            peer.call(handler, deliveredState);
            return stateHandlers.add(handler);
        });
    }

    @Override
    public void close() {
        // Only asks the native channel to close; teardown follows when its CLOSED state arrives
        // through stateChanged. With no native channel yet, or if close throws, the wrapper is
        // torn down directly.
        peer.control.execute(() -> {
            if (released) {
                return;
            }
            if (channel == null) {
                closeFromPeer(
                    new PeerClosedException("The data channel " + label + " is closed"));
                return;
            }
            try {
                channel.close();
            } catch (Throwable ignored) {
                closeFromPeer(
                    new PeerClosedException("The data channel " + label + " is closed"));
            }
        });
    }

    @Override
    public String toString() {
        return "DataChannel[" + label + ", " + state + "]";
    }

    /**
     * Runs at most once, on control-executor state: fails queued sends, detaches and disposes the
     * native channel, marks CLOSED and leaves peer.channels, then delivers CLOSED and settles
     * whenOpen on the events executor.
     */
    void closeFromPeer(WebRtcException error) {
        if (released) {
            return;
        }
        released = true;
        failPending(error);
        if (channel != null) {
            try {
                // Unregistering before close keeps the native close from sending another state
                // change back here.
                channel.unregisterObserver();
                channel.close();
                channel.dispose();
            } catch (Throwable closeFailure) {
                peer.rtc.reportError(closeFailure);
            }
            channel = null;
        }
        nativeBuffered = 0;
        state = ChannelState.CLOSED;
        peer.channels.closed(this);
        peer.events.execute(
            () -> deliverState(ChannelState.CLOSED, error), () -> settleOpened(ChannelState.CLOSED, error));
    }

    private CompletableFuture<Void> enqueue(long size, boolean binary, Supplier<byte[]> copy) {
        // Adds size only if it fits, and returns the value seen, so before + size > sendLimit
        // means nothing was added; e.g. limit 1000, held 700: 300 fits and held becomes 1000,
        // while 301 leaves held at 700 and fails.
        long before = held.getAndUpdate(amount -> amount + size <= sendLimit ? amount + size : amount);
        if (before + size > sendLimit) {
            return full(before, Long.toString(size));
        }
        byte[] data;
        try {
            data = copy.get();
        } catch (Throwable e) {
            // Gives the reservation back if producing the copy throws.
            held.addAndGet(-size);
            throw e;
        }
        CompletableFuture<Void> sent = new CompletableFuture<>();
        // Releases the reservation and fails the future; used when the channel is closing or
        // closed, and as the alternative task passed to control.execute.
        Runnable closed = () -> {
            held.addAndGet(-size);
            sent.completeExceptionally(
                new PeerClosedException("The data channel " + label + " is closed"));
        };
        peer.control.execute(() -> {
            // A CONNECTING channel still queues; those messages wait in pending until OPEN starts
            // pump.
            if (released || state == ChannelState.CLOSING || state == ChannelState.CLOSED) {
                closed.run();
                return;
            }
            pending.add(new Pending(data, binary, sent));
            pump();
        }, closed);
        return peer.toPublic(sent);
    }

    private CompletableFuture<Void> full(long waiting, String size) {
        return peer.toPublic(ClientFuture.failed(new ChannelFullException("The data channel "
            + label +
            " holds "
            +
            waiting +
            " bytes waiting to be sent, and " +
            size +
            " more would exceed its limit of " +
            sendLimit)));
    }

    /**
     * Does nothing until bound and OPEN. E.g. 1000000 native buffered and nothing in flight lets
     * one 100000-byte message through, after which 1100000 stops the loop; a message larger than
     * the remaining room still goes out whenever the sum is below the mark.
     */
    private void pump() {
        if (released || channel == null || state != ChannelState.OPEN) {
            return;
        }
        nativeBuffered = channel.getBufferedAmount();
        while (!pending.isEmpty() && nativeBuffered + inFlight < HIGH_WATER_MARK) {
            Pending message = pending.poll();
            int size = message.data.length;
            inFlight += size;
            // Both callbacks move back to the control executor, so inFlight, held and pending are
            // only changed there.
            channel.sendAsync(
                new RTCDataChannelBuffer(ByteBuffer.wrap(message.data), message.binary), new RTCDataChannelSendObserver() {
                    @Override
                    public void onSuccess() {
                        peer.control.execute(() -> sendDone(message, size, null));
                    }

                    @Override
                    public void onFailure(String error) {
                        peer.control.execute(() -> sendDone(message, size, error));
                    }
                });
        }
    }

    /**
     * Releases the bytes from inFlight and held, then settles the future: a failure after release
     * or once the channel has left OPEN becomes PeerClosedException, otherwise WebRtcException.
     * Pumps afterwards to fill the freed room.
     */
    private void sendDone(Pending message, int size, String error) {
        inFlight -= size;
        held.addAndGet(-size);
        if (error == null) {
            message.sent.complete(null);
        } else if (released || state != ChannelState.OPEN) {
            message.sent.completeExceptionally(
                new PeerClosedException("The data channel " + label + " closed: " + error));
        } else {
            message.sent.completeExceptionally(
                new WebRtcException("Sending on the data channel " + label + " failed: " + error));
        }
        pump();
    }

    /**
     * Releases and fails only messages still in pending; messages in flight are left to their send
     * callbacks.
     */
    private void failPending(WebRtcException error) {
        for (Pending message : pending) {
            held.addAndGet(-message.data.length);
            message.sent.completeExceptionally(error);
        }
        pending.clear();
    }

    /**
     * CLOSED goes straight to teardown. OPEN starts pump for messages queued while connecting, and
     * CLOSING fails queued messages; enqueue rejects new ones from then on.
     */
    private void stateChanged(ChannelState newState) {
        if (released) {
            return;
        }
        if (newState == ChannelState.CLOSED) {
            closeFromPeer(new PeerClosedException("The data channel " + label + " is closed"));
            return;
        }
        state = newState;
        if (newState == ChannelState.OPEN) {
            pump();
        } else if (newState == ChannelState.CLOSING) {
            failPending(new PeerClosedException("The data channel " + label + " is closing"));
        }
        peer.events.execute(() -> deliverState(newState, null), () -> settleOpened(newState, null));
    }

    private void bufferChanged() {
        if (released || channel == null) {
            return;
        }
        pump();
    }

    /**
     * Reports the overflow through peer.deliverError, then closes the channel with that same
     * error.
     */
    private void receiveLimitExceeded() {
        if (released) {
            return;
        }
        WebRtcException error = new WebRtcException("The data channel " + label +
            " closed: its message handlers fell more than " +
            receiveLimit +
            " bytes of received messages behind");
        peer.deliverError(error);
        closeFromPeer(error);
    }

    /**
     * whenOpen completes on OPEN and fails on CLOSED; CLOSING leaves it unsettled.
     */
    private void settleOpened(ChannelState newState, WebRtcException error) {
        if (newState == ChannelState.OPEN) {
            opened.complete(this);
        } else if (newState == ChannelState.CLOSED) {
            opened.completeExceptionally(error != null ? error : new PeerClosedException("The data channel " + label + " is closed"));
        }
    }

    private void deliverState(ChannelState newState, WebRtcException error) {
        // Skips repeats and anything after CLOSED, so handlers see each change at most once and
        // nothing after closing.
        if (newState == deliveredState || deliveredState == ChannelState.CLOSED) {
            return;
        }
        deliveredState = newState;
        stateHandlers.accept(newState);
        settleOpened(newState, error);
        // On CLOSED, handlers and unread early messages are dropped, and the early bytes go back
        // to the receive budget.
        if (newState == ChannelState.CLOSED) {
            messageHandlers.clear();
            stateHandlers.clear();
            early.clear();
            received.addAndGet(-earlyBytes);
            earlyBytes = 0;
        }
    }

    /**
     * With no handler, the message waits in early and its bytes stay counted; otherwise the bytes
     * are released even if a handler throws.
     */
    private void deliverMessage(Message message) {
        if (deliveredState == ChannelState.CLOSED) {
            received.addAndGet(-message.size());
        } else if (messageHandlers.isEmpty()) {
            early.add(message);
            earlyBytes += message.size();
        } else {
            try {
                messageHandlers.accept(message);
            } finally {
                received.addAndGet(-message.size());
            }
        }
    }

    private final class Observer implements RTCDataChannelObserver {

        private final RTCDataChannel observed;

        Observer(RTCDataChannel observed) {
            this.observed = observed;
        }

        @Override
        public void onBufferedAmountChange(long sentDataSize) {
            peer.control.execute(DataChannelImpl.this::bufferChanged);
        }

        @Override
        public void onStateChange() {
            // The state is read in the callback itself, so the queued task applies the state seen
            // at this notification.
            ChannelState newState = ChannelState.of(observed.getState());
            peer.control.execute(() -> stateChanged(newState));
        }

        @Override
        public void onMessage(RTCDataChannelBuffer buffer) {
            // After an overflow, later messages are dropped without being counted.
            if (overflowed.get()) {
                return;
            }
            int size = buffer.data.remaining();
            // Adds first and takes back if over; e.g. limit 1000 with 800 undelivered: a 300-byte
            // message brings received to 1100, so it is dropped and received returns to 800.
            if (received.addAndGet(size) > receiveLimit) {
                received.addAndGet(-size);
                if (overflowed.compareAndSet(false, true)) {
                    peer.control.execute(DataChannelImpl.this::receiveLimitExceeded);
                }
                return;
            }
            byte[] data = new byte[size];
            buffer.data.duplicate().get(data);
            Message message = new Message(data, buffer.binary);
            // If the events executor does not run the delivery, the alternative task still
            // releases the bytes.
            peer.events.execute(() -> deliverMessage(message), () -> received.addAndGet(-size));
        }
    }

    private static final class Pending {

        final byte[] data;
        final boolean binary;
        final CompletableFuture<Void> sent;

        Pending(byte[] data, boolean binary, CompletableFuture<Void> sent) {
            this.data = data;
            this.binary = binary;
            this.sent = sent;
        }
    }
}
