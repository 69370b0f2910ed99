package dev.onvoid.webrtc.client;

import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

/**
 * A thread-safe list of event handlers and the delivery of the events to the registered handlers.
 * <p>
 * Every handler is wrapped in its own entry, so the same handler can be added several times and each subscription
 * removes only its own entry.
 */
final class Handlers<T> {

	/**
	 * The registered handlers.
	 */
	private final CopyOnWriteArrayList<Entry<T>> entries = new CopyOnWriteArrayList<>();

	/**
	 * The handler of the failures of event delivery.
	 */
	private final Consumer<Throwable> errorHandler;

	/**
	 * Creates an empty list.
	 */
	Handlers(Consumer<Throwable> errorHandler) {
		this.errorHandler = errorHandler;
	}

	/**
	 * Adds the given handler to the list and returns a subscription that removes it.
	 */
	Subscription add(Consumer<? super T> handler) {
		// A new entry per call keeps duplicate handlers apart; remove relies on the entry's
		// identity equality, so each subscription removes only its own entry.
		Entry<T> entry = new Entry<>(handler);
		entries.add(entry);
		return () -> entries.remove(entry);
	}

	/**
	 * Sends the given event to the handlers and passes anything thrown by a handler to the error handler.
	 */
	void accept(T value) {
		// Iterating over a copy-on-write snapshot lets a handler subscribe or unsubscribe during
		// delivery without a ConcurrentModificationException; those changes take effect from the
		// next event.
		for (Entry<T> entry : entries) {
			try {
				entry.handler.accept(value);
			} catch (Throwable e) {
				errorHandler.accept(e);
			}
		}
	}

	/**
	 * Checks whether the list is empty.
	 */
	boolean isEmpty() {
		return entries.isEmpty();
	}

	/**
	 * Removes every handler of the list.
	 */
	void clear() {
		entries.clear();
	}

	/**
	 * The identity-based wrapper of a handler that distinguishes equal handlers.
	 */
	private static final class Entry<T> {

		/**
		 * The wrapped handler.
		 */
		final Consumer<? super T> handler;

		/**
		 * Creates a new wrapper for the given handler.
		 */
		Entry(Consumer<? super T> handler) {
			this.handler = handler;
		}
	}
}
