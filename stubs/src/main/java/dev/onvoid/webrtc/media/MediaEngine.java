// Stand-in for the media part of the native engine's peer connection factory: it makes the tracks
// and the microphone sources, and runs the voice activity detection on the audio device module's
// capture.
package dev.onvoid.webrtc.media;

import dev.onvoid.webrtc.logging.Logging;
import dev.onvoid.webrtc.media.audio.AudioDeviceModule;
import dev.onvoid.webrtc.media.audio.AudioDeviceModuleBase;
import dev.onvoid.webrtc.media.audio.AudioOptions;
import dev.onvoid.webrtc.media.audio.AudioTrack;
import dev.onvoid.webrtc.media.audio.AudioTrackSink;
import dev.onvoid.webrtc.media.audio.AudioTrackSource;
import dev.onvoid.webrtc.media.audio.VoiceActivityConfig;
import dev.onvoid.webrtc.media.audio.VoiceActivityListener;
import dev.onvoid.webrtc.media.video.VideoTrack;
import dev.onvoid.webrtc.media.video.VideoTrackSource;

import java.util.List;
import java.util.Objects;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in: what the engine's factory does for media.
 * <p>
 * Microphone sources get the capture of the {@link AudioDeviceModule}; the engine takes that
 * capture while at least one microphone source is alive. With no module, or a module of the
 * caller's, microphone sources stay silent.
 */
public final class MediaEngine {

	private final AudioDeviceModuleBase module;

	private final List<Microphone> microphones = new CopyOnWriteArrayList<>();
	private final List<Detection> detections = new CopyOnWriteArrayList<>();
	private final AudioTrackSink capture = this::captured;

	/** Guarded by this, like disposed. */
	private boolean capturing;
	private boolean disposed;

	/**
	 * @param module The audio device module, or {@code null} when headless.
	 */
	public MediaEngine(AudioDeviceModuleBase module) {
		this.module = module;
	}

	/**
	 * Makes a track that gets the frames of the source.
	 */
	public VideoTrack createVideoTrack(String id, VideoTrackSource source) {
		Objects.requireNonNull(id, "id");
		Objects.requireNonNull(source, "source");
		requireOpen();

		TrackCore core = new TrackCore(id, MediaType.VIDEO);
		source.attach(core);
		return new VideoTrack(core);
	}

	/**
	 * Makes a microphone source fed by the module. The audio options are accepted and ignored: the
	 * stand-in does not process audio.
	 */
	public AudioTrackSource createAudioSource(AudioOptions options) {
		Objects.requireNonNull(options, "options");
		requireOpen();

		Microphone microphone = new Microphone();
		microphones.add(microphone);
		updateCapture();
		return microphone;
	}

	/**
	 * Makes a track that gets the PCM of the source.
	 */
	public AudioTrack createAudioTrack(String id, AudioTrackSource source) {
		Objects.requireNonNull(id, "id");
		Objects.requireNonNull(source, "source");
		requireOpen();

		TrackCore core = new TrackCore(id, MediaType.AUDIO);
		source.attach(core);
		return new AudioTrack(core);
	}

	/**
	 * Adds a listener of the voice activity on the module's capture, with a detector of its own.
	 * The listener is called on the capture thread.
	 */
	public void addVoiceActivityListener(VoiceActivityConfig config, VoiceActivityListener listener) {
		Objects.requireNonNull(config, "config");
		Objects.requireNonNull(listener, "listener");

		synchronized (this) {
			for (Detection detection : detections) {
				if (detection.listener == listener) {
					return;
				}
			}
			detections.add(new Detection(listener, new SpeechDetector(config)));
		}
	}

	/**
	 * Removes a listener; nothing happens if there is none.
	 */
	public void removeVoiceActivityListener(VoiceActivityListener listener) {
		detections.removeIf(detection -> detection.listener == listener);
	}

	/**
	 * Stops taking the capture of the module. The module itself is left to its owner.
	 */
	public void dispose() {
		synchronized (this) {
			disposed = true;
		}
		detections.clear();
		updateCapture();
	}

	private synchronized void requireOpen() {
		if (disposed) {
			throw new IllegalStateException("The factory has been disposed");
		}
	}

	/**
	 * Takes the capture while a microphone source is alive. The module's lock is taken inside this
	 * one, never the other way round.
	 */
	private synchronized void updateCapture() {
		if (!(module instanceof AudioDeviceModule)) {
			return;
		}

		boolean wanted = !disposed && !microphones.isEmpty();
		if (wanted == capturing) {
			return;
		}
		capturing = wanted;

		AudioDeviceModule system = (AudioDeviceModule) module;
		if (wanted) {
			system.addCaptureSink(capture);
		}
		else {
			system.removeCaptureSink(capture);
		}
	}

	/**
	 * One chunk of the capture, on the capture thread.
	 */
	private void captured(byte[] data, int bitsPerSample, int sampleRate, int channels, int frames) {
		for (Microphone microphone : microphones) {
			microphone.onData(data, bitsPerSample, sampleRate, channels, frames);
		}

		for (Detection detection : detections) {
			Boolean active = detection.detector.process(data, bitsPerSample, sampleRate, channels, frames);
			if (active != null) {
				try {
					detection.listener.onVoiceActivity(active);
				}
				catch (RuntimeException e) {
					Logging.error("A voice activity listener failed", e);
				}
			}
		}
	}

	/**
	 * A microphone source: the capture of the module, while it is alive.
	 */
	private final class Microphone extends AudioTrackSource implements AudioTrackSink {

		@Override
		public void onData(byte[] data, int bitsPerSample, int sampleRate, int channels, int frames) {
			deliver(data, bitsPerSample, sampleRate, channels, frames);
		}

		@Override
		public void dispose() {
			microphones.remove(this);
			updateCapture();
			super.dispose();
		}
	}

	private record Detection(VoiceActivityListener listener, SpeechDetector detector) {
	}
}
