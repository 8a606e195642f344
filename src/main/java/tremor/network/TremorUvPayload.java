/*
 * Carries one boolean, held, as the tremor:uv custom payload. Its codec writes and reads only that
 * boolean.
 */
package tremor.network;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

public record TremorUvPayload(boolean held) implements CustomPacketPayload {
    public static final CustomPacketPayload.Type<TremorUvPayload> TYPE =
            new CustomPacketPayload.Type<>(ResourceLocation.fromNamespaceAndPath("tremor", "uv"));
    /**
     * The writer and reader must stay symmetric: decoding consumes exactly the one boolean that
     * encoding wrote.
     */
    public static final StreamCodec<FriendlyByteBuf, TremorUvPayload> STREAM_CODEC = StreamCodec.of(
            (buf, p) -> buf.writeBoolean(p.held),
            buf -> new TremorUvPayload(buf.readBoolean()));

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
