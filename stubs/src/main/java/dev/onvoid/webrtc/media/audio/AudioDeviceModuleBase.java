// Stand-in for the native engine's audio device module: the selection of the microphone and the
// speaker, and the states of recording and playout. Callers may subclass it to supply their own
// audio layer.
package dev.onvoid.webrtc.media.audio;

import dev.onvoid.webrtc.internal.DisposableNativeObject;
import dev.onvoid.webrtc.media.MediaDevices;

import java.util.List;

/**
 * An audio device module: it records from a microphone and plays to a speaker.
 * <p>
 * Initializing, starting and stopping are idempotent. Recording and playout start only once
 * initialized, and stopping leaves them uninitialized.
 */
public abstract class AudioDeviceModuleBase extends DisposableNativeObject {

	/** Guarded by this, like every field below. */
	private AudioDevice recordingDevice;
	private AudioDevice playoutDevice;
	private boolean recordingInitialized;
	private boolean playoutInitialized;
	private boolean disposed;

	protected AudioDeviceModuleBase() {
	}

	/**
	 * Selects the microphone, also while recording.
	 *
	 * @throws IllegalArgumentException if the device is null or not a listed microphone.
	 */
	public synchronized void setRecordingDevice(AudioDevice device) {
		requireOpen();
		recordingDevice = requireListed(device, MediaDevices.getAudioCaptureDevices(), "microphone");
	}

	/**
	 * Selects the speaker, also while playing.
	 *
	 * @throws IllegalArgumentException if the device is null or not a listed speaker.
	 */
	public synchronized void setPlayoutDevice(AudioDevice device) {
		requireOpen();
		playoutDevice = requireListed(device, MediaDevices.getAudioRenderDevices(), "speaker");
	}

	public synchronized void initRecording() {
		requireOpen();
		recordingInitialized = true;
	}

	/**
	 * @throws IllegalStateException if recording is not initialized.
	 */
	public synchronized void startRecording() {
		requireOpen();
		if (!recordingInitialized) {
			throw new IllegalStateException("Recording is not initialized");
		}
	}

	public synchronized void stopRecording() {
		recordingInitialized = false;
	}

	public synchronized void initPlayout() {
		requireOpen();
		playoutInitialized = true;
	}

	/**
	 * @throws IllegalStateException if playout is not initialized.
	 */
	public synchronized void startPlayout() {
		requireOpen();
		if (!playoutInitialized) {
			throw new IllegalStateException("Playout is not initialized");
		}
	}

	public synchronized void stopPlayout() {
		playoutInitialized = false;
	}

	/**
	 * Stops recording and playout, and releases the module. Disposing again does nothing.
	 */
	@Override
	public void dispose() {
		synchronized (this) {
			if (disposed) {
				return;
			}
			stopRecording();
			stopPlayout();
			disposed = true;
		}
		super.dispose();
	}

	private void requireOpen() {
		if (disposed) {
			throw new IllegalStateException("The audio device module has been disposed");
		}
	}

	private static AudioDevice requireListed(AudioDevice device, List<AudioDevice> listed, String kind) {
		if (device == null) {
			throw new IllegalArgumentException("No " + kind + " was given");
		}
		if (!listed.contains(device)) {
			throw new IllegalArgumentException("The " + kind + " " + device.getName() + " is not connected");
		}
		return device;
	}
}
