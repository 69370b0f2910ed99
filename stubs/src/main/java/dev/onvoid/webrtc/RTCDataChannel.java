// Stand-in for the native engine's data channel: a thin wrapper over the shared channel state.
package dev.onvoid.webrtc;

import dev.onvoid.webrtc.internal.DisposableNativeObject;

import java.nio.ByteBuffer;

/**
 * A data channel.
 */
public class RTCDataChannel extends DisposableNativeObject {

	private final Channel model;

	RTCDataChannel(Channel model) {
		this.model = model;
	}

	/**
	 * Copies the bytes from the position to the limit of a buffer, without moving its position.
	 */
	public static byte[] copyWindow(ByteBuffer buffer) {
		byte[] copy = new byte[buffer.remaining()];
		buffer.duplicate().get(copy);
		return copy;
	}

	public String getLabel() {
		return model.label;
	}

	public RTCDataChannelState getState() {
		synchronized (Ice.LOCK) {
			return model.state;
		}
	}

	public long getBufferedAmount() {
		synchronized (Ice.LOCK) {
			return model.bufferedAmount;
		}
	}

	public void registerObserver(RTCDataChannelObserver observer) {
		synchronized (Ice.LOCK) {
			model.observer = observer;
		}

		// Messages held until now follow on the signaling thread, before any later one.
		model.connection.post(model::flush);
	}

	public void unregisterObserver() {
		synchronized (Ice.LOCK) {
			model.observer = null;
		}
	}

	/**
	 * Queues a message; the observer hears once whether it was queued.
	 */
	public void sendAsync(RTCDataChannelBuffer buffer, RTCDataChannelSendObserver observer) {
		model.send(buffer, observer);
	}

	public void close() {
		model.close();
	}
}
