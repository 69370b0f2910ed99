package dev.onvoid.webrtc.client;

import dev.onvoid.webrtc.RTCConfiguration;
import dev.onvoid.webrtc.RTCEncodedFrameTransformer;
import dev.onvoid.webrtc.RTCIceServer;
import dev.onvoid.webrtc.RTCIceTransportPolicy;
import dev.onvoid.webrtc.e2ee.KeyProvider;
import dev.onvoid.webrtc.internal.Timeouts;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.EnumSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.function.Consumer;

/**
 * Immutable parameters for one {@link Peer} connection: where it connects ({@code iceServers}, {@code relayOnly},
 * {@code configure(...)}), how it finds the other peer ({@code signaling}), how it negotiates ({@code polite},
 * {@code negotiation}), which kinds of media it will receive ({@code receive}), and its recovery, data channel
 * limits and frame transforms.
 */
public final class PeerOptions {

    /**
     * Null when the builder never set a name; only set names pass the null check.
     */
    final String name;
    /**
     * Null means no automatic recovery; build() allows a policy only with automatic negotiation.
     */
    final RecoveryPolicy recovery;
    final List<RTCIceServer> iceServers;
    final boolean relayOnly;
    final Signaling signaling;
    final boolean polite;
    final Negotiation negotiation;
    final Set<MediaKind> receive;
    final Consumer<RTCConfiguration> customizer;
    final java.time.Duration gatheringTimeout;
    final long channelSendLimit;
    final long channelReceiveLimit;
    final RTCEncodedFrameTransformer sendTransform;
    final RTCEncodedFrameTransformer receiveTransform;
    final KeyProvider e2ee;

    private PeerOptions(Builder b) {
        this.name = b.name;
        this.recovery = b.recovery;
        // Copied into an unmodifiable list, so later builder calls cannot change options already
        // built.
        this.iceServers = Collections.unmodifiableList(new ArrayList<>(b.iceServers));
        this.relayOnly = b.relayOnly;
        this.signaling = b.signaling;
        this.polite = b.polite;
        this.negotiation = b.negotiation;
        // EnumSet.copyOf throws on an empty plain collection without an element type, hence the
        // explicit noneOf for the empty case.
        this.receive = Collections.unmodifiableSet(
                b.receive.isEmpty() ? EnumSet.noneOf(MediaKind.class) : EnumSet.copyOf(b.receive));
        this.customizer = b.customizer;
        this.gatheringTimeout = b.gatheringTimeout;
        this.channelSendLimit = b.channelSendLimit;
        this.channelReceiveLimit = b.channelReceiveLimit;
        this.sendTransform = b.sendTransform;
        this.receiveTransform = b.receiveTransform;
        this.e2ee = b.e2ee;
    }

    /**
     * Defaults: automatic negotiation, impolite, no ICE servers, receive nothing, 3 s gathering,
     * 16 MiB channel limits.
     */
    public static Builder builder() {
        return new Builder();
    }

    /*
     * A fresh copy of the ICE list per connection, so no configuration shares the server objects held here.
     */
    RTCConfiguration toConfiguration() {
        RTCConfiguration config = new RTCConfiguration();

        for (RTCIceServer server : iceServers) {
            RTCIceServer copy = new RTCIceServer();

            // The URL list is copied too, so the customizer cannot reach the list held here
            // through the copy.
            copy.urls.addAll(server.urls);

            copy.username = server.username;
            copy.password = server.password;

            config.iceServers.add(copy);
        }

        // Otherwise the policy stays whatever RTCConfiguration defaults to.
        if (relayOnly) {
            config.iceTransportPolicy = RTCIceTransportPolicy.RELAY;
        }

        // Automatic negotiation resolves offer collisions through implicit rollback; a manually
        // negotiating peer keeps the strict contract.
        config.enableImplicitRollback = negotiation == Negotiation.AUTOMATIC;

        // Runs last, so its settings override everything set above, including the rollback flag
        // and transport policy.
        if (customizer != null) {
            customizer.accept(config);
        }

        return config;
    }

    public static final class Builder {

        /**
         * Filled in call order; each call adds one server, and duplicates are kept.
         */
        private final List<RTCIceServer> iceServers = new ArrayList<>();
        /**
         * Empty by default, so a peer receives no remote media unless receive() is called.
         */
        private final Set<MediaKind> receive = EnumSet.noneOf(MediaKind.class);
        private String name;
        private RecoveryPolicy recovery;
        private boolean relayOnly;
        private Signaling signaling;
        private boolean polite;
        private Negotiation negotiation = Negotiation.AUTOMATIC;
        private Consumer<RTCConfiguration> customizer;
        private java.time.Duration gatheringTimeout = java.time.Duration.ofSeconds(3);
        /**
         * 16 MiB is 16 * 1024 * 1024 = 16,777,216 bytes; the L suffix keeps the product in long
         * arithmetic.
         */
        private long channelSendLimit = 16L * 1024 * 1024;
        private long channelReceiveLimit = 16L * 1024 * 1024;
        private RTCEncodedFrameTransformer sendTransform;
        private RTCEncodedFrameTransformer receiveTransform;
        private KeyProvider e2ee;

        private Builder() {
        }

        /**
         * Lets this connection survive disruptions on its own: see {@link RecoveryPolicy} for the process.
         * <p>
         * Only connections that {@linkplain #negotiation negotiate automatically} can recover.
         *
         * @return this
         */
        public Builder recovery(RecoveryPolicy policy) {
            this.recovery = Objects.requireNonNull(policy, "policy");
            return this;
        }

        /**
         * Names this peer in error messages, so a conference with several peers stays readable.
         *
         * @return this
         */
        public Builder name(String name) {
            this.name = Objects.requireNonNull(name, "name");
            return this;
        }

        /**
         * Adds an ICE server, such as {@code stun:stun.l.google.com:19302} or a TURN relay.
         *
         * @param urls server URLs, all starting with {@code stun:}, {@code stuns:}, {@code turn:} or {@code turns:}
         * @return this
         */
        public Builder iceServer(String... urls) {
            // A null array fails in Arrays.asList; an empty one fails the at-least-one-URL check.
            return iceServer(Arrays.asList(urls), null, null);
        }

        /**
         * Adds an ICE server that requires credentials, as typical TURN servers do.
         *
         * @return this
         */
        public Builder iceServer(String url, String username, String password) {
            // Three URLs select this method over the varargs one; they make one server without
            // credentials.
            if (isUrl(username) && isUrl(password)) {
                return iceServer(Arrays.asList(url, username, password), null, null);
            }
            return iceServer(Collections.singletonList(url),
                    Objects.requireNonNull(username, "username"),
                    Objects.requireNonNull(password, "password"));
        }

        /**
         * Allows only relayed (TURN) candidates, for networks where direct connections must be impossible.
         *
         * @return this
         */
        public Builder relayOnly(boolean relayOnly) {
            this.relayOnly = relayOnly;
            return this;
        }

        /**
         * Sets the channel through which this peer exchanges descriptions and candidates with the other one.
         * Required for automatic negotiation.
         *
         * @return this
         */
        public Builder signaling(Signaling signaling) {
            this.signaling = Objects.requireNonNull(signaling, "signaling");
            return this;
        }

        /**
         * Decides offer collisions deterministically (Perfect Negotiation): the polite side gives way. Mark exactly
         * one side of a pair as polite.
         *
         * @return this
         */
        public Builder polite(boolean polite) {
            this.polite = polite;
            return this;
        }

        /**
         * Chooses how this peer negotiates. The default is automatic.
         *
         * @return this
         */
        public Builder negotiation(Negotiation negotiation) {
            this.negotiation = Objects.requireNonNull(negotiation, "negotiation");
            return this;
        }

        /**
         * Subscribes to remote audio, video or both.
         *
         * @return this
         */
        public Builder receive(MediaKind... kinds) {
            // Repeated calls and duplicate kinds accumulate in the set, so a kind listed twice is
            // held once.
            for (MediaKind kind : kinds) {
                receive.add(Objects.requireNonNull(kind, "kind"));
            }
            return this;
        }

        /**
         * Bounds how long description creation waits for ICE candidate gathering. The default is 3 seconds.
         *
         * @return this
         */
        public Builder gatheringTimeout(java.time.Duration timeout) {
            this.gatheringTimeout = Timeouts.requirePositive(timeout, "gathering timeout");
            return this;
        }

        /**
         * Bounds how many bytes may wait in the <b>send</b> buffer of one data channel — the backpressure limit.
         * The default is 16 MiB.
         *
         * @return this
         */
        public Builder channelSendLimit(long bytes) {
            // Zero and negative values are rejected; there is no upper bound.
            if (bytes < 1) {
                throw new IllegalArgumentException("The limit must be at least 1 byte, got " + bytes);
            }

            this.channelSendLimit = bytes;
            return this;
        }

        /**
         * Bounds how much received but unprocessed data one data channel may hold. The default is 16 MiB.
         *
         * @return this
         */
        public Builder channelReceiveLimit(long bytes) {
            if (bytes < 1) {
                throw new IllegalArgumentException("The limit must be at least 1 byte, got " + bytes);
            }

            this.channelReceiveLimit = bytes;
            return this;
        }

        /**
         * Transforms every outgoing encoded frame. Cannot be combined with {@link #e2ee(KeyProvider)}.
         *
         * @return this
         */
        public Builder sendTransform(RTCEncodedFrameTransformer transform) {
            this.sendTransform = Objects.requireNonNull(transform, "transform");
            return this;
        }

        /**
         * Transforms every incoming encoded frame. Counterpart of
         * {@link #sendTransform(RTCEncodedFrameTransformer)}, with the same constraints.
         *
         * @return this
         */
        public Builder receiveTransform(RTCEncodedFrameTransformer transform) {
            this.receiveTransform = Objects.requireNonNull(transform, "transform");
            return this;
        }

        /**
         * Enables end-to-end encryption of media frames with keys from the given provider. It brings its own
         * transforms, so no send or receive transform may be set besides.
         *
         * @return this
         */
        public Builder e2ee(KeyProvider keys) {
            this.e2ee = Objects.requireNonNull(keys, "keys");
            return this;
        }

        /**
         * Adjusts the connection configuration just before the connection is created.
         * A lever for parameters not modeled explicitly here. The ICE servers are already filled in,
         * this must not alter them.
         *
         * @return this
         */
        public Builder configure(Consumer<RTCConfiguration> customizer) {
            this.customizer = Objects.requireNonNull(customizer, "customizer");
            return this;
        }

        /**
         * Checks run in this order, so a peer breaking several rules reports the transform
         * conflict first.
         */
        public PeerOptions build() {
            // End-to-end encryption installs its own frame transforms.
            if (e2ee != null && (sendTransform != null || receiveTransform != null)) {
                throw new IllegalStateException(
                        "End-to-end encryption brings its own transforms, and takes no send or receive transform besides");
            }

            // Recovery re-negotiates through the signaling channel; manual negotiation has none.
            if (recovery != null && negotiation != Negotiation.AUTOMATIC) {
                throw new IllegalStateException("Peer recovery requires automatic negotiation");
            }

            // Manual negotiation may go without signaling; recovery was already refused for it
            // above.
            if (negotiation == Negotiation.AUTOMATIC && signaling == null) {
                throw new IllegalStateException(
                        "A peer that negotiates automatically needs a Signaling. Set one, or use "
                        + "Negotiation.MANUAL to drive the exchange through Peer.negotiator()");
            }

            return new PeerOptions(this);
        }

        private static boolean isUrl(String value) {
            return value != null && value.matches("(stuns?|turns?):.*");
        }

        private Builder iceServer(List<String> urls, String username, String password) {
            if (urls.isEmpty()) {
                throw new IllegalArgumentException("An ICE server needs at least one URL");
            }

            RTCIceServer server = new RTCIceServer();
            for (String url : urls) {
                // Checked per URL, so a null inside the varargs fails before the server is added.
                Objects.requireNonNull(url, "url");

                // Only the scheme prefix is checked, and case-sensitively: "STUN:" is rejected,
                // and host and port are not validated.
                if (!isUrl(url)) {
                    throw new IllegalArgumentException(
                            "An ICE server URL starts with stun:, stuns:, turn: or turns:, got " + url);
                }

                server.urls.add(url);
            }
            server.username = username;
            server.password = password;

            // Added only after every URL passed, so a rejected call leaves the list unchanged.
            iceServers.add(server);
            return this;
        }
    }
}
