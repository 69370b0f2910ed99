/*
 * Builds one JSON object by appending to a single StringBuilder. json writes the opening member,
 * then field and number each prefix a comma and a quoted key, so every later member relies on that
 * first member already being there. Strings from the runtime or the statistics pass through
 * allowed, codec or platform, which map anything outside a fixed list to "other" and keep null as
 * JSON null. The sections follow a fixed order: environment, totals, a nested policy object, then
 * the conditions, transports, video and audio arrays.
 */
package dev.onvoid.webrtc.client;

import java.util.Arrays;
import java.util.Locale;

/**
 * Builds the anonymized JSON export of a {@link PeerStats}.
 *
 * <p>
 * The exported values are drawn from controlled vocabularies or are numbers: operating system family and
 * architecture, Java and library versions, codecs, candidate types, diagnostic causes, and quality limitation reasons.
 * No free text from session descriptions, network addresses, application identifiers or the raw statistics objects is
 * written; values outside the vocabularies are exported as {@code "other"}. Version values accept only numeric
 * release identifiers, optionally with a {@code -SNAPSHOT} suffix.
 * </p>
 */
final class DiagnosticExport {

    private DiagnosticExport() {
    }

    /** Builds the JSON representation of a statistics point. */
    static String json(PeerStats stats) {
        // The first member is written without a leading comma, which lets every helper below
        // prefix its own.
        StringBuilder out = new StringBuilder("{\"schemaVersion\":1");
        field(out, "timestamp", stats.timestamp().toString());
        field(out, "state", stats.diagnostics().state().name());
        // Any name starting with "Windows" maps to "Windows", while macOS and Linux need an exact
        // match; for example "FreeBSD" becomes "other".
        field(out, "os", platform(System.getProperty("os.name", "")));
        field(out, "architecture", allowed(System.getProperty("os.arch", ""),
                "amd64", "x86_64", "aarch64", "arm", "x86", "i386"));
        String javaVersion = System.getProperty("java.specification.version", "");
        // Accepts one or two numeric parts of up to three digits each, so "1.8" and "17" pass, and
        // "17.0.2" is exported as "other".
        field(out, "javaVersion", javaVersion.matches("[0-9]{1,3}(\\.[0-9]{1,3})?") ? javaVersion : "other");
        String version = PeerStats.class.getPackage().getImplementationVersion();
        // The manifest version is null when the package carries none; "1.2.3-SNAPSHOT" passes,
        // while "1.2" or null gives "unversioned".
        field(out, "libraryVersion", version != null && version.matches("[0-9]+\\.[0-9]+\\.[0-9]+(-SNAPSHOT)?") ?
                version : "unversioned");
        number(out, "availableProcessors", Runtime.getRuntime().availableProcessors());
        number(out, "bytesSent", stats.bytesSent());
        number(out, "bytesReceived", stats.bytesReceived());
        number(out, "outgoingBitrate", stats.outgoingBitrate());
        number(out, "incomingBitrate", stats.incomingBitrate());
        number(out, "packetLoss", stats.packetLoss());
        number(out, "recentPacketLoss", stats.recentPacketLoss());
        // The policy object is opened by hand because its first member takes no comma; the members
        // after it go through number, which prefixes one.
        out.append(",\"policy\":{\"confirmationSeconds\":").append(DiagnosticsReader.WINDOW.getSeconds());
        number(out, "minimumMeasurements", DiagnosticsReader.MIN_SAMPLES);
        number(out, "lossEnter", DiagnosticsReader.LOSS_ENTER);
        number(out, "lossExit", DiagnosticsReader.LOSS_EXIT);
        number(out, "maximumGapSeconds", DiagnosticsReader.MAX_GAP.getSeconds());
        out.append('}');

        out.append(",\"conditions\":[");
        // Set only after an element is written, so commas fall between elements and never before
        // the first; it is reset for each array.
        boolean comma = false;
        for (QualityCondition condition : stats.diagnostics().conditions()) {
            if (comma) {
                out.append(',');
            }
            out.append("{\"cause\":");
            Json.writeString(out, condition.name());
            field(out, "reason", condition.reason());
            out.append(",\"problem\":").append(condition.isProblem()).append('}');
            comma = true;
        }
        out.append("],\"transports\":[");
        comma = false;
        for (TransportStats transport : stats.transports()) {
            if (comma) {
                out.append(',');
            }
            out.append("{\"relayed\":").append(transport.relayed());
            field(out, "candidateType", allowed(transport.candidateType(), "host", "srflx", "prflx", "relay"));
            // Converts the Duration to fractional seconds: 150 ms gives 150000000 / 1e9 = 0.15. A
            // missing round trip is written as null.
            number(out, "rttSeconds", transport.roundTripTime() == null ? null : transport.roundTripTime().toNanos() / 1e9);
            out.append('}');
            comma = true;
        }
        out.append("],\"video\":[");
        comma = false;
        // Inbound streams come first and outbound ones second, sharing one array and one comma
        // flag, with each element marked by its direction.
        for (boolean outbound : new boolean[] {false, true}) {
            for (VideoStats video : (outbound ? stats.outboundVideo() : stats.inboundVideo())) {
                if (comma) {
                    out.append(',');
                }
                out.append("{\"outbound\":").append(outbound);
                field(out, "codec", codec(video.codec()));
                number(out, "width", video.width());
                number(out, "height", video.height());
                number(out, "framesPerSecond", video.framesPerSecond());
                field(out, "qualityLimitation", allowed(video.qualityLimitation(),
                        "none", "cpu", "bandwidth", "other"));
                out.append('}');
                comma = true;
            }
        }
        out.append("],\"audio\":[");
        comma = false;
        for (boolean outbound : new boolean[] {false, true}) {
            for (AudioStats audio : (outbound ? stats.outboundAudio() : stats.inboundAudio())) {
                if (comma) {
                    out.append(',');
                }
                out.append("{\"outbound\":").append(outbound);
                field(out, "codec", codec(audio.codec()));
                number(out, "packetsReceived", audio.packetsReceived());
                number(out, "jitterSeconds", audio.jitter() == null ? null : audio.jitter().toNanos() / 1e9);
                number(out, "concealedSamples", audio.concealedSamples());
                number(out, "concealmentEvents", audio.concealmentEvents());
                number(out, "audioLevel", audio.audioLevel());
                number(out, "totalSamplesReceived", audio.totalSamplesReceived());
                number(out, "pcmCallbacks", audio.pcmCallbacks());
                out.append('}');
                comma = true;
            }
        }
        return out.append("]}").toString();
    }

    /**
     * Lowercased with the root locale, so "video/VP8" matches "video/vp8". A null codec stays null
     * instead of becoming "other".
     */
    private static String codec(String value) {
        if (value == null) {
            return null;
        }

        return allowed(value.toLowerCase(Locale.ROOT), "audio/opus", "audio/pcmu", "audio/pcma",
                "audio/g722", "audio/isac", "audio/cn", "audio/telephone-event", "audio/red",
                "video/vp8", "video/vp9", "video/h264", "video/h265", "video/av1", "video/rtx",
                "video/red", "video/ulpfec", "video/flexfec-03");
    }

    private static String allowed(String value, String... allowed) {
        // Null passes through as null, so an absent value stays distinct from one outside the
        // list.
        return value == null ? null : Arrays.asList(allowed).contains(value) ? value : "other";
    }

    private static String platform(String name) {
        if (name.startsWith("Windows")) {
            return "Windows";
        }

        return name.equals("Mac OS X") ? "macOS" : name.equals("Linux") ? "Linux" : "other";
    }

    /**
     * Always prefixes a comma, so it must never write the first member of an object.
     */
    private static void field(StringBuilder out, String name, String value) {
        out.append(',');
        Json.writeString(out, name);
        out.append(':');
        if (value == null) {
            out.append("null");
        }
        else {
            Json.writeString(out, value);
        }
    }

    private static void number(StringBuilder out, String name, Number value) {
        out.append(',');
        Json.writeString(out, name);
        out.append(':');
        // JSON has no literal for NaN or infinity, so such values, like missing ones, are written
        // as null; a NaN packet loss gives "packetLoss":null.
        out.append(value == null || !Double.isFinite(value.doubleValue()) ? "null" : value.toString());
    }
}
