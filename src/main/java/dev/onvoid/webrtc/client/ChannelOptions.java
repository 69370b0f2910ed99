package dev.onvoid.webrtc.client;

import dev.onvoid.webrtc.RTCDataChannelInit;

import java.time.Duration;

/**
 * The parameters of a data channel - its delivery. Reliable and ordered by default.
 */
public final class ChannelOptions {

    private final boolean ordered;
    private final int maxRetransmits;
    private final int maxPacketLifeTime;
    private final String protocol;
    private final int negotiatedId;

    private ChannelOptions(Builder builder) {
        ordered = builder.ordered;
        maxRetransmits = builder.maxRetransmits;
        maxPacketLifeTime = builder.maxPacketLifeTime;
        protocol = builder.protocol;
        negotiatedId = builder.negotiatedId;
    }

    public static Builder builder() {
        return new Builder();
    }

    /**
     * The options as the native layer's channel init.
     */
    RTCDataChannelInit toInit() {
        RTCDataChannelInit init = new RTCDataChannelInit();

        // -1 for either limit is passed through as unset, leaving the channel reliable.
        init.ordered = ordered;
        init.maxRetransmits = maxRetransmits;
        init.maxPacketLifeTime = maxPacketLifeTime;
        init.protocol = protocol;

        // -1, the default, leaves the channel to be negotiated in band with a native chosen id.
        if (negotiatedId >= 0) {
            init.negotiated = true;
            init.id = negotiatedId;
        }

        return init;
    }

    public static final class Builder {

        private boolean ordered = true;
        private int maxRetransmits = -1;
        private int maxPacketLifeTime = -1;
        private String protocol;
        private int negotiatedId = -1;

        private Builder() {
        }

        /**
         * Whether the messages are delivered in the order they were sent; on by default.
         */
        public Builder ordered(boolean ordered) {
            this.ordered = ordered;
            return this;
        }

        /**
         * The number of times to retransmit missing messages, instead of the default of retrying
         * until they arrive.
         *
         * <p>Mutually exclusive with a packet life time: turns the channel unreliable.</p>
         */
        public Builder maxRetransmits(int maxRetransmits) {
            // The limit must fit the unsigned 16 bit field of the channel setup.
            if (maxRetransmits < 0 || maxRetransmits > 0xFFFF) {
                throw new IllegalArgumentException("Retransmits must be between 0 and 65535, got " + maxRetransmits);
            }

            this.maxRetransmits = maxRetransmits;
            return this;
        }

        /**
         * How long to keep retransmitting missing messages, instead of the default of retrying
         * until they arrive.
         *
         * <p>Mutually exclusive with limited retransmits: turns the channel unreliable.</p>
         */
        public Builder maxPacketLifeTime(Duration maxPacketLifeTime) {
            if (maxPacketLifeTime.isNegative() || maxPacketLifeTime.compareTo(Duration.ofMillis(0xFFFF)) > 0) {
                throw new IllegalArgumentException("Invalid packet life time " + maxPacketLifeTime);
            }

            // Fits an int, as it is at most 65535 ms.
            this.maxPacketLifeTime = (int) maxPacketLifeTime.toMillis();
            return this;
        }

        /**
         * A sub-protocol name for the channel.
         */
        public Builder protocol(String protocol) {
            this.protocol = protocol;
            return this;
        }

        /**
         * Marks the channel as negotiated out of band with the given id. The id must be identical
         * on both peers.
         */
        public Builder negotiatedId(int negotiatedId) {
            // 65535 is not allowed as a channel id.
            if (negotiatedId < 0 || negotiatedId > 65534) {
                throw new IllegalArgumentException("The id must be between 0 and 65534, got " + negotiatedId);
            }

            this.negotiatedId = negotiatedId;
            return this;
        }

        public ChannelOptions build() {
            // Both default to -1, so only setting both limits fails here rather than on the native
            // side.
            if (maxRetransmits >= 0 && maxPacketLifeTime >= 0) {
                throw new IllegalStateException("A channel is limited by retransmits or by packet life time, not both");
            }

            return new ChannelOptions(this);
        }
    }
}
