package dev.onvoid.webrtc.client;

import dev.onvoid.webrtc.RTCEncodedFrame;
import dev.onvoid.webrtc.internal.Timeouts;
import dev.onvoid.webrtc.media.audio.AudioTrackSink;
import dev.onvoid.webrtc.media.video.I420Buffer;
import dev.onvoid.webrtc.media.video.VideoFrame;
import dev.onvoid.webrtc.media.video.VideoFrameBuffer;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.function.Consumer;

/**
 * The media and connectivity checks of a call check. Each media part measures its track for the
 * check's duration - the clock starts when the first sample arrives, not when the part starts
 * waiting for it.
 */
final class CallChecker {

    // Sample magnitudes at or above this level are counted as clipped.
    private static final int CLIPPED_SAMPLE = 0x7EB8;

    /**
     * The 16 bit samples arrive in the native byte order, so the decoding in onData depends on
     * this.
     */
    private static final boolean BIG_ENDIAN = ByteOrder.nativeOrder() == ByteOrder.BIG_ENDIAN;

    private final WebRtc rtc;
    private final CallCheck check;

    // Every peer created during the check, so that whatever outcome ends it, each one is closed.
    private final List<PeerImpl> peers = new ArrayList<>();

    private CallChecker(WebRtc rtc, CallCheck check) {
        this.rtc = rtc;
        this.check = check;
    }

    /**
     * Validates the tracks, runs the selected parts, closes every peer and completes the result.
     * Validation failures are thrown directly; a closed runtime completes the result exceptionally
     * instead.
     */
    static CompletableFuture<CallCheckResult> start(WebRtc rtc, CallCheck check) {
        // Both tracks are validated before any part starts, so a foreign track fails without
        // creating a peer or scheduling a timer.
        LocalVideoImpl video = check.video != null ? checkTrack(rtc, check.video, LocalVideoImpl.class) : null;
        LocalAudioImpl audio = check.audio != null ? checkTrack(rtc, check.audio, LocalAudioImpl.class) : null;

        return new CallChecker(rtc, check).start(video, audio);
    }

    private CompletableFuture<CallCheckResult> start(LocalVideoImpl video, LocalAudioImpl audio) {
        CompletableFuture<CallCheckResult.Network> network = CompletableFuture.completedFuture(null);
        CompletableFuture<CallCheckResult.Video> videoResult = CompletableFuture.completedFuture(null);
        CompletableFuture<CallCheckResult.Audio> audioResult = CompletableFuture.completedFuture(null);

        // A part that throws while starting leaves peers behind that no completion callback would
        // close, so they are closed here before rethrowing.
        try {
            if (check.network != null) {
                network = checkNetwork();
            }

            if (audio != null) {
                audioResult = new AudioPart(audio).begin();
            }

            if (video != null) {
                videoResult = new VideoPart(video).begin();
            }
        }
        catch (RuntimeException | Error e) {
            closePeers();
            throw e;
        }

        // Effectively final copies for use inside the completion callback.
        CompletableFuture<CallCheckResult.Network> networkResult = network;
        CompletableFuture<CallCheckResult.Video> videoPart = videoResult;
        CompletableFuture<CallCheckResult.Audio> audioPart = audioResult;
        CompletableFuture<CallCheckResult> result = new CompletableFuture<>();

        // Every part completes its own future, even on timeout, so this waits for all of them; a
        // part that was not selected is an already completed null.
        CompletableFuture.allOf(network, videoResult, audioResult).whenComplete((ignored, error) -> {
            // The peers are closed before the result completes.
            closePeers().whenComplete((ok, closingError) -> {
                if (error != null) {
                    // An error from any part fails the whole check; the partial results of the
                    // other parts are dropped.
                    result.completeExceptionally(PeerImpl.unwrap(error));
                }
                else if (rtc.isClosing()) {
                    result.completeExceptionally(new PeerClosedException(
                            "The runtime closed before the call check completed"));
                }
                else {
                    // Every future is done at this point, so these joins never block.
                    result.complete(new CallCheckResult(videoPart.join(), audioPart.join(), networkResult.join()));
                }
            });
        });

        return result;
    }

    private CompletableFuture<CallCheckResult.Network> checkNetwork() {
        long startedAt = rtc.clock.getAsLong();

        // The test peer creates a channel so that there is something to negotiate.
        PeerImpl peer = createPeer(check.network);

        CompletableFuture<CallCheckResult.Network> result = new CompletableFuture<>();
        peer.createChannel("call-check");

        // Completes with a failed network result rather than exceptionally, so a timeout is
        // reported as a finding and the other parts still deliver their results. A null deadline
        // means the result already failed with the closed runtime's error.
        ScheduledFuture<?> deadline = schedule(() -> result.complete(CallCheckResult.Network.failed(
                new TimeoutException("No connection to the test peer within " + check.timeout))), result);

        peer.whenConnected().whenComplete((ignored, error) -> {
            if (error != null) {
                result.complete(CallCheckResult.Network.failed(PeerImpl.unwrap(error)));
                return;
            }

            // Measured from before the peer was created, so peer creation counts towards the setup
            // time.
            Duration setupTime = Duration.ofNanos(rtc.clock.getAsLong() - startedAt);

            peer.stats().whenComplete((stats, ignoredError) -> {
                // A failed statistics request is not treated as a failed check: the connection
                // itself succeeded.
                if (stats == null) {
                    // No statistics were collected; the connection itself was established.
                    result.complete(new CallCheckResult.Network(setupTime, null, null, false, null));
                    return;
                }

                TransportStats transport = stats.transport();
                result.complete(new CallCheckResult.Network(setupTime, stats.roundTripTime(),
                        stats.candidateType(), transport != null && transport.relayed(), null));
            });
        });

        // Whatever the outcome, the deadline is cancelled and the test peer closed.
        result.whenComplete((ok, error) -> {
            if (deadline != null) {
                deadline.cancel(false);
            }

            peer.close();
        });

        return result;
    }

    private PeerImpl createPeer(PeerOptions options) {
        PeerImpl peer = (PeerImpl) rtc.createPeer(options);

        // Parts create peers from their attach calls while closePeers may iterate, so the list is
        // guarded.
        synchronized (peers) {
            peers.add(peer);
        }

        return peer;
    }

    private CompletableFuture<Void> closePeers() {
        List<CompletableFuture<Void>> closing = new ArrayList<>();

        synchronized (peers) {
            for (PeerImpl peer : peers) {
                // A peer failing to close must not keep the others' closing from being awaited or
                // fail the check.
                closing.add(peer.closeInternal().exceptionally(e -> null));
            }
        }

        return CompletableFuture.allOf(closing.toArray(new CompletableFuture[0]));
    }

    /**
     * Schedules on the runtime's timer after the check's timeout. If the timer rejects the task
     * because the runtime is closed, the given future is completed exceptionally instead and
     * {@code null} is returned.
     */
    private ScheduledFuture<?> schedule(Runnable task, CompletableFuture<?> result) {
        return schedule(task, check.timeout, result);
    }

    private ScheduledFuture<?> schedule(Runnable task, Duration delay, CompletableFuture<?> result) {
        try {
            return rtc.timer.schedule(task, Timeouts.toMillis(delay), TimeUnit.MILLISECONDS);
        }
        catch (RejectedExecutionException e) {
            result.completeExceptionally(new PeerClosedException("The runtime is closed"));
            return null;
        }
    }

    private static <T extends LocalTrackImpl> T checkTrack(WebRtc rtc, LocalTrack track, Class<T> type) {
        // A track of the right type from another runtime is rejected too, as its listeners and
        // peers would belong to that runtime.
        if (!type.isInstance(track) || ((LocalTrackImpl) track).rtc != rtc) {
            throw new IllegalArgumentException("The track was not created by this runtime");
        }

        return type.cast(track);
    }

    /**
     * The brightness of a frame (0..1), averaged over a coarse grid of the I420 luma plane.
     */
    static double brightness(VideoFrameBuffer frame) {
        I420Buffer i420 = frame.toI420();

        try {
            ByteBuffer y = i420.getDataY();
            int stride = i420.getStrideY();
            int width = i420.getWidth();
            int height = i420.getHeight();

            // Samples about a 32 by 32 grid; for a 640x480 frame, every 20th column and 15th row,
            // starting at 10 and 7.
            int stepX = Math.max(1, width / 32);
            int stepY = Math.max(1, height / 32);

            long sum = 0;
            int count = 0;

            for (int row = stepY / 2; row < height; row += stepY) {
                for (int column = stepX / 2; column < width; column += stepX) {
                    sum += y.get(row * stride + column) & 0xFF;
                    count++;
                }
            }

            // With 1024 samples all at 255 the result is 1.0; an empty frame gives 0 rather than
            // dividing by zero.
            return count == 0 ? 0 : sum / (255.0 * count);
        }
        finally {
            // toI420 may return the frame itself, which is not ours to release.
            if (i420 != frame) {
                i420.release();
            }
        }
    }

    /**
     * One media part: attaches its listeners, completes its result after the check's duration of
     * traffic or at the check's timeout, and detaches everything it created, whatever ends it.
     *
     * <p>The measurements only change under the part's lock and stop once it is
     * {@link #finished}, so they are read under that same lock for the final values.</p>
     */
    private abstract class Part<R> {

        // Written and read only under this part's lock.
        private ScheduledFuture<?> deadline;
        private boolean attached;
        private boolean measuring;
        private boolean finished;

        final CompletableFuture<R> result = new CompletableFuture<>();

        CompletableFuture<R> begin() {
            // The first deadline is the check's timeout, waiting for traffic; sampled() later
            // replaces it with the measuring duration.
            ScheduledFuture<?> timeout = schedule(this::finish, result);

            if (timeout == null) {
                // The scheduling already completed the result with the closed runtime's error.
                return result;
            }

            synchronized (this) {
                deadline = timeout;
            }

            // Attached outside the part's lock.
            try {
                // Listener callbacks may run on other threads and take this lock, so attaching
                // under it could deadlock.
                attach();
            }
            catch (RuntimeException | Error e) {
                synchronized (this) {
                    // Marked finished first so that samples delivered by a half attached listener
                    // are ignored.
                    finished = true;
                }

                timeout.cancel(false);
                detach();
                throw e;
            }

            boolean completed;

            synchronized (this) {
                attached = true;
                completed = finished;
            }

            // The part finished while the listeners were being attached; finish() could not
            // detach them then.
            if (completed) {
                detach();
            }

            return result;
        }

        /**
         * Whether a measurement still counts: the part is not done yet.
         */
        final boolean counts() {
            // Read by the listeners while they hold the part's lock.
            return !finished;
        }

        /**
         * Marks that a sample arrived. The first one replaces the part's timeout with the check's
         * duration, so the measuring time starts with the traffic.
         */
        final void sampled() {
            ScheduledFuture<?> timeout;

            synchronized (this) {
                // Only the first sample restarts the clock; later ones return here.
                if (finished || measuring) {
                    return;
                }

                measuring = true;
                timeout = deadline;
            }

            // Cancelled outside the lock; if the timeout fires meanwhile, finish() sets finished
            // and the new deadline is dropped below.
            if (timeout != null) {
                timeout.cancel(false);
            }

            // If the runtime closed, the result fails here and end is null.
            ScheduledFuture<?> end = schedule(this::finish, check.duration, result);

            synchronized (this) {
                // The part may have finished while the deadline was exchanged; the new deadline is
                // then no longer needed.
                if (finished) {
                    if (end != null) {
                        end.cancel(false);
                    }
                }
                else {
                    deadline = end;
                }
            }
        }

        /**
         * Completes the part once, with whatever was measured by then.
         */
        final void finish() {
            ScheduledFuture<?> pending;
            boolean detach;

            synchronized (this) {
                // The timeout, the end of the duration and the track ending may all call this;
                // only the first one counts.
                if (finished) {
                    return;
                }

                finished = true;
                pending = deadline;
                // If not yet attached, begin() detaches after attaching, since it sees finished.
                detach = attached;
            }

            if (pending != null) {
                pending.cancel(false);
            }

            if (detach) {
                try {
                    detach();
                }
                catch (Throwable e) {
                    // A failing detach is reported but still lets the part complete with its
                    // measurements.
                    rtc.reportError(e);
                }
            }

            R measured;

            // Read under the lock so that updates made before finishing are visible.
            synchronized (this) {
                measured = measured();
            }

            result.complete(measured);
        }

        /**
         * Adds the part's listeners and creates the peers it needs.
         */
        abstract void attach();

        /**
         * Closes everything attached and created by this part.
         */
        abstract void detach();

        /**
         * The part's measured result. Called only once the part is done, inside its lock.
         */
        abstract R measured();
    }

    /**
     * Counts the frames arriving at a local video track; the duration starts at the first frame.
     */
    private final class VideoPart extends Part<CallCheckResult.Video> implements Consumer<VideoFrame> {

        private final LocalVideoImpl track;

        private volatile Subscription frameSubscription;
        private volatile Subscription endedSubscription;

        // Written and read only under this part's lock, which the listener and the completion hold.
        private int frames;
        private long firstNanos;
        private long lastNanos;
        private int width;
        private int height;
        private double brightest;

        VideoPart(LocalVideoImpl track) {
            this.track = track;
        }

        @Override
        void attach() {
            frameSubscription = track.onFrame(this);
            endedSubscription = track.onEnded(this::finish);
        }

        @Override
        void detach() {
            closeQuietly(frameSubscription);
            closeQuietly(endedSubscription);
        }

        @Override
        public void accept(VideoFrame frame) {
            // The time and brightness are taken before the lock, so the conversion to I420 does
            // not hold it.
            long nanos = rtc.clock.getAsLong();
            double light = brightness(frame.buffer);

            synchronized (this) {
                // A frame already in flight when the part completed must not reach the sample.
                if (!counts()) {
                    return;
                }

                if (frames == 0) {
                    firstNanos = nanos;
                }

                frames++;
                lastNanos = nanos;
                width = frame.buffer.getWidth();
                height = frame.buffer.getHeight();
                brightest = Math.max(brightest, light);
            }

            sampled();
        }

        @Override
        CallCheckResult.Video measured() {
            // Frames over the span between the first and the last one: 31 frames in 1 second give
            // 30 fps. One frame, or frames with one timestamp, give 0.
            double fps = frames > 1 && lastNanos > firstNanos
                    ? (frames - 1) * 1_000_000_000.0 / (lastNanos - firstNanos)
                    : 0;

            return new CallCheckResult.Video(frames, fps, width, height, brightest);
        }
    }

    /**
     * Measures the PCM data of a local audio track. A live microphone track is additionally sent
     * over a loopback pair of peers.
     */
    private final class AudioPart extends Part<CallCheckResult.Audio> implements AudioTrackSink {

        private final LocalAudioImpl track;

        private volatile Subscription pcmSubscription;
        private volatile Subscription endedSubscription;

        // The loopback peers created for a microphone track.
        private final List<PeerImpl> recording = new ArrayList<>();

        // Written and read only under this part's lock, which the listener and the completion hold.
        private long receivedNanos;
        private long samples;
        private long clipped;
        private int peak;
        private double sumOfSquares;

        AudioPart(LocalAudioImpl track) {
            this.track = track;
        }

        @Override
        void attach() {
            // An ended track would never deliver data to the loopback, so no peers are created for
            // it.
            if (track.isMicrophone() && !track.isEnded()) {
                // The sender drops its encoded frames; the second peer answers the negotiation.
                var link = Signaling.loopback();
                PeerImpl sender = createPeer(PeerOptions.builder().name("call-check-audio")
                        .signaling(link.first())
                        .sendTransform(RTCEncodedFrame::drop)
                        .build());

                recording.add(sender);
                recording.add(createPeer(PeerOptions.builder().name("call-check-audio-receiver")
                        .signaling(link.second())
                        .polite(true)
                        .build()));

                // Added after both peers exist, so the negotiation finds the receiving peer.
                sender.addTrack(track);
            }

            pcmSubscription = track.onPcm(this);
            endedSubscription = track.onEnded(this::finish);
        }

        @Override
        void detach() {
            closeQuietly(pcmSubscription);
            closeQuietly(endedSubscription);

            for (PeerImpl peer : recording) {
                peer.close();
            }
        }

        @Override
        public void onData(byte[] audioData, int bitsPerSample, int sampleRate, int channels, int frames) {
            // Only 16 bit data with a valid rate and channel count is measured.
            if (bitsPerSample != 16 || sampleRate <= 0 || channels <= 0) {
                return;
            }

            // The sample count is cut to what the data actually contains.
            int max = Math.min(frames * channels, audioData.length / 2);
            int chunkPeak = 0;
            long chunkClipped = 0;
            double energy = 0;

            // Signed 16 bit samples in the native byte order.
            for (int i = 0; i < max; i++) {
                int low = audioData[i * 2] & 0xFF;
                int high = audioData[i * 2 + 1];
                // Cast to short to sign-extend; 0xFF 0xFF decodes to -1.
                int sample = BIG_ENDIAN ? (short) ((low << 8) | (high & 0xFF)) : (short) ((high << 8) | low);

                // Math.abs of -32768 is 32768, which is counted as clipped and capped by Math.min
                // in measured().
                int magnitude = Math.abs(sample);
                chunkPeak = Math.max(chunkPeak, magnitude);
                energy += (double) sample * sample;

                if (magnitude >= CLIPPED_SAMPLE) {
                    chunkClipped++;
                }
            }

            synchronized (this) {
                // Data already in flight when the part completed must not reach the sample.
                if (!counts()) {
                    return;
                }

                // Time is derived from the frame count, not the clock: 480 frames at 48000 Hz add
                // 10 ms. The long constant keeps the multiplication from overflowing.
                receivedNanos += frames * 1_000_000_000L / sampleRate;
                samples += max;
                clipped += chunkClipped;
                peak = Math.max(peak, chunkPeak);
                sumOfSquares += energy;
            }

            sampled();
        }

        @Override
        CallCheckResult.Audio measured() {
            // The RMS level scaled to 0..1 by full scale 32768; a constant sample of 16384 gives
            // 0.5.
            double level = samples > 0 ? Math.sqrt(sumOfSquares / samples) / 32768 : 0;
            double clip = samples > 0 ? (double) clipped / samples : 0;

            return new CallCheckResult.Audio(Duration.ofNanos(receivedNanos),
                    Math.min(1, peak / 32768.0), level, clip);
        }
    }

    private static void closeQuietly(Subscription subscription) {
        if (subscription != null) {
            subscription.close();
        }
    }
}
