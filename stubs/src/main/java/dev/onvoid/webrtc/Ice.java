// Stand-in for the native engine's network: a JVM-wide registry of candidate addresses through
// which the in-process peer connections find each other, the paths the control class blocks, and
// the timer that runs the connectivity checks.
package dev.onvoid.webrtc;

import java.security.SecureRandom;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The stand-in network. All connection state is guarded by {@link #LOCK}; observers are never
 * called while it is held.
 */
final class Ice {

	/** Guards the state of every connection, channel and transceiver of the stand-in. */
	static final Object LOCK = new Object();

	/** Runs the connectivity checks and consent of every connection. */
	static final ScheduledExecutorService TIMER = Executors.newSingleThreadScheduledExecutor(task -> {
		Thread thread = new Thread(task, "webrtc-stand-in-ice");
		thread.setDaemon(true);
		return thread;
	});

	/** How often the checks run. */
	static final long TICK_MILLIS = 20;

	/** The candidate addresses and the connection and ICE generation that own them. */
	static final Map<String, Endpoint> ADDRESSES = new ConcurrentHashMap<>();

	/** Connections whose path the control class blocked. */
	static final Set<RTCPeerConnection> BLOCKED = ConcurrentHashMap.newKeySet();

	/** A connection that loses its path is DISCONNECTED after this, and FAILED after the next. */
	static volatile Duration consentTimeout = Duration.ofSeconds(1);
	static volatile Duration failedTimeout = Duration.ofSeconds(5);

	/** A connection whose checks all fail goes FAILED after this. */
	static volatile Duration failTimeout = Duration.ofSeconds(6);

	private static final AtomicInteger PORTS = new AtomicInteger(50000);

	private static final SecureRandom RANDOM = new SecureRandom();

	private Ice() {
	}

	/** Who owns a candidate address: a connection with the local credentials of one generation. */
	record Endpoint(RTCPeerConnection connection, String ufrag, String type) {
	}

	/**
	 * Makes the candidates of a gathering and registers their addresses.
	 *
	 * @return the candidate attributes, without "a="
	 */
	static List<String> gather(RTCPeerConnection connection, RTCConfiguration config, String ufrag) {
		List<String> candidates = new ArrayList<>();
		int hostPort = PORTS.incrementAndGet();

		if (config.iceTransportPolicy != RTCIceTransportPolicy.RELAY) {
			candidates.add(candidate(connection, ufrag, 1, 2122260223L, "127.0.0.1", hostPort, "host", null));
		}

		for (RTCIceServer server : config.iceServers) {
			for (String url : server.urls) {
				boolean stun = url.startsWith("stun:") || url.startsWith("stuns:");

				if (stun && config.iceTransportPolicy != RTCIceTransportPolicy.RELAY) {
					// No server is contacted: each STUN URL gives an srflx candidate at once,
					// unlike a real engine, which needs the server's reply.
					candidates.add(candidate(connection, ufrag, 2, 1686052607L, "127.0.0.2",
							PORTS.incrementAndGet(), "srflx", "127.0.0.1 rport " + hostPort));
				}
				else if (!stun) {
					// Likewise each TURN URL gives a relay candidate without an allocation, so the
					// server never checks the credentials.
					candidates.add(candidate(connection, ufrag, 3, 41885439L, "127.0.0.3",
							PORTS.incrementAndGet(), "relay", "127.0.0.1 rport " + hostPort));
				}
			}
		}

		return candidates;
	}

	/** Whether the path between two connections is blocked at either end. */
	static boolean blocked(RTCPeerConnection one, RTCPeerConnection other) {
		return BLOCKED.contains(one) || BLOCKED.contains(other);
	}

	/** Forgets the addresses a connection registered. */
	static void forget(RTCPeerConnection connection) {
		ADDRESSES.values().removeIf(endpoint -> endpoint.connection() == connection);
	}

	/** The owner of the address in a candidate attribute, or {@code null}. */
	static Endpoint resolve(String candidate) {
		String[] parts = candidate.trim().split("\\s+");
		return parts.length > 5 ? ADDRESSES.get(parts[4] + ":" + parts[5]) : null;
	}

	/** The value after a token in a candidate attribute, such as its "ufrag" or "typ". */
	static String token(String candidate, String name) {
		String[] parts = candidate.trim().split("\\s+");

		for (int i = 0; i < parts.length - 1; i++) {
			if (parts[i].equals(name)) {
				return parts[i + 1];
			}
		}

		return null;
	}

	static String random(int length) {
		String alphabet = "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789+/";
		StringBuilder out = new StringBuilder(length);

		for (int i = 0; i < length; i++) {
			out.append(alphabet.charAt(RANDOM.nextInt(alphabet.length())));
		}

		return out.toString();
	}

	static long randomSsrc() {
		return RANDOM.nextInt() & 0xFFFFFFFFL;
	}

	/**
	 * Whether the engine accepts the configuration: known URL schemes with a host, and TURN
	 * servers with credentials.
	 */
	static boolean valid(RTCConfiguration config) {
		if (config.iceServers == null) {
			return false;
		}

		for (RTCIceServer server : config.iceServers) {
			if (server == null || server.urls == null || server.urls.isEmpty()) {
				return false;
			}

			for (String url : server.urls) {
				if (url == null || !url.matches("(stuns?|turns?):[^\\s:?/]+(:\\d{1,5})?(\\?transport=(udp|tcp))?")) {
					return false;
				}

				if (url.startsWith("turn") && (server.username == null || server.password == null)) {
					return false;
				}
			}
		}

		return true;
	}

	static RTCConfiguration copy(RTCConfiguration config) {
		RTCConfiguration copy = new RTCConfiguration();
		copy.iceTransportPolicy = config.iceTransportPolicy;
		copy.bundlePolicy = config.bundlePolicy;
		copy.enableImplicitRollback = config.enableImplicitRollback;

		for (RTCIceServer server : config.iceServers) {
			RTCIceServer s = new RTCIceServer();
			s.urls.addAll(server.urls);
			s.username = server.username;
			s.password = server.password;
			copy.iceServers.add(s);
		}

		return copy;
	}

	private static String candidate(RTCPeerConnection connection, String ufrag, int foundation,
			long priority, String ip, int port, String type, String related) {
		ADDRESSES.put(ip + ":" + port, new Endpoint(connection, ufrag, type));

		return "candidate:" + foundation + " 1 udp " + priority + " " + ip + " " + port + " typ " + type
				+ (related != null ? " raddr " + related : "") + " generation 0 ufrag " + ufrag
				+ " network-id 1";
	}
}
