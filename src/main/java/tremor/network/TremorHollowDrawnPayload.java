/*
 * Empty network payload of type tremor:hollow_drawn whose only content is its type; one shared
 * instance stands for every message.
 */
package tremor.network;

import io.netty.buffer.ByteBuf;

import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

public record TremorHollowDrawnPayload() implements CustomPacketPayload {
    public static final TremorHollowDrawnPayload INSTANCE = new TremorHollowDrawnPayload();
    public static final Type<TremorHollowDrawnPayload> TYPE =
            new Type<>(ResourceLocation.fromNamespaceAndPath("tremor", "hollow_drawn"));

    /**
     * Writes nothing and always decodes to INSTANCE.
     */
    public static final StreamCodec<ByteBuf, TremorHollowDrawnPayload> STREAM_CODEC =
            StreamCodec.unit(INSTANCE);

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
