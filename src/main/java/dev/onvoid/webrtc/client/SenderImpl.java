package dev.onvoid.webrtc.client;

import dev.onvoid.webrtc.RTCDtmfSender;
import dev.onvoid.webrtc.RTCEncodedFrameTransformer;
import dev.onvoid.webrtc.RTCPeerConnection;
import dev.onvoid.webrtc.RTCRtpEncodingParameters;
import dev.onvoid.webrtc.RTCRtpSendParameters;
import dev.onvoid.webrtc.RTCRtpSender;
import dev.onvoid.webrtc.RTCRtpTransceiver;
import dev.onvoid.webrtc.RTCRtpTransceiverInit;
import dev.onvoid.webrtc.client.internal.EncodedFrames;
import dev.onvoid.webrtc.internal.NativeApi;

import java.time.Duration;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.CancellationException;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

/**
 * The state of a {@link Sender}.
 *
 * <p>Everything runs on the control context. The native sender is created in
 * {@link #attach}; a transceiver created for it is disposed at once, and the
 * {@link RTCRtpSender} stays valid on its own.
 */
final class SenderImpl implements Sender {

    /** The time past the expected play-out after which unfinished tones are checked. */
    static final Duration TONE_GRACE = Duration.ofSeconds(5);

    /** A comma in a tone string means a pause of two seconds. */
    private static final long COMMA_MILLIS = 2000;

    private final PeerImpl peer;

    private final MediaKind kind;

    /** Null once its track is closed or the sender is released. */
    private volatile LocalTrackImpl track;

    private RTCPeerConnection connection;
    private RTCRtpSender sender;

    /** The sender was removed from its connection, or was never attached. */
    private boolean removed;

    /** Set when {@link #attach} failed; reported on any later use. */
    private Throwable attachError;

    /** Created on the first tones of the sender. */
    private RTCDtmfSender dtmf;

    /** Completes when the current tones end, or fails when they are cut off. */
    private CompletableFuture<Void> pendingTones;

    /** Served by the {@link PeerImpl#rtc timer}. */
    private ScheduledFuture<?> tonesDeadline;

    /** A counter drops the notifications of cancelled tones. */
    private volatile long toneRun;

    private final Handlers<String> toneHandlers;

    SenderImpl(PeerImpl peer, LocalTrackImpl track) {
        this.peer = peer;
        this.track = track;
        kind = track.kind();
        toneHandlers = new Handlers<>(peer.rtc::reportError);
    }

    /**
     * Adds the track to the connection and keeps the created native sender.
     */
    void attach(RTCPeerConnection connection, List<String> streamIds,
                List<RTCRtpEncodingParameters> encodings, RTCEncodedFrameTransformer transform) {
        LocalTrackImpl local = track;

        // Registering before the native add means a close of the track that races with attach
        // still reaches this sender; every failure path below unregisters again.
        if (!local.register(this)) {
            throw new IllegalStateException("The track " + local.id() + " is closed");
        }

        try {
            RTCRtpSender added;

            // Without encodings the plain addTrack is enough; encodings can only be given through
            // a transceiver init.
            if (encodings.isEmpty()) {
                added = connection.addTrack(local.nativeTrack(), streamIds);
            }
            else {
                RTCRtpTransceiverInit init = new RTCRtpTransceiverInit();
                init.streamIds.addAll(streamIds);
                init.sendEncodings.addAll(encodings);

                RTCRtpTransceiver transceiver = connection.addTransceiver(local.nativeTrack(), init);

                try {
                    added = transceiver.getSender();
                }
                finally {
                    // Only the sender is kept, so the transceiver wrapper is disposed even when
                    // getSender throws; the returned sender stays usable on its own.
                    transceiver.dispose();
                }
            }

            if (added == null) {
                throw new WebRtcException("WebRTC refused the track " + local.id());
            }

            if (transform != null) {
                try {
                    added.setTransform(transform);
                }
                catch (RuntimeException e) {
                    // A sender whose transform could not be set is taken off the connection again,
                    // so a failed attach leaves no half-added track behind.
                    connection.removeTrack(added);
                    added.dispose();
                    throw e;
                }
            }

            this.connection = connection;
            this.sender = added;
        }
        catch (RuntimeException e) {
            // Any failure leaves the sender unattached; connection and sender stay null and the
            // track no longer points here.
            local.unregister(this);
            throw e;
        }
    }

    /**
     * Marks a sender that could not be attached. {@code removed} and no track
     * keep all later calls from touching a native sender.
     */
    void failAttach(Throwable error) {
        attachError = error;
        removed = true;
        track = null;
    }

    @Override
    public LocalTrack track() {
        return track;
    }

    @Override
    public CompletableFuture<Void> replaceTrack(LocalTrack replacement) {
        // The track is checked on the caller's thread, so a foreign or wrong-kind track fails at
        // once with IllegalArgumentException instead of through the future.
        LocalTrackImpl next = replacement == null ? null : checkTrack(replacement);

        return run(() -> {
            // Registered first, so a close of the new track reaches this sender.
            if (next != null && !next.register(this)) {
                throw new IllegalStateException("The track " + next.id() + " is closed");
            }

            // Replacing with the current track is a no-op, after the register above; replacing
            // null with null returns here too.
            if (next == track) {
                return;
            }

            try {
                sender.replaceTrack(next == null ? null : next.nativeTrack());
            }
            catch (RuntimeException e) {
                // The sender keeps its old track - unregister the pending
                if (next != null) {
                    next.unregister(this);
                }
                throw e;
            }

            LocalTrackImpl previous = track;

            // Before unregistering: the releases of the old track land on a
            // sender that is already detached.
            track = next;

            if (previous != null) {
                previous.unregister(this);
            }
        });
    }

    @Override
    public CompletableFuture<Void> configure(Encoding encoding) {
        // Checked before queueing so a null fails on the caller's thread; the fields of the
        // encoding may each be null and are then left as they are.
        if (encoding == null) {
            throw new NullPointerException("encoding");
        }

        return run(() -> {
            RTCRtpSendParameters parameters = sender.getParameters();

            // The same values apply to every encoding, so with several simulcast layers all of
            // them get the same bitrate and active flag.
            for (RTCRtpEncodingParameters values : parameters.encodings) {
                if (encoding.active != null) {
                    values.active = encoding.active;
                }

                if (encoding.maxBitrate != null) {
                    values.maxBitrate = encoding.maxBitrate;
                }

                // Frame rate and scaling only exist for video; on an audio sender they are ignored
                // rather than rejected.
                if (kind == MediaKind.VIDEO) {
                    if (encoding.maxFrameRate != null) {
                        values.maxFramerate = encoding.maxFrameRate;
                    }

                    if (encoding.scaleDownBy != null) {
                        values.scaleResolutionDownBy = encoding.scaleDownBy;
                    }
                }
            }

            sender.setParameters(parameters);
        });
    }

    @Override
    public CompletableFuture<Void> transform(RTCEncodedFrameTransformer transform) {
        return run(() -> sender.setTransform(peer.guard(transform, "a sender of " + peer.name)));
    }

    @Override
    public CompletableFuture<Void> generateKeyFrame() {
        return run(() -> {
            // On an audio sender the request completes without doing anything.
            if (kind == MediaKind.VIDEO) {
                sender.generateKeyFrame();
            }
        });
    }

    @Override
    public CompletableFuture<Void> sendTones(String tones) {
        return sendTones(tones, Duration.ofMillis(100), Duration.ofMillis(70));
    }

    @Override
    public CompletableFuture<Void> sendTones(String tones, Duration duration, Duration gap) {
        Objects.requireNonNull(tones, "tones");
        Objects.requireNonNull(duration, "duration");
        Objects.requireNonNull(gap, "gap");

        long durationMs = duration.toMillis();
        long gapMs = gap.toMillis();

        // The bounds are checked here so a bad duration fails on the caller's thread; both values
        // fit an int once they pass, which the casts below rely on.
        if (durationMs < 40 || durationMs > 6000) {
            throw new IllegalArgumentException("A tone lasts 40 ms to 6 seconds, got " + duration);
        }

        if (gapMs < 30 || gapMs > Integer.MAX_VALUE) {
            throw new IllegalArgumentException("The gap between tones is at least 30 ms, got " + gap);
        }

        CompletableFuture<Void> sent = new CompletableFuture<>();

        peer.control.execute(() -> {
            try {
                checkUsable();

                if (kind != MediaKind.AUDIO) {
                    throw new IllegalStateException("Only an audio sender sends tones");
                }

                if (dtmf == null) {
                    dtmf = sender.getDtmfSender();

                    if (dtmf == null) {
                        throw new IllegalStateException("The sender cannot send tones");
                    }

                    dtmf.registerObserver((tone, buffer) -> toneChanged(tone));
                }

                if (!dtmf.canInsertDtmf()) {
                    throw new IllegalStateException("The sender cannot send tones now. It needs a track, "
                            + "and the remote peer must have accepted telephone events");
                }

                // A refused insert throws before the run counter moves, so earlier tones still
                // pending keep their future.
                if (!dtmf.insertDtmf(tones, (int) durationMs, (int) gapMs)) {
                    throw new IllegalStateException("WebRTC refused the tones \"" + tones + "\"");
                }

                // Taken after a successful insert: notifications captured with an older run are
                // then recognised as outdated.
                long run = ++toneRun;

                // Earlier tones still waiting are replaced by these.
                finishTones(new CancellationException("Replaced by later tones"));

                // For example "12,3" with 100 ms tones and a 70 ms gap plays 3 x 170 + 2000 = 2510
                // ms, so the watchdog fires after 7510 ms.
                long playMillis = playMillis(tones, durationMs, gapMs);

                if (playMillis > 0) {
                    // A watchdog checks the tones if their end is never signalled.
                    tonesDeadline = peer.rtc.timer.schedule(
                            () -> peer.control.execute(() -> tonesOverdue(run)),
                            playMillis + TONE_GRACE.toMillis(), TimeUnit.MILLISECONDS);
                    // Stored together with the deadline; finishTones relies on a pending future
                    // always having a deadline to cancel.
                    pendingTones = sent;
                }
                else {
                    // Nothing to play - no end signal to wait for.
                    sent.complete(null);
                }
            }
            catch (Throwable e) {
                // State errors pass through as they are; anything else is wrapped as a
                // WebRtcException.
                sent.completeExceptionally(e instanceof IllegalStateException
                        ? e : PeerImpl.asWebRtcException(e, "Sending tones failed"));
            }
        });

        return peer.toPublic(sent);
    }

    @Override
    public Subscription onTone(Consumer<String> handler) {
        Objects.requireNonNull(handler, "handler");

        return peer.subscribe(() -> toneHandlers.add(handler));
    }

    @Override
    public CompletableFuture<Void> remove() {
        return run(() -> {
            connection.removeTrack(sender);
            release();
            peer.forgetSender(this);
        });
    }

    @Override
    public String toString() {
        LocalTrackImpl current = track;
        return "Sender[" + kind + ", " + (current == null ? "no track" : current.id()) + "]";
    }

    /**
     * The hook of a {@link LocalTrackImpl#close() track close}: the sender
     * replaces the closed track with the null track. The future completes once
     * that is done (control).
     */
    CompletableFuture<Void> trackClosed(LocalTrackImpl closedTrack) {
        CompletableFuture<Void> done = new CompletableFuture<>();

        peer.control.execute(() -> {
            try {
                // The native call is skipped once the sender is gone or the peer is closed, but
                // the track field is still cleared in the finally.
                if (!removed && sender != null && track == closedTrack && !peer.isClosed()) {
                    sender.replaceTrack(null);
                }
            }
            catch (Throwable e) {
                peer.rtc.reportError(e);
            }
            finally {
                // Only cleared if no replaceTrack has switched to another track in the meantime.
                if (track == closedTrack) {
                    track = null;
                }

                done.complete(null);
            }
        });

        return done;
    }

    /**
     * The hook of a {@link LocalTrackImpl#replaceNative replace}: the sender takes
     * the new native track. Completes once WebRTC has taken it (control); fails
     * if the runtime is closed first.
     */
    CompletableFuture<Void> trackReplaced(LocalTrackImpl replacedIn) {
        CompletableFuture<Void> done = new CompletableFuture<>();

        peer.control.execute(() -> {
            try {
                if (!removed && sender != null && track == replacedIn && !peer.isClosed()) {
                    sender.replaceTrack(replacedIn.nativeTrack());
                }

                done.complete(null);
            }
            catch (Throwable e) {
                done.completeExceptionally(PeerImpl.asWebRtcException(e,
                        "The sender of " + peer.name + " could not take the new track"));
            }
        }, () -> done.completeExceptionally(new PeerClosedException("The runtime is closed")));

        return done;
    }

    /**
     * The source of the encoded frames of this sender; its key frame requests
     * run on the control context.
     */
    CompletableFuture<EncodedFrames.Source> encodedFrames() {
        return peer.encodedFrames(() -> {
            checkUsable();

            long frames = NativeApi.encodedFramesOf(sender);

            // A zero handle means no native frame source exists for this sender.
            if (frames == 0) {
                throw new IllegalStateException("The sender was removed");
            }

            return new EncodedFrames.Source(frames, () -> peer.control.execute(() -> {
                // The request can arrive after removal, so the state is checked again on the
                // control context before using the native sender.
                if (kind == MediaKind.VIDEO && !removed && sender != null && !peer.isClosed()) {
                    sender.generateKeyFrame();
                }
            }));
        });
    }

    /** Ends the sender together with its peer. */
    void closeFromPeer() {
        release();
    }

    private void release() {
        // Set first: any work queued behind this sees the sender as removed and fails in
        // checkUsable.
        removed = true;

        if (dtmf != null) {
            dtmf.dispose();
            dtmf = null;
        }

        // Pending tones fail with the peer's closed error when the peer is closing, otherwise with
        // a removal error.
        finishTones(peer.isClosed() ? peer.closedError()
                : new IllegalStateException("The sender was removed"));

        if (sender != null) {
            sender.dispose();
            sender = null;
        }

        LocalTrackImpl previous = track;
        track = null;

        if (previous != null) {
            previous.unregister(this);
        }
    }

    private LocalTrackImpl checkTrack(LocalTrack replacement) {
        // Only tracks of the same runtime have native tracks this connection can send.
        if (!(replacement instanceof LocalTrackImpl) || ((LocalTrackImpl) replacement).rtc != peer.rtc) {
            throw new IllegalArgumentException("The track was not created by the runtime of " + peer.name);
        }

        if (replacement.kind() != kind) {
            throw new IllegalArgumentException("A " + kind + " sender cannot send a "
                    + replacement.kind() + " track");
        }

        return (LocalTrackImpl) replacement;
    }

    /** Native notification (dtmf thread) -> control -> events. */
    void toneChanged(String tone) {
        // A null tone is treated like an empty one; both mean the tones ended.
        String current = tone == null ? "" : tone;
        // The run is read on the native thread at notification time, before the hop to control, so
        // a later sendTones makes this end outdated.
        long run = toneRun;

        peer.control.execute(() -> {
            if (!current.isEmpty()) {
                peer.events.execute(() -> toneHandlers.accept(current));
            }
            else if (run == toneRun) {
                // The end of an outdated run was already handled by later tones.
                tonesEnded();
            }
        });
    }

    private void tonesEnded() {
        peer.events.execute(() -> toneHandlers.accept(""));
        finishTones(null);
    }

    private void tonesOverdue(long run) {
        if (run != toneRun || pendingTones == null) {
            return;
        }

        // No end was signalled: an empty buffer means the tones played out and only the signal was
        // lost; anything left means they stalled.
        if (dtmf.tones().isEmpty()) {
            tonesEnded();
        }
        else {
            finishTones(new IllegalStateException("WebRTC could no longer send the tones"));
        }
    }

    private void finishTones(Throwable error) {
        if (pendingTones == null) {
            return;
        }

        // false: the watchdog itself may be the caller, and it must not be interrupted.
        tonesDeadline.cancel(false);

        if (error != null) {
            pendingTones.completeExceptionally(error);
        }
        else {
            pendingTones.complete(null);
        }

        pendingTones = null;
    }

    private void checkUsable() {
        if (peer.isClosed()) {
            throw peer.closedError();
        }

        if (attachError != null) {
            throw PeerImpl.asWebRtcException(attachError, "The track was never added");
        }

        if (removed) {
            throw new IllegalStateException("The sender was removed");
        }
    }

    private static long playMillis(String tones, long durationMs, long gapMs) {
        long millis = 0;

        for (int i = 0; i < tones.length(); i++) {
            char tone = tones.charAt(i);

            if (tone == ',') {
                millis += COMMA_MILLIS;
            }
            else if ("0123456789ABCDabcd#*".indexOf(tone) >= 0) {
                millis += durationMs + gapMs;
            }
        }

        return millis;
    }

    private CompletableFuture<Void> run(Runnable operation) {
        CompletableFuture<Void> result = new CompletableFuture<>();

        peer.control.execute(() -> {
            try {
                checkUsable();
                operation.run();
                result.complete(null);
            }
            catch (Throwable e) {
                // Caller errors pass through unchanged; all other failures are wrapped as a
                // WebRtcException.
                result.completeExceptionally(e instanceof IllegalStateException
                        || e instanceof IllegalArgumentException
                            ? e : PeerImpl.asWebRtcException(e, "Changing the sender failed"));
            }
        });

        return peer.toPublic(result);
    }

}
