package dev.onvoid.webrtc.client;

import dev.onvoid.webrtc.RTCRtpReceiver;
import dev.onvoid.webrtc.media.video.VideoFrame;
import dev.onvoid.webrtc.media.video.VideoTrack;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.CompletableFuture;
import java.util.function.Consumer;

/**
 * The video track received from a remote peer. Frames are observed by attaching frame
 * dispatchers to the native track.
 */
final class RemoteVideoImpl extends RemoteTrackImpl implements RemoteVideo {

	private final VideoTrack track;

	/**
	 * The attached frame dispatchers, for detaching and closing them on end.
	 */
	private final List<FrameDispatcher> dispatchers = new ArrayList<>();

	RemoteVideoImpl(PeerImpl peer, RTCRtpReceiver receiver, VideoTrack track, String id,
			List<String> streamIds) {
		super(peer, receiver, track, MediaKind.VIDEO, id, streamIds);
		this.track = track;
	}

	@Override
	public RemoteVideo asVideo() {
		return this;
	}

	@Override
	public Subscription onFrame(Consumer<VideoFrame> handler) {
		return onFrame(FrameDelivery.LATEST, handler);
	}

	@Override
	public Subscription onFrame(FrameDelivery delivery, Consumer<VideoFrame> handler) {
		Objects.requireNonNull(delivery, "delivery");
		Objects.requireNonNull(handler, "handler");

		// Each listener gets its own serial executor on the frame pool.
		var executor = new SerialExecutor(peer.rtc.framePool, peer.rtc::reportError,
				false, null);
		
		var dispatcher = new FrameDispatcher(handler, delivery, executor, peer.rtc.videoWork, peer.rtc::reportError);

		onControl(() -> {
			dispatchers.add(dispatcher);
			track.addSink(dispatcher);
		});

		return () -> {
			// The dispatcher is closed at once, so frames stop even before the control thread
			// detaches the sink.
			dispatcher.close();
			onControl(() -> {
				// The remove check keeps the sink from being removed twice when the track has
				// ended, because detachSinks has already cleared the list.
				if (dispatchers.remove(dispatcher)) {
					track.removeSink(dispatcher);
				}
			});
		};
	}

	@Override
	public CompletableFuture<Void> requestKeyFrame() {
		return onReceiver("Requesting a key frame", RTCRtpReceiver::requestKeyFrame);
	}

	@Override
	void detachSinks() {
		// This runs on the thread that calls end; the sinks are removed before the native track is
		// disposed.
		for (FrameDispatcher dispatcher : dispatchers) {
			track.removeSink(dispatcher);
			dispatcher.close();
		}
		dispatchers.clear();
	}
}
