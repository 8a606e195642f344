/*
 * Sends a shaft's cells and dig seed to the client under tremor:shaft.
 */
package tremor.network;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

/** A shaft's cells and the seed of its dig. */
public record TremorShaftPayload(long[] cells, long seed) implements CustomPacketPayload {

    public static final Type<TremorShaftPayload> TYPE =
            new Type<>(ResourceLocation.fromNamespaceAndPath("tremor", "shaft"));
    /**
     * The cells array goes first with its length prefix, then the seed as a fixed eight-byte long.
     * The decoder reads them back in that same order.
     */
    public static final StreamCodec<FriendlyByteBuf, TremorShaftPayload> STREAM_CODEC = StreamCodec.ofMember(
            (p, b) -> { b.writeLongArray(p.cells); b.writeLong(p.seed); },
            b -> new TremorShaftPayload(b.readLongArray(), b.readLong()));

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
