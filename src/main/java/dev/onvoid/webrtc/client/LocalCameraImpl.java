/*
 * Camera track that switches devices by opening the new shared camera, creating a native track on
 * it, swapping it into this track and its senders, and disposing the old track once the senders
 * finish. switchCamera runs the switch on the media executor inside a media.begin operation that
 * is closed on every path. If opening fails and this track is the camera's only user,
 * switchInstead releases the current camera first. replace reports senders that fail or time out,
 * and when it may go back it restores the previous camera. Replaced tracks whose sends are still
 * pending wait in retiring until beforeRelease or completion disposes them.
 */
package dev.onvoid.webrtc.client;

import dev.onvoid.webrtc.internal.Timeouts;
import dev.onvoid.webrtc.media.video.VideoDevice;
import dev.onvoid.webrtc.media.video.VideoTrack;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

final class LocalCameraImpl extends LocalVideoImpl implements LocalCamera {

	/**
	 * Guarded by this object's lock; it changes only when replaceNative accepts a new or restored
	 * track.
	 */
	private LocalMediaImpl.SharedCamera camera;

	private final List<LocalTrackImpl.Replaced> retiring = new ArrayList<>();

	LocalCameraImpl(LocalMediaImpl media, VideoTrack track, LocalMediaImpl.SharedCamera camera) {
		super(media, track, () -> media.releaseCamera(camera));
		this.camera = camera;
	}

	@Override
	public synchronized VideoDevice device() {
		return camera.options.device;
	}

	@Override
	public CompletableFuture<Void> switchCamera(VideoDevice device) {
		Objects.requireNonNull(device, "device");
		CompletableFuture<Void> switched = new CompletableFuture<>();
		if (isEnded()) {
			switched.completeExceptionally(new MediaException("The camera track is closed"));
			return switched;
		}

		LocalMediaImpl.Creation operation;
		try {
			operation = media.begin();
		}
		catch (PeerClosedException e) {
			switched.completeExceptionally(e);
			return switched;
		}

		media.rtc.track(switched, null);
		// The second runnable is the path taken when the task is not run; it too closes the
		// operation and fails the future with PeerClosedException.
		media.executor.execute(() -> {
			try {
				switchTo(device);
				switched.complete(null);
			}
			catch (Throwable failure) {
				// Failures that are not already WebRtcException are wrapped so the message names
				// the target device.
				switched.completeExceptionally(failure instanceof WebRtcException
						? failure
						: new MediaException("Switching to the camera "
								+ device.getName() + " failed", failure));
			}
			finally {
				operation.close();
			}
		}, () -> {
			operation.close();
			switched.completeExceptionally(new PeerClosedException("The runtime is closed"));
		});
		return media.toPublic(switched);
	}

	private void switchTo(VideoDevice device) {
		LocalMediaImpl.SharedCamera current;
		synchronized (this) {
			if (!isLive()) {
				throw new MediaException("The camera track is closed");
			}
			current = camera;
		}
		// Switching to the device already in use completes without opening anything.
		if (current.options.device.equals(device)) {
			return;
		}
		CameraOptions target = current.options.withDevice(device);

		LocalMediaImpl.SharedCamera next;
		try {
			next = media.openCamera(target);
		}
		catch (MediaException e) {
			// The current camera is still needed by other users, so it cannot be released to make
			// room and the open failure is rethrown.
			if (!media.isOnlyUser(current)) {
				throw e;
			}
			switchInstead(current, target);
			return;
		}
		WebRtcException notTaken = replace(next, true);
		if (notTaken != null) {
			throw notTaken;
		}
	}

	private void switchInstead(LocalMediaImpl.SharedCamera current, CameraOptions target) {
		// Runs the release action taken from the track before the target is opened again, so this
		// path cannot go back and passes canGoBack false.
		takeRelease().run();

		MediaException failure = null;
		WebRtcException notTaken;
		try {
			LocalMediaImpl.SharedCamera next;
			try {
				next = media.openCamera(target);
			}
			catch (MediaException e) {
				failure = e;
				// Target still failed, so the current options are opened again; failure keeps the
				// target's error.
				next = media.openCamera(current.options);
			}
			notTaken = replace(next, false);
		}
		catch (RuntimeException e) {
			// No camera could be opened, so the track ends; the target error is added as
			// suppressed unless it is the exception being wrapped.
			closeInternal();
			MediaException ended = new MediaException("The track let go of the camera "
					+ current.options.device.getName() + " to switch, got no camera "
					+ "back, and ended", e);
			if (failure != null && failure != e) {
				ended.addSuppressed(failure);
			}
			throw ended;
		}

		// If the old camera was reopened, the future still fails with the target's error, with any
		// sender error attached.
		if (failure != null) {
			if (notTaken != null) {
				failure.addSuppressed(notTaken);
			}
			throw failure;
		}
		if (notTaken != null) {
			throw notTaken;
		}
	}

	private WebRtcException replace(LocalMediaImpl.SharedCamera next, boolean canGoBack) {
		VideoTrack nextTrack;
		try {
			nextTrack = rtc.factory.createVideoTrack("camera-" + UUID.randomUUID(), next.source);
		}
		catch (RuntimeException e) {
			media.releaseCamera(next);
			throw new MediaException("The track of the camera " + next.options.device.getName()
					+ " could not be created", e);
		}

		LocalMediaImpl.SharedCamera previous;
		LocalTrackImpl.Replaced replaced;
		synchronized (this) {
			previous = camera;
			// A null result means the track is no longer live; the new track is then disposed and
			// its camera released.
			replaced = replaceNative(nextTrack, () -> media.releaseCamera(next));
			if (replaced != null) {
				moveSinks((VideoTrack) replaced.track);
				camera = next;
			}
		}
		if (replaced == null) {
			nextTrack.dispose();
			media.releaseCamera(next);
			throw new MediaException("The camera track is closed");
		}

		CompletableFuture<Void> sent = send(replaced.senders);
		WebRtcException notTaken = await(sent, "Not every peer took the camera "
				+ next.options.device.getName());
		// When going back succeeds, goBack itself retires the new track, and the caller still gets
		// the sender error.
		if (notTaken != null && canGoBack && goBack(replaced, previous, sent)) {
			return notTaken;
		}
		retire(replaced, sent);
		return notTaken;
	}

	private boolean goBack(LocalTrackImpl.Replaced replaced, LocalMediaImpl.SharedCamera previous,
			CompletableFuture<Void> sent) {
		LocalTrackImpl.Replaced undone;
		synchronized (this) {
			// Swaps the old track back in with its own release; undone then holds the new track
			// that was just put in.
			undone = replaceNative(replaced.track, replaced.release);
			if (undone != null) {
				moveSinks((VideoTrack) undone.track);
				camera = previous;
			}
		}
		if (undone == null) {
			return false;
		}
		CompletableFuture<Void> back = send(undone.senders);
		WebRtcException notBack = await(back, "Not every peer went back to the camera "
				+ previous.options.device.getName());
		if (notBack != null) {
			// A failure to go back is only reported, since the caller already fails with notTaken.
			rtc.reportError(notBack);
		}
		// The new track is disposed only after both the forward and the backward sends have
		// finished.
		retire(undone, CompletableFuture.allOf(sent, back));
		return true;
	}

	private void retire(LocalTrackImpl.Replaced replaced, CompletableFuture<Void> sent) {
		// Disposes at once when the send is already done; otherwise it is disposed after the send
		// completes either way.
		if (sent.isDone()) {
			retireNow(replaced);
			return;
		}
		synchronized (this) {
			retiring.add(replaced);
		}
		sent.whenComplete((ignored, error) -> media.executor.execute(() -> {
			boolean pending;
			synchronized (this) {
				// remove returns false if beforeRelease already took this entry, so each replaced
				// track is disposed once.
				pending = retiring.remove(replaced);
			}
			if (pending) {
				retireNow(replaced);
			}
		}));
	}

	private void retireNow(LocalTrackImpl.Replaced replaced) {
		try {
			letGo(replaced);
		}
		catch (Throwable e) {
			// Reported rather than thrown, because this runs after the switch result has been
			// decided.
			rtc.reportError(new WebRtcException("Releasing the camera track replaced failed", e));
		}
	}

	@Override
	void beforeRelease() {
		List<LocalTrackImpl.Replaced> left;
		synchronized (this) {
			left = new ArrayList<>(retiring);
			retiring.clear();
		}
		// Each step goes through attempt together with the failure so far, and whatever results is
		// rethrown at the end if it is a RuntimeException or an Error.
		Throwable failure = attempt(null, () -> super.beforeRelease());
		for (LocalTrackImpl.Replaced replaced : left) {
			failure = attempt(failure, () -> letGo(replaced));
		}
		if (failure instanceof RuntimeException) {
			throw (RuntimeException) failure;
		}
		if (failure instanceof Error) {
			throw (Error) failure;
		}
	}

	private CompletableFuture<Void> send(List<SenderImpl> senders) {
		List<CompletableFuture<Void>> sending = new ArrayList<>();
		for (SenderImpl sender : senders) {
			sending.add(sender.trackReplaced(this));
		}
		// With no senders, allOf returns a future that is already complete.
		return CompletableFuture.allOf(sending.toArray(new CompletableFuture[0]));
	}

	private WebRtcException await(CompletableFuture<Void> sent, String message) {
		try {
			// Waits at most rtc.operationTimeout; each outcome becomes a returned exception, so
			// the caller decides whether to go back or throw.
			sent.get(Timeouts.toMillis(rtc.operationTimeout), TimeUnit.MILLISECONDS);
			return null;
		}
		catch (ExecutionException e) {
			return new WebRtcException(message, e.getCause());
		}
		catch (TimeoutException e) {
			return new WebRtcException(message + " within " + rtc.operationTimeout, e);
		}
		catch (InterruptedException e) {
			// Restores the interrupt flag that get cleared.
			Thread.currentThread().interrupt();
			return new WebRtcException(message, e);
		}
	}

	private static void letGo(LocalTrackImpl.Replaced replaced) {
		try {
			replaced.track.dispose();
		}
		finally {
			// The camera is released even when disposing the track throws.
			replaced.release.run();
		}
	}

}
