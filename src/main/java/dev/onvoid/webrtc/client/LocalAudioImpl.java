/*
 * Local audio track that lets callers subscribe to voice activity and to PCM data through sinks.
 * For a microphone, voice activity listeners are registered on the factory; for any other track
 * they go on the track itself. Listeners and sinks are recorded under this object's lock, so
 * beforeRelease can detach whatever is still attached. Each cancel function detaches only its own
 * entry, and only while the track is live.
 */
package dev.onvoid.webrtc.client;

import dev.onvoid.webrtc.media.audio.AudioDataAccess;
import dev.onvoid.webrtc.media.audio.AudioTrack;
import dev.onvoid.webrtc.media.audio.AudioTrackSink;
import dev.onvoid.webrtc.media.audio.VoiceActivityConfig;
import dev.onvoid.webrtc.media.audio.VoiceActivityListener;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.function.Consumer;

class LocalAudioImpl extends LocalTrackImpl implements LocalAudio {

	private final boolean microphone;

	private final List<VoiceActivity> listeners = new ArrayList<>();

	private final List<AudioTrackSink> sinks = new ArrayList<>();

	LocalAudioImpl(LocalMediaImpl media, AudioTrack track, Runnable releaseSource,
			boolean microphone) {
		super(media, track, MediaKind.AUDIO, releaseSource);
		this.microphone = microphone;
	}

	@Override
	public Subscription onVoiceActivity(Consumer<Boolean> handler) {
		return onVoiceActivity(new VoiceActivityConfig(), handler);
	}

	@Override
	public Subscription onVoiceActivity(VoiceActivityConfig config,
			Consumer<Boolean> handler) {
		Objects.requireNonNull(config, "config");
		Objects.requireNonNull(handler, "handler");

		VoiceActivity listener = new VoiceActivity(handler);
		synchronized (this) {
			if (!isLive()) {
				// On a track that is no longer live, nothing is registered and the returned
				// subscription does nothing.
				return () -> {
				};
			}
			if (microphone) {
				rtc.factory.addVoiceActivityListener(config, listener);
			}
			else {
				audioTrack().addVoiceActivityListener(config, listener);
			}
			listeners.add(listener);
		}
		return () -> {
			// Set before taking the lock, so delivery stops at once, even for callbacks already
			// queued.
			listener.closed = true;
			synchronized (this) {
				// The remove check makes a second cancel, or a cancel after beforeRelease cleared
				// the list, detach nothing.
				if (isLive() && listeners.remove(listener)) {
					detach(listener);
				}
			}
		};
	}

	Subscription onPcm(AudioTrackSink sink) {
		Objects.requireNonNull(sink, "sink");
		synchronized (this) {
			if (!isLive()) {
				return () -> {
				};
			}
			sinks.add(sink);
			audioTrack().addSink(sink, AudioDataAccess.REUSED);
		}
		return () -> {
			synchronized (this) {
				if (isLive() && sinks.remove(sink)) {
					audioTrack().removeSink(sink);
				}
			}
		};
	}

	@Override
	void beforeRelease() {
		List<VoiceActivity> attached;
		List<AudioTrackSink> attachedSinks;
		synchronized (this) {
			// Copies and clears under the lock and detaches outside it; a subscription cancelled
			// afterwards no longer finds its entry.
			attached = new ArrayList<>(listeners);
			listeners.clear();
			attachedSinks = new ArrayList<>(sinks);
			sinks.clear();
		}
		for (VoiceActivity listener : attached) {
			listener.closed = true;
			detach(listener);
		}
		for (AudioTrackSink sink : attachedSinks) {
			audioTrack().removeSink(sink);
		}
	}

	boolean isMicrophone() {
		return microphone;
	}

	private void detach(VoiceActivity listener) {
		if (microphone) {
			rtc.factory.removeVoiceActivityListener(listener);
		}
		else {
			audioTrack().removeVoiceActivityListener(listener);
		}
	}

	private AudioTrack audioTrack() {
		return (AudioTrack) nativeTrack();
	}

	private final class VoiceActivity implements VoiceActivityListener {

		private final Consumer<Boolean> handler;

		volatile boolean closed;

		VoiceActivity(Consumer<Boolean> handler) {
			this.handler = handler;
		}

		@Override
		public void onVoiceActivity(boolean speaking) {
			// Checked both here and again on the events executor, so activity queued before a
			// cancel is not delivered after it.
			if (closed) {
				return;
			}
			media.events.execute(() -> {
				if (!closed) {
					handler.accept(speaking);
				}
			});
		}

	}

}
