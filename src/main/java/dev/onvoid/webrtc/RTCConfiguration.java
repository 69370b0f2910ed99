package dev.onvoid.webrtc;

import java.util.ArrayList;
import java.util.List;

/**
 * The configuration of a peer connection.
 */
public class RTCConfiguration {

	/**
	 * The STUN and TURN servers that ICE may use.
	 */
	public List<RTCIceServer> iceServers = new ArrayList<>();

	/**
	 * The set of candidates ICE is allowed to use; all of them by default.
	 */
	public RTCIceTransportPolicy iceTransportPolicy = RTCIceTransportPolicy.ALL;

	/**
	 * The policy for bundling media onto shared transports; balanced by default.
	 */
	public RTCBundlePolicy bundlePolicy = RTCBundlePolicy.BALANCED;

	/**
	 * Whether a remote offer that arrives while a local offer is pending rolls the local offer
	 * back instead of failing; off by default.
	 */
	public boolean enableImplicitRollback = false;

	/**
	 * Creates a new configuration with the default values.
	 */
	public RTCConfiguration() {
	}

}
