// Stand-in for the native engine's system audio device module: it selects the default devices and,
// in place of a microphone, captures a synthetic signal in chunks of 10 ms of 48 kHz mono 16-bit
// PCM. Playout is discarded.
package dev.onvoid.webrtc.media.audio;

import dev.onvoid.webrtc.logging.Logging;
import dev.onvoid.webrtc.media.MediaDevices;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * The audio device module of the system.
 * <p>
 * The microphone signal is a 440 Hz tone at 0.6 of full scale for one second, then one second of
 * silence, over and over: speech and pauses for the voice activity detection. It is captured while
 * recording is started and at least one capture sink (the engine, for its microphone sources) is
 * added, on one daemon thread.
 */
public final class AudioDeviceModule extends AudioDeviceModuleBase {

	private static final int SAMPLE_RATE = 48_000;
	private static final int FRAMES = SAMPLE_RATE / 100;
	private static final double AMPLITUDE = 0.6;
	private static final double FREQUENCY = 440;

	private final CopyOnWriteArrayList<AudioTrackSink> sinks = new CopyOnWriteArrayList<>();

	/** Guarded by this, like the capture. */
	private boolean recording;
	private ScheduledExecutorService capture;

	/**
	 * Selects the first microphone and the first speaker listed, if any.
	 */
	public AudioDeviceModule() {
		List<AudioDevice> microphones = MediaDevices.getAudioCaptureDevices();
		if (!microphones.isEmpty()) {
			setRecordingDevice(microphones.get(0));
		}
		List<AudioDevice> speakers = MediaDevices.getAudioRenderDevices();
		if (!speakers.isEmpty()) {
			setPlayoutDevice(speakers.get(0));
		}
	}

	@Override
	public synchronized void startRecording() {
		super.startRecording();
		recording = true;
		updateCapture();
	}

	@Override
	public synchronized void stopRecording() {
		super.stopRecording();
		recording = false;
		updateCapture();
	}

	/**
	 * Stand-in: adds a sink of the captured audio, called on the capture thread. The first sink
	 * starts recording if it is not started.
	 */
	public synchronized void addCaptureSink(AudioTrackSink sink) {
		Objects.requireNonNull(sink, "sink");
		if (sinks.addIfAbsent(sink) && sinks.size() == 1 && !recording) {
			initRecording();
			startRecording();
		}
		updateCapture();
	}

	/**
	 * Stand-in: removes a sink of the captured audio; nothing happens if there is none.
	 */
	public synchronized void removeCaptureSink(AudioTrackSink sink) {
		sinks.remove(sink);
		updateCapture();
	}

	@Override
	public void dispose() {
		synchronized (this) {
			sinks.clear();
			updateCapture();
		}
		super.dispose();
	}

	/**
	 * Runs the capture while recording with a sink. Callers hold the lock.
	 */
	private void updateCapture() {
		boolean wanted = recording && !sinks.isEmpty();
		if (wanted && capture == null) {
			capture = Executors.newSingleThreadScheduledExecutor(runnable -> {
				Thread thread = new Thread(runnable, "webrtc-audio-capture");
				thread.setDaemon(true);
				return thread;
			});
			ScheduledExecutorService executor = capture;
			// The signal starts over with each capture, at the tone.
			long[] position = new long[1];
			capture.scheduleAtFixedRate(() -> captureChunk(executor, position), 0, 10, TimeUnit.MILLISECONDS);
		}
		else if (!wanted && capture != null) {
			// Not interrupted: a chunk being handed out is finished first.
			capture.shutdown();
			capture = null;
		}
	}

	/**
	 * Makes one chunk and hands it to the sinks, without holding the lock.
	 */
	private void captureChunk(ScheduledExecutorService executor, long[] position) {
		if (executor.isShutdown()) {
			return;
		}

		ByteBuffer pcm = ByteBuffer.allocate(FRAMES * 2).order(ByteOrder.nativeOrder());
		for (int i = 0; i < FRAMES; i++) {
			long sample = position[0]++;
			// Even seconds carry the tone, odd seconds are silent.
			boolean tone = (sample / SAMPLE_RATE) % 2 == 0;
			double value = tone ? AMPLITUDE * Math.sin(2 * Math.PI * FREQUENCY * sample / SAMPLE_RATE) : 0;
			pcm.putShort((short) Math.round(value * Short.MAX_VALUE));
		}
		byte[] data = pcm.array();

		for (AudioTrackSink sink : sinks) {
			try {
				sink.onData(data, 16, SAMPLE_RATE, 1, FRAMES);
			}
			catch (RuntimeException e) {
				Logging.error("An audio capture sink failed", e);
			}
		}
	}
}
