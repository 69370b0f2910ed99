package dev.onvoid.webrtc;

import java.util.ArrayList;
import java.util.List;

/**
 * A STUN or TURN server that ICE may use to gather candidates.
 */
public class RTCIceServer {

	/**
	 * The URLs of the server, e.g. {@code stun:stun.example.org:3478}.
	 */
	public List<String> urls = new ArrayList<>();

	/**
	 * The user name for a TURN server, or {@code null}.
	 */
	public String username;

	/**
	 * The password for a TURN server, or {@code null}.
	 */
	public String password;

	/**
	 * Creates a new server entry without URLs or credentials.
	 */
	public RTCIceServer() {
	}

}
