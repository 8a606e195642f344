/*
 * Network payload of type tremor:cut carrying an id as a VarInt and two floats u and v, written
 * and read in that order.
 */
package tremor.network;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

public record TremorCutPayload(int id, float u, float v) implements CustomPacketPayload {
    public static final Type<TremorCutPayload> TYPE =
            new Type<>(ResourceLocation.fromNamespaceAndPath("tremor", "cut"));

    public static final StreamCodec<FriendlyByteBuf, TremorCutPayload> STREAM_CODEC = StreamCodec.ofMember(
            (p, buf) -> p.write(buf),
            TremorCutPayload::read);

    /**
     * Must stay in the same order as read.
     */
    private void write(FriendlyByteBuf buf) {
        buf.writeVarInt(id);
        buf.writeFloat(u);
        buf.writeFloat(v);
    }

    private static TremorCutPayload read(FriendlyByteBuf buf) {
        return new TremorCutPayload(buf.readVarInt(), buf.readFloat(), buf.readFloat());
    }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
