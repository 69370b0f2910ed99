// Stand-in for the native engine's SCTP data channel: the state that the wrappers of one channel
// share, and the ordered, reliable carriage of its messages to the channel on the other side.
package dev.onvoid.webrtc;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

/**
 * One data channel of a connection. Guarded by {@link Ice#LOCK}; every observer call runs on the
 * connection's signaling thread.
 */
final class Channel {

	/** The largest message the channel carries. */
	static final int MAX_MESSAGE_SIZE = 262144;

	final RTCPeerConnection connection;
	final String label;
	final RTCDataChannelInit init;

	int id;
	RTCDataChannelState state = RTCDataChannelState.CONNECTING;
	RTCDataChannelObserver observer;
	long bufferedAmount;
	/** The channel on the other side, once open. */
	Channel remote;
	/** Messages that arrived before an observer was registered. */
	final List<RTCDataChannelBuffer> held = new ArrayList<>();

	Channel(RTCPeerConnection connection, String label, RTCDataChannelInit init) {
		this.connection = connection;
		this.label = label;
		this.init = init;
		this.id = init.negotiated ? init.id : -1;
	}

	void send(RTCDataChannelBuffer buffer, RTCDataChannelSendObserver sent) {
		byte[] data = RTCDataChannel.copyWindow(buffer.data);
		String failure = null;

		synchronized (Ice.LOCK) {
			if (state != RTCDataChannelState.OPEN) {
				failure = "The data channel " + label + " is not open";
			}
			else if (data.length > MAX_MESSAGE_SIZE) {
				failure = "The message of " + data.length + " bytes exceeds the maximum message size";
			}
			else {
				bufferedAmount += data.length;
			}
		}

		if (failure != null) {
			String reason = failure;
			// Told also once the connection is closed, so that every send settles.
			connection.transmit(() -> sent.onFailure(reason));
			return;
		}

		connection.transmit(() -> {
			long previous;
			Channel target;

			synchronized (Ice.LOCK) {
				previous = bufferedAmount;
				bufferedAmount -= data.length;
				target = remote;
				connection.bytesSent += data.length + 28;
			}

			// Likewise told once the connection is closed.
			if (target != null) {
				sent.onSuccess();
			}
			else {
				sent.onFailure("The data channel " + label + " is closed");
			}

			connection.callback(() -> {
				RTCDataChannelObserver o = observer;

				if (o != null) {
					o.onBufferedAmountChange(previous);
				}
			});

			if (target != null) {
				// Every message arrives, in order, whatever init asks; a real channel with ordered
				// false or a retransmit limit may reorder or drop messages.
				connection.carry(target.connection, () -> target.receive(data, buffer.binary));
			}
		});
	}

	/** Takes a message on the receiving connection's signaling thread, in order. */
	private void receive(byte[] data, boolean binary) {
		connection.post(() -> {
			synchronized (Ice.LOCK) {
				if (state != RTCDataChannelState.OPEN && state != RTCDataChannelState.CLOSING) {
					return;
				}

				connection.bytesReceived += data.length + 28;
				held.add(new RTCDataChannelBuffer(ByteBuffer.wrap(data), binary));
			}

			flush();
		});
	}

	/** Hands the held messages to the observer, if there is one; signaling thread only. */
	void flush() {
		while (true) {
			RTCDataChannelObserver o;
			RTCDataChannelBuffer message;

			synchronized (Ice.LOCK) {
				o = observer;

				if (o == null || held.isEmpty()) {
					return;
				}

				message = held.remove(0);
			}

			o.onMessage(message);
		}
	}

	/** Closes after the messages already sent; the other side closes after receiving them. */
	void close() {
		synchronized (Ice.LOCK) {
			if (state == RTCDataChannelState.CLOSING || state == RTCDataChannelState.CLOSED) {
				return;
			}

			state = RTCDataChannelState.CLOSING;
		}

		stateChanged();
		connection.transmit(() -> {
			Channel target;

			synchronized (Ice.LOCK) {
				state = RTCDataChannelState.CLOSED;
				target = remote;
				remote = null;
			}

			stateChanged();

			if (target != null) {
				// After the messages that wait for a blocked path.
				connection.carry(target.connection, target::remoteClosed);
			}
		});
	}

	/** The other side closed; runs after its last message reached this side. */
	void remoteClosed() {
		connection.post(() -> {
			synchronized (Ice.LOCK) {
				if (state == RTCDataChannelState.CLOSED) {
					return;
				}

				state = RTCDataChannelState.CLOSING;
				remote = null;
			}

			flush();
			fireState();

			synchronized (Ice.LOCK) {
				state = RTCDataChannelState.CLOSED;
			}

			fireState();
		});
	}

	void stateChanged() {
		connection.callback(this::fireState);
	}

	private void fireState() {
		RTCDataChannelObserver o = observer;

		if (o != null) {
			o.onStateChange();
		}
	}
}
