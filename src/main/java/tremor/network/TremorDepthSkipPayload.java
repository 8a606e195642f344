/*
 * Empty network payload of type tremor:depth_skip. Its unit codec writes no bytes and always
 * decodes to the shared INSTANCE.
 */
package tremor.network;

import io.netty.buffer.ByteBuf;

import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

/**
 * A client request to end depth; it carries no data.
 */
public record TremorDepthSkipPayload() implements CustomPacketPayload {
    public static final Type<TremorDepthSkipPayload> TYPE =
            new Type<>(ResourceLocation.fromNamespaceAndPath("tremor", "depth_skip"));

    public static final TremorDepthSkipPayload INSTANCE = new TremorDepthSkipPayload();
    /**
     * The record has no components, so every instance equals INSTANCE and encodes as no bytes at
     * all.
     */
    public static final StreamCodec<ByteBuf, TremorDepthSkipPayload> STREAM_CODEC =
            StreamCodec.unit(TremorDepthSkipPayload.INSTANCE);

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
