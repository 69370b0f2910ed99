package dev.onvoid.webrtc.client;

import dev.onvoid.webrtc.RTCIceCandidate;
import dev.onvoid.webrtc.RTCSdpType;
import dev.onvoid.webrtc.RTCSessionDescription;

import java.util.Map;
import java.util.Objects;

/**
 * A message that moves through a {@link Signaling} link: an SDP offer, an SDP answer, an ICE candidate, or the end of
 * the candidates.
 *
 * The JSON forms are:
 * {@code {"type":"offer","sdp":"…"}}, {@code {"type":"answer","sdp":"…"}}, {@code {"candidate":"…","sdpMid":"0",
 * "sdpMLineIndex":0}}, {@code {"candidate":""}} for end of candidates.
 */
public final class SignalMessage {

    /** The message kind. */
    public enum Type {

        /** An SDP offer. */
        OFFER,

        /** An SDP answer. */
        ANSWER,

        /** One ICE candidate. */
        CANDIDATE,

        /** The end of the local candidate gathering. */
        END_OF_CANDIDATES
    }

    /**
     * One shared instance stands for every end of candidates, so of(RTCIceCandidate),
     * endOfCandidates() and fromJson all return this same object.
     */
    private static final SignalMessage END_OF_CANDIDATES = new SignalMessage(Type.END_OF_CANDIDATES, null, null);

    /**
     * The highest accepted sdpMLineIndex, 65535; both the parsed index and the index of a local
     * candidate are held to 0..65535.
     */
    private static final int MAX_M_LINE_INDEX = 0xFFFF;

    private final Type type;
    private final RTCSessionDescription description;
    private final RTCIceCandidate candidate;

    private SignalMessage(Type type, RTCSessionDescription description, RTCIceCandidate candidate) {
        this.type = type;
        this.description = description;
        this.candidate = candidate;
    }

    /**
     * Wraps an SDP offer or answer.
     *
     * The description needs to carry its SDP, only "offer" and "answer" are signaled.
     *
     * @param description the offer or the answer.
     *
     * @return the message.
     */
    public static SignalMessage of(RTCSessionDescription description) {
        // Both checks run before the type test, so a description without SDP fails with a
        // NullPointerException rather than an IllegalArgumentException.
        Objects.requireNonNull(description, "description");
        Objects.requireNonNull(description.sdp, "description.sdp");

        if (description.sdpType == RTCSdpType.OFFER) {
            return new SignalMessage(Type.OFFER, description, null);
        }
        if (description.sdpType == RTCSdpType.ANSWER) {
            return new SignalMessage(Type.ANSWER, description, null);
        }
        // Other SDP types, such as a provisional answer or a rollback, are refused here.
        throw new IllegalArgumentException("Only offers and answers are signaled, not " + description.sdpType);
    }

    /**
     * Wraps an ICE candidate.
     *
     * An empty candidate yields the {@link #endOfCandidates} message.
     *
     * @param candidate the local ICE candidate.
     *
     * @return the message.
     */
    public static SignalMessage of(RTCIceCandidate candidate) {
        Objects.requireNonNull(candidate, "candidate");
        Objects.requireNonNull(candidate.sdp, "candidate.sdp");

        // An empty candidate string is the end-of-candidates mark, so its sdpMid and sdpMLineIndex
        // are neither checked nor kept.
        if (candidate.sdp.isEmpty()) {
            return END_OF_CANDIDATES;
        }
        // A negative index or one above 65535 is refused here, so every CANDIDATE message can be
        // written by toJson and read back by fromJson.
        checkMLineIndex(candidate.sdpMLineIndex);
        return new SignalMessage(Type.CANDIDATE, null, candidate);
    }

    /**
     * Returns the message that marks the end of the local candidate gathering.
     *
     * The empty candidate, the forms that use {@code null} for the same mark are accepted as well.
     *
     * @return the message.
     */
    public static SignalMessage endOfCandidates() {
        return END_OF_CANDIDATES;
    }

    /**
     * Parses a signaling message in one of its JSON forms.
     *
     * @param json the message.
     *
     * @return the message.
     *
     * @throws IllegalArgumentException when {@code json} is not a signaling message.
     */
    public static SignalMessage fromJson(String json) {
        Objects.requireNonNull(json, "json");
        Object value = Json.parse(json);

        // A JSON array, string, number or null at the top level is refused before any field is
        // read.
        if (!(value instanceof Map)) {
            throw new IllegalArgumentException("A signaling message is a JSON object");
        }
        return fromObject((Map<?, ?>) value);
    }

    /**
     * Returns the message kind.
     *
     * @return a non-null type.
     */
    public Type type() {
        return type;
    }

    /**
     * Returns the carried SDP.
     *
     * @return the offer or the answer, or {@code null} when this is not an offer nor an answer.
     */
    public RTCSessionDescription description() {
        return description;
    }

    /**
     * Returns the carried ICE candidate.
     *
     * @return the candidate, or {@code null} when this is not a candidate.
     */
    public RTCIceCandidate candidate() {
        return candidate;
    }

    /**
     * Returns the JSON form of this message.
     *
     * @return the message.
     */
    public String toJson() {
        StringBuilder out = new StringBuilder();

        switch (type) {
            case OFFER:
            case ANSWER:
                out.append("{\"type\":");
                Json.writeString(out, type == Type.OFFER ? "offer" : "answer");
                out.append(",\"sdp\":");
                Json.writeString(out, description.sdp);
                out.append('}');
                break;

            case CANDIDATE:
                out.append("{\"candidate\":");
                Json.writeString(out, candidate.sdp);
                out.append(",\"sdpMid\":");
                // A null sdpMid is written as JSON null, which fromObject accepts as long as
                // sdpMLineIndex is present.
                if (candidate.sdpMid == null) {
                    out.append("null");
                } else {
                    Json.writeString(out, candidate.sdpMid);
                }
                out.append(",\"sdpMLineIndex\":").append(candidate.sdpMLineIndex);
                out.append('}');
                break;

            default:
                // Only END_OF_CANDIDATES reaches this branch, since every other type is handled
                // above.
                out.append("{\"candidate\":\"\"}");
                break;
        }
        return out.toString();
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof SignalMessage)) {
            return false;
        }

        SignalMessage other = (SignalMessage) obj;
        // Equality compares the JSON forms, so two candidates with the same SDP, mid and index are
        // equal even when they are distinct objects.
        return type == other.type && Objects.equals(toJson(), other.toJson());
    }

    @Override
    public int hashCode() {
        // The hash comes from the same JSON that equals compares, so equal messages always hash
        // alike.
        return toJson().hashCode();
    }

    @Override
    public String toString() {
        return "SignalMessage" + toJson();
    }

    private static SignalMessage fromObject(Map<?, ?> object) {
        // A description may come wrapped in {"description": ...}.
        if (object.containsKey("description")) {
            Object description = object.get("description");

            if (!(description instanceof Map)) {
                throw new IllegalArgumentException("\"description\" is not an object");
            }
            return fromObject((Map<?, ?>) description);
        }
        if (object.containsKey("candidate")) {
            Object candidate = object.get("candidate");

            // A "candidate" key holding JSON null is a second way to mark the end of candidates.
            if (candidate == null) {
                return END_OF_CANDIDATES;
            }
            if (candidate instanceof Map) {
                // {"candidate": {"candidate": "…", "sdpMid": "0", "sdpMLineIndex": 0}}, the wrapped form.
                return fromObject((Map<?, ?>) candidate);
            }
            if (!(candidate instanceof String)) {
                throw new IllegalArgumentException("\"candidate\" is not a string");
            }
            String sdp = (String) candidate;

            if (sdp.isEmpty()) {
                return END_OF_CANDIDATES;
            }
            Object mid = object.get("sdpMid");
            Object index = object.get("sdpMLineIndex");

            // A present but wrongly typed field is refused; a missing field or one set to null
            // passes.
            if (mid != null && !(mid instanceof String)) {
                throw new IllegalArgumentException("\"sdpMid\" is not a string");
            }
            if (index != null && !(index instanceof Number)) {
                throw new IllegalArgumentException("\"sdpMLineIndex\" is not a number");
            }
            // A candidate must name its media line by mid, by index, or by both.
            if (mid == null && index == null) {
                throw new IllegalArgumentException("A candidate needs \"sdpMid\" or \"sdpMLineIndex\"");
            }

            // When only sdpMid is given, the index defaults to 0.
            return new SignalMessage(Type.CANDIDATE, null, new RTCIceCandidate(
                    (String) mid,
                    index == null ? 0 : mLineIndex((Number) index),
                    sdp));
        }

        Object type = object.get("type");
        Object sdp = object.get("sdp");

        // Neither "candidate" nor a string "type" was found, so the object is no signaling
        // message.
        if (!(type instanceof String)) {
            throw new IllegalArgumentException("The message has neither \"type\" nor \"candidate\"");
        }
        if (!(sdp instanceof String)) {
            throw new IllegalArgumentException("The description has no \"sdp\" string");
        }

        switch ((String) type) {
            case "offer":
                // The work goes through of(), so a parsed description gets the same checks as a
                // local one.
                return of(new RTCSessionDescription(RTCSdpType.OFFER, (String) sdp));
            case "answer":
                return of(new RTCSessionDescription(RTCSdpType.ANSWER, (String) sdp));
            default:
                throw new IllegalArgumentException("Unsupported description type \"" + type + "\"");
        }
    }

    private static int mLineIndex(Number number) {
        double index = number.doubleValue();

        // The index must be an integer from 0 to 65535.
        if (index != Math.rint(index)) {
            throw new IllegalArgumentException("\"sdpMLineIndex\" is not an integer: " + number);
        }
        if (index < 0 || index > MAX_M_LINE_INDEX) {
            throw new IllegalArgumentException(
                    "\"sdpMLineIndex\" is not from 0 to " + MAX_M_LINE_INDEX + ": "
                    + (Math.abs(index) < 1e15 ? Long.toString((long) index) : number.toString()));
        }
        return (int) index;
    }

    private static void checkMLineIndex(int index) {
        if (index < 0 || index > MAX_M_LINE_INDEX) {
            throw new IllegalArgumentException("\"sdpMLineIndex\" is not from 0 to " + MAX_M_LINE_INDEX + ": " + index);
        }
    }
}
