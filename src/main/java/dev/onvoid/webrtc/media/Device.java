package dev.onvoid.webrtc.media;

import java.util.Objects;

/**
 * An audio or video device of the system. Two devices are equal when they are of the same type and
 * have the same descriptor, so the devices of two enumerations compare equal.
 */
public abstract class Device {

	private final String name;

	/** Unique per device of a type; stable across enumerations. */
	private final String descriptor;

	/**
	 * @param name The name to show to a user.
	 * @param descriptor The unique identifier of the device.
	 */
	protected Device(String name, String descriptor) {
		// Null is refused up front, so equals, hashCode and toString need no null checks.
		this.name = Objects.requireNonNull(name, "name");
		this.descriptor = Objects.requireNonNull(descriptor, "descriptor");
	}

	/** The name to show to a user. */
	public String getName() {
		return name;
	}

	/** The unique identifier of the device. */
	public String getDescriptor() {
		return descriptor;
	}

	@Override
	public boolean equals(Object other) {
		// Comparing the class rather than using instanceof, so an AudioDevice never equals a
		// VideoDevice with the same descriptor.
		if (this == other) {
			return true;
		}
		// The name is left out: it may change while the device stays the same.
		return other != null && getClass() == other.getClass()
				&& descriptor.equals(((Device) other).descriptor);
	}

	@Override
	public int hashCode() {
		// Uses the same fields as equals; the name is left out, so a renamed device keeps its
		// hash.
		return 31 * getClass().getName().hashCode() + descriptor.hashCode();
	}

	@Override
	public String toString() {
		return getClass().getSimpleName() + "[name=" + name + ", descriptor=" + descriptor + ']';
	}
}
