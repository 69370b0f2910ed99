package dev.onvoid.webrtc.client;

import java.nio.ByteBuffer;
import java.util.concurrent.CompletableFuture;
import java.util.function.Consumer;

/**
 * A channel that carries bytes instead of media.
 */
public interface DataChannel extends AutoCloseable {

	String label();

	ChannelState state();

	/**
	 * Completes once the channel is open.
	 */
	CompletableFuture<DataChannel> whenOpen();

	CompletableFuture<Void> send(String message);

	CompletableFuture<Void> send(byte[] data);

	CompletableFuture<Void> send(ByteBuffer data);

	/**
	 * Bytes queued locally but not yet accepted by the transport.
	 */
	long bufferedAmount();

	Subscription onMessage(Consumer<Message> listener);

	Subscription onStateChange(Consumer<ChannelState> listener);

	/**
	 * Overridden to declare no checked exception, unlike AutoCloseable.
	 */
	@Override
	void close();

}
