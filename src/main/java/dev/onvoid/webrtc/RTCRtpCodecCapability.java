package dev.onvoid.webrtc;

import dev.onvoid.webrtc.media.MediaType;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;

/**
 * A codec supported by a RTP sender or receiver.
 */
public class RTCRtpCodecCapability {

	private final MediaType mediaType;

	private final String name;

	private final int clockRate;

	private final Integer channels;

	private final Map<String, String> sdpFmtp;

	/**
	 * Creates a new codec capability.
	 *
	 * @param mediaType the media type of the codec
	 * @param name      the codec name, e.g. {@code VP8}, {@code opus} or {@code rtx}
	 * @param clockRate the RTP clock rate in Hz
	 * @param channels  the number of audio channels, or {@code null} for video
	 * @param sdpFmtp   the format parameters of the codec, may be {@code null} for none
	 */
	public RTCRtpCodecCapability(MediaType mediaType, String name, int clockRate,
			Integer channels, Map<String, String> sdpFmtp) {
		this.mediaType = mediaType;
		this.name = name;
		this.clockRate = clockRate;
		this.channels = channels;
		// Null becomes an empty map, so equals and hashCode need no null check; a given map is
		// copied in its iteration order and made read-only.
		this.sdpFmtp = sdpFmtp == null ? Collections.emptyMap()
				: Collections.unmodifiableMap(new LinkedHashMap<>(sdpFmtp));
	}

	/**
	 * Returns the media type of the codec.
	 *
	 * @return the media type
	 */
	public MediaType getMediaType() {
		return mediaType;
	}

	/**
	 * Returns the codec name, e.g. {@code VP8}.
	 *
	 * @return the codec name
	 */
	public String getName() {
		return name;
	}

	/**
	 * Returns the MIME type of the codec, made of the media kind and the codec name, e.g.
	 * {@code video/VP8}.
	 *
	 * @return the MIME type
	 */
	public String getMimeType() {
		// Lowercased with Locale.ROOT so the result doesn't depend on the default locale; a null
		// media type throws NullPointerException here.
		return mediaType.name().toLowerCase(Locale.ROOT) + "/" + name;
	}

	/**
	 * Returns the RTP clock rate of the codec.
	 *
	 * @return the clock rate in Hz
	 */
	public int getClockRate() {
		return clockRate;
	}

	/**
	 * Returns the number of audio channels.
	 *
	 * @return the number of channels, or {@code null} if not applicable
	 */
	public Integer getChannels() {
		return channels;
	}

	/**
	 * Returns the format parameters of the codec, as in the SDP {@code a=fmtp} line.
	 *
	 * @return the format parameters as an unmodifiable map, empty if there are none
	 */
	public Map<String, String> getSDPFmtp() {
		return sdpFmtp;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) {
			return true;
		}
		if (o == null || getClass() != o.getClass()) {
			return false;
		}

		RTCRtpCodecCapability other = (RTCRtpCodecCapability) o;

		// The fmtp maps are compared by content, so insertion order doesn't matter; the name
		// comparison is case-sensitive.
		return clockRate == other.clockRate
				&& mediaType == other.mediaType
				&& Objects.equals(name, other.name)
				&& Objects.equals(channels, other.channels)
				&& sdpFmtp.equals(other.sdpFmtp);
	}

	@Override
	public int hashCode() {
		// Hashes the same fields that equals compares, so equal capabilities get equal hash codes.
		return Objects.hash(mediaType, name, clockRate, channels, sdpFmtp);
	}

	@Override
	public String toString() {
		return "RTCRtpCodecCapability [mimeType=" + getMimeType() + ", clockRate=" + clockRate
				+ ", channels=" + channels + ", sdpFmtp=" + sdpFmtp + "]";
	}

}
