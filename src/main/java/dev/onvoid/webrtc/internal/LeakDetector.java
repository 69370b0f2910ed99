package dev.onvoid.webrtc.internal;

import dev.onvoid.webrtc.logging.Logging;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.ref.Cleaner;
import java.util.function.Consumer;

/**
 * Detects native objects that are garbage collected without being disposed. A Java object over
 * native memory releases that memory in its explicit dispose method; abandoning it leaks the
 * memory. The detector registers such objects with a {@link Cleaner} and reports them with a
 * warning once they are unreachable without having been disposed.
 */
final class LeakDetector {

	/**
	 * Enables leak detection when set to 'true' via the {@code webrtc.java.leak.detection}
	 * system property. Off by default.
	 */
	static final String PROPERTY = "webrtc.java.leak.detection";

	/**
	 * Captures the creation stack trace of every tracked object, to report it with each
	 * occurrence of a leak. Costly: enable it only together with {@link #PROPERTY}.
	 */
	static final String TRACE_PROPERTY = "webrtc.java.leak.trace";

	/** Whether detection is on; the gate consulted by hooks that must skip unconditional work. */
	static final boolean ENABLED = Boolean.getBoolean(PROPERTY);

	/**
	 * Both flags are read once when the class initializes, so setting either property afterwards
	 * has no effect.
	 */
	private static final boolean TRACE = Boolean.getBoolean(TRACE_PROPERTY);

	/**
	 * Computed once per class and cached. A type needs release only if it has a public no-argument
	 * dispose or close method, inherited ones included.
	 */
	private static final ClassValue<Boolean> MUST_RELEASE = new ClassValue<>() {
		@Override
		protected Boolean computeValue(Class<?> type) {
			// The library's own reference counted types are disposed through a release, which the
			// library owns.
			if (RefCounted.class.isAssignableFrom(type)) {
				return false;
			}

			return hasMethod(type, "dispose") || hasMethod(type, "close");
		}
	};

	/** How a leak is reported. Replaceable to observe leaks without parsing a log. */
	static volatile Consumer<String> reporter = Logging::warn;

	private static volatile Cleaner cleaner;

	private LeakDetector() {
	}

	/** Enables the native backend when detection is on. */
	static void initialize() {
		if (ENABLED) {
			enableNative();
		}
	}

	/**
	 * Starts tracking the given object when it must be disposed explicitly.
	 *
	 * @return the record to mark it as disposed, or {@code null} when not tracked
	 */
	static Record track(NativeObject object) {
		Class<?> type = object.getClass();

		// Untracked types get a null record, so callers must allow for null.
		if (!MUST_RELEASE.get(type)) {
			return null;
		}

		// The record holds only the type name and an optional trace, never the object. A cleaner
		// action that reached the object would keep it reachable, and it would never be reported.
		Record record = new Record(type.getName(), TRACE ? new Throwable("Created here") : null);
		cleaner().register(object, record);

		return record;
	}

	/**
	 * Created lazily, so no thread starts unless something is tracked. The volatile read with a
	 * locked recheck creates it at most once.
	 */
	private static Cleaner cleaner() {
		Cleaner c = cleaner;

		if (c == null) {
			synchronized (LeakDetector.class) {
				c = cleaner;

				if (c == null) {
					c = Cleaner.create(task -> {
						Thread thread = new Thread(task, "webrtc-leak-detector");
						// A daemon thread, so the detector never keeps the JVM alive.
						thread.setDaemon(true);
						return thread;
					});

					cleaner = c;
				}
			}
		}

		return c;
	}

	private static native void enableNative();

	private static boolean hasMethod(Class<?> type, String name) {
		try {
			type.getMethod(name);
			return true;
		}
		catch (NoSuchMethodException e) {
			return false;
		}
	}

	/** The cleaner action that reports a tracked object which was not released. */
	static final class Record implements Runnable {

		final String type;
		final Throwable origin;
		/**
		 * Set by the owner on dispose. Checked is set once the cleaner action has run, whether or
		 * not it reported.
		 */
		volatile boolean released;
		volatile boolean checked;

		Record(String type, Throwable origin) {
			this.type = type;
			this.origin = origin;
		}

		@Override
		public void run() {
			try {
				report();
			}
			finally {
				checked = true;
			}
		}

		private void report() {
			if (released) {
				return;
			}

			StringBuilder message = new StringBuilder(type)
					.append(" was not disposed before it became unreachable; its native object leaks");

			if (origin != null) {
				StringWriter stack = new StringWriter();
				origin.printStackTrace(new PrintWriter(stack));
				message.append(System.lineSeparator()).append(stack);
			}

			try {
				// The reporter may be replaced at any time, so it is read on each report.
				reporter.accept(message.toString());
			}
			catch (RuntimeException | LinkageError ignored) {
				// A cleaner action must never fail.
			}
		}
	}
}
